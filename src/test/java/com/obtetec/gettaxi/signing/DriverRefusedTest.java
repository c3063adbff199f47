package com.obtetec.gettaxi.signing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.obtetec.gettaxi.AppHost;
import com.obtetec.gettaxi.AppRunner;
import com.obtetec.gettaxi.R;
import com.obtetec.gettaxi.pay.PayMpayConfirmV2;
import com.obtetec.gettaxi.pay.PayMpayDriverRefused;
import com.obtetec.gettaxi.server.State;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * The driver refused mobile pay: from the mPay hub's customer service the member sends the
 * payment (here by signing) to customer service's line instead; the fare keyed in there opens the
 * confirm screen, which shows it and pays it by signing.
 */
@RunWith(AppRunner.class)
public class DriverRefusedTest {
    private PaySteps steps;

    @After
    public void stop() {
        steps.host.stop();
    }

    @Test
    public void thePaymentGoesToCustomerServicesLine() throws Exception {
        steps = new PaySteps();
        State state = steps.host.server.state;
        state.seedSigningCompany("C0001", "12345678", "大同科技", 3000).members.add(PaySteps.PHONE);
        State.Taxi service = state.addTaxi("50000");
        steps.payHub();
        steps.click("付款協助");
        assertEquals(PayMpayDriverRefused.class, steps.click("司機拒收").getClass());
        steps.click(R.id.view_paymethod);
        steps.host.clickRow(R.id.list_other, "企業電子簽單");
        steps.host.back();
        // the member's signing is chosen on the select screen; then the pay press, enabled only now, sends the prompt
        steps.click("選擇簽單");
        steps.host.click("完成");
        steps.host.back();
        assertTrue(steps.host.texts(), steps.host.texts().contains("001(跳錶)"));
        AppHost.tap(steps.host.activity.findViewById(R.id.btn_pay_fare));
        steps.host.run(1500);
        State.Payment prompt = state.payments.values().iterator().next();
        assertEquals(PaySteps.PHONE, prompt.phone);
        assertEquals("50000", prompt.taxi.code);

        service.fare = "250";
        steps.host.run(2500);
        assertEquals(PayMpayConfirmV2.class, steps.host.open().getClass());
        assertTrue(steps.host.texts(), steps.host.texts().contains("司機代碼：50000") && steps.host.texts().contains("$250"));
        AppHost.tap(steps.host.activity.findViewById(R.id.btn_pay_fare));
        steps.host.run(5000);
        assertTrue(steps.host.texts(), steps.host.texts().contains("電子簽單付款成功"));
        assertEquals("signing", prompt.method);
        assertEquals("250", prompt.amount);
    }
}
