/*
 * Opens a discount bill through the launch screen's page and para extras, and checks three things.
 * The server credits the bill's value as a sd-amount ticket. The record page's rows store or clear
 * the selected ticket in the BankSetting preferences. A second opening of the same bill, on a
 * fresh host, is refused with the server's message.
 */
package com.obtetec.gettaxi.coupon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;

import com.obtetec.gettaxi.AppHost;
import com.obtetec.gettaxi.AppRunner;
import com.obtetec.gettaxi.R;
import com.obtetec.gettaxi.discount.DiscountMainRecordActivity;
import com.obtetec.gettaxi.login.PickTeam;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;

/** A discount bill link (page discount_bill_open) redeems the bill into the member's tickets. */
@RunWith(AppRunner.class)
public class DiscountTest {
    private AppHost host;

    @After
    public void stop() {
        host.stop();
    }

    /**
     * follow(2) passes the launch screen on to the target, and the 1500 ms run lets the redemption
     * reply arrive before the screen is checked.
     */
    private void openBill(String did) throws Exception {
        host.start(PickTeam.class, new Intent(host.app, PickTeam.class)
                .putExtra("page", "discount_bill_open").putExtra("para", "{\"did\":\"" + did + "\"}"));
        host.follow(2);
        host.run(1500);
        assertEquals(DiscountMainRecordActivity.class, host.activity.getClass());
    }

    @Test
    public void aDiscountBillIsRedeemedOnceThenRefusedByTheServer() throws Exception {
        host = CouponSteps.member();
        host.server.state.discountBills.put("B20001", 150);
        // A points balance of 100 gives the record page a points row to select beside the 150
        // ticket.
        host.server.state.coins("discount-amount", CouponSteps.PHONE).add(new JSONObject().put("Balance", 100));
        openBill("B20001");
        String texts = host.texts();
        assertTrue(texts, texts.contains("已兌換 150 元折扣券"));
        assertEquals(150, host.server.state.coins("sd-amount", CouponSteps.PHONE).get(0).getInt("Balance"));
        // the arrows beside the balances select through their rows: the ticket, then the points
        host.click("查看紀錄");
        host.click("可使用");
        host.click("選取票券");
        assertEquals("B20001", host.app.getSharedPreferences("BankSetting", Context.MODE_PRIVATE).getString("selectedTicketId", null));
        host.click("選取點數");
        // Choosing points stores an empty id rather than removing the key, so the null default
        // would not match.
        assertEquals("", host.app.getSharedPreferences("BankSetting", Context.MODE_PRIVATE).getString("selectedTicketId", null));

        host.stop();
        host = CouponSteps.member();
        openBill("B20001");
        assertTrue(host.texts(), host.texts().contains("此兌換單不存在或已兌換"));
    }
}
