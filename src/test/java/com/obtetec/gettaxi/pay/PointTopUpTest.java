package com.obtetec.gettaxi.pay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.obtetec.gettaxi.AppRunner;
import com.obtetec.gettaxi.R;
import com.obtetec.gettaxi.discount.ActivityPointPartnerAdd;
import com.obtetec.gettaxi.login.PickTeam;
import com.obtetec.gettaxi.mPoint.ActivityPointAdd;
import com.obtetec.gettaxi.mPoint.ActivityPointAddConfirm;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;

import tech.cherri.tpdirect.api.TPDSetup;

/**
 * M-Points bought with a bound card from the mPay hub's 點數儲值 (ActivityPointAdd mode 0,
 * then ActivityPointAddConfirm): refused while TapPay does not pay, added to the balance and the
 * records once it does.
 */
@RunWith(AppRunner.class)
public class PointTopUpTest {
    private PaySteps steps;

    @After
    public void tearDown() {
        TPDSetup.paid = false;
        steps.host.stop();
    }

    /** On the top-up screen: the amount, then pay by card on the confirm screen. */
    private void payPoints(String amount) throws Exception {
        steps.type(R.id.edit_price, amount);
        steps.open("預設付款方式");
        assertEquals(ActivityPointAddConfirm.class, steps.host.activity.getClass());
        steps.host.run(1000);
        assertFalse(steps.host.texts(), steps.host.texts().contains("[dialog]"));
        steps.click(R.id.btn_pay_fare);
        steps.host.run(1500);
    }

    @Test
    public void aTopUpIsRefusedWhileUnpaidThenAddedToTheBalanceAndTheRecords() throws Exception {
        steps = new PaySteps();
        TPDSetup.paid = true;
        steps.bindCard();
        steps.open("點數儲值");
        assertEquals(ActivityPointAdd.class, steps.host.activity.getClass());

        TPDSetup.paid = false;
        payPoints("500");
        assertTrue(steps.host.texts(), steps.host.texts().contains("付款服務未付款，交易未完成"));
        assertEquals(0, steps.host.server.state.points(PaySteps.PHONE));
        steps.host.click(steps.host.app.getString(R.string.ok));
        steps.back();

        TPDSetup.paid = true;
        payPoints("500");
        steps.follow();
        steps.confirm3d();
        assertTrue(steps.host.texts(), steps.host.texts().contains("儲值成功 NT$500"));
        steps.host.click(steps.host.app.getString(R.string.ok));
        steps.back();
        String balance = steps.host.app.getString(R.string.discount_balance).replace("@point", "500");
        assertTrue(steps.host.texts(), steps.host.texts().contains(balance));

        steps.open("儲值紀錄");
        assertTrue(steps.host.texts(), steps.host.texts().contains("儲值 | +500 | 點數儲值"));
    }

    /** A partner's package link (page dpurse_buy) sells discount coins, paid by card the same way. */
    @Test
    public void aPartnersPackageIsBoughtByCardAndItsCoinsAdded() throws Exception {
        steps = new PaySteps();
        steps.host.server.state.partnerSales.put("PT01", new JSONObject().put("Title", "聯名加值方案").put("Items", new JSONArray()
                .put(new JSONObject().put("Desc", "加值 1000 送 100").put("Memo", "").put("Points", 1100).put("Amount", 1000).put("ExpireDay", "2027-12-31"))));
        TPDSetup.paid = true;
        steps.bindCard();
        steps.host.start(PickTeam.class, new Intent(steps.host.app, PickTeam.class)
                .putExtra("page", "dpurse_buy").putExtra("para", "{\"pid\":\"PT01\"}"));
        steps.host.follow(2);
        steps.host.run(1000);
        assertEquals(ActivityPointPartnerAdd.class, steps.host.activity.getClass());
        assertTrue(steps.host.texts(), steps.host.texts().contains("聯名加值方案"));

        // the member taps the package in the list, then pays
        steps.click("加值 1000 送 100");
        steps.open(R.id.btn_pay);
        steps.host.run(1000);
        // the package preselects the last of the member's payment cards (Google Pay): the member picks the bound card
        steps.open(R.id.view_paymethod);
        steps.host.clickRow(R.id.list_credit_card, "●●●●-1111");
        steps.back();
        steps.click(R.id.btn_pay_fare);
        steps.host.run(1500);
        steps.follow();
        steps.confirm3d();
        assertTrue(steps.host.texts(), steps.host.texts().contains("儲值成功 NT$1000"));
        steps.host.click(steps.host.app.getString(R.string.ok));
        steps.back();
        assertTrue(steps.host.texts(), steps.host.texts().contains("購買成功，已存入 1100 點。"));
        assertEquals(1100, (int) steps.host.server.state.prepaid.get(PaySteps.PHONE));
    }
}
