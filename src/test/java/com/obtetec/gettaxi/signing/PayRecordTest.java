/*
 * Seeds one past payment for the member, opens the payment records from the mPay hub, and checks
 * that its fare and status lines are shown.
 */
package com.obtetec.gettaxi.signing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.obtetec.gettaxi.AppRunner;
import com.obtetec.gettaxi.pay.PayRecentRecord;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;

/** Payment records: the mPay hub's record button lists the member's past payments. */
@RunWith(AppRunner.class)
public class PayRecordTest {
    private PaySteps steps;

    @After
    public void stop() {
        steps.host.stop();
    }

    @Test
    public void theRecordListsAPastPayment() throws Exception {
        steps = new PaySteps();
        // The 320 fare and the 付款成功 status seeded here are the values the list must show below.
        steps.host.server.state.addPayment(PaySteps.PHONE, 320, "12345", "TAA-2345", "付款成功");
        steps.payHub();
        assertEquals(PayRecentRecord.class, steps.click("付款紀錄").getClass());
        steps.host.run(1000);
        String shown = steps.host.texts();
        assertTrue(shown, shown.contains("車資：$320"));
        assertTrue(shown, shown.contains("狀態：付款成功"));
    }
}
