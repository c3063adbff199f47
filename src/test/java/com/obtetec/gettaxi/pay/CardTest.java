/*
 * Drives the card screens of the pay settings through PaySteps, checking both what the card list
 * shows and the cards the test server stores. Each test builds a fresh PaySteps, which leaves a
 * member on the home screen, and sets the static TPDSetup.paid flag to choose whether TapPay pays.
 * tearDown clears that flag and stops the host after every test. The tests cover a card refused
 * while TapPay is unpaid, a card bound through its 3-D check then listed and deleted, and a wrong
 * number or a past expiry refused while the current month is accepted.
 */
package com.obtetec.gettaxi.pay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;

import com.obtetec.gettaxi.AppHost;
import com.obtetec.gettaxi.AppRunner;
import com.obtetec.gettaxi.R;
import com.obtetec.gettaxi.menu.MenuPaySetting;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;

import tech.cherri.tpdirect.api.TPDSetup;

/** Cards in the pay settings the mPay hub opens from the home's 付款 button. */
@RunWith(AppRunner.class)
public class CardTest {
    private PaySteps steps;

    @After
    public void tearDown() {
        // The flag is static and outlives the test, so clearing it keeps the next test from
        // starting with TapPay paying.
        TPDSetup.paid = false;
        steps.host.stop();
    }

    @Test
    public void addingACardIsRefusedWhileTapPayIsUnpaid() throws Exception {
        steps = new PaySteps();
        steps.addCard(PaySteps.CARD, "12/30");
        assertTrue(steps.host.texts(), steps.host.texts().contains("[dialog] TapPay is not reachable"));
        steps.host.click("我知道了");
        // Closing the note leaves the card form, and back returns to the pay settings whose list
        // is counted.
        steps.back();
        assertEquals(0, ((ListView) steps.host.activity.findViewById(R.id.list_person_card)).getCount());
        assertTrue(steps.host.server.state.cards.isEmpty());
    }

    @Test
    public void aCardIsBoundThroughItsThreeDCheckListedAndRemoved() throws Exception {
        steps = new PaySteps();
        TPDSetup.paid = true;
        steps.addCard(PaySteps.CARD, "12/30");
        // The screen opened here is the 3-D Secure page the app asked for after 完成; confirm3d
        // confirms it there and goes back.
        steps.follow();
        steps.confirm3d();
        assertTrue(steps.host.texts(), steps.host.texts().contains("[dialog] 信用卡3D驗證成功"));
        steps.host.click("確定");
        steps.back();
        assertTrue(steps.host.activity instanceof MenuPaySetting);
        assertTrue(steps.host.texts(), steps.host.texts().contains("●●●●-1111"));
        // The server marks the card checked only once the 3-D confirmation has arrived.
        assertTrue(steps.host.server.state.cards.values().iterator().next().checked);

        ListView cards = steps.host.activity.findViewById(R.id.list_person_card);
        AppHost.tapRow(cards.getChildAt(0));
        steps.follow();
        assertTrue(steps.host.texts(), steps.host.texts().contains("●●●● ●●●● ●●●● 1111 | 12/30"));
        steps.click(R.id.btn_card_delete);
        steps.host.click("是");
        steps.back();
        assertEquals(0, ((ListView) steps.host.activity.findViewById(R.id.list_person_card)).getCount());
        assertTrue(steps.host.server.state.cards.isEmpty());
    }

    @Test
    public void aWrongCardNumberOrAnExpiredCardIsRefusedButOneExpiringThisMonthIsTaken() throws Exception {
        steps = new PaySteps();
        TPDSetup.paid = true;
        // The number differs from CARD only in its last digit.
        steps.addCard("4111 1111 1111 1112", "12/30");
        assertTrue(steps.host.texts(), steps.host.texts().contains("[dialog] 信用卡卡號不正確"));
        steps.host.click("確定");
        // The form stays open under the dialog, so only the fields are retyped and the security
        // code typed by addCard remains.
        steps.type(R.id.edit_credit_card_number, PaySteps.CARD);
        steps.type(R.id.edit_credit_expiration_date, "01/20");
        steps.click("完成");
        assertTrue(steps.host.texts(), steps.host.texts().contains("[dialog] 信用卡有效期限不正確"));
        assertTrue(steps.host.server.state.cards.isEmpty());

        // a card runs to the end of its expiry month
        steps.host.click("確定");
        // Locale.US keeps the month and year in ASCII digits whatever the device's locale, so the
        // field gets the current month in MM/yy form.
        steps.type(R.id.edit_credit_expiration_date, new SimpleDateFormat("MM/yy", Locale.US).format(new Date()));
        steps.click("完成");
        assertFalse(steps.host.texts(), steps.host.texts().contains("[dialog] 信用卡有效期限不正確"));
        steps.follow();
        steps.confirm3d();
        assertTrue(steps.host.texts(), steps.host.texts().contains("[dialog] 信用卡3D驗證成功"));
        // Exactly one card is stored, because neither refused attempt reached the server.
        assertEquals(1, steps.host.server.state.cards.size());
    }
}
