package com.obtetec.gettaxi.coupon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.obtetec.gettaxi.AppHost;
import com.obtetec.gettaxi.AppRunner;
import com.obtetec.gettaxi.R;
import com.obtetec.gettaxi.login.PickTeam;
import com.obtetec.gettaxi.mPoint.ActivityMPointScanQrcode;
import com.obtetec.gettaxi.mPoint.ActivityPointAdd;
import com.obtetec.gettaxi.mPoint.ActivityPointApply;
import com.obtetec.gettaxi.mPoint.ActivityPointRecord;
import com.obtetec.gettaxi.server.State;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * The "my points" link (page mpoint_record) opens the member's M-Points balance and records;
 * the top-up link (page mpoint_add) shows the balance and how much more may be added; the same
 * screen in its prepaid modes (discount_add, voucherCharge) shows the prepaid balances. The store
 * scan pays a store's or driver's charge with the points.
 */
@RunWith(AppRunner.class)
public class PointsTest {
    /** The QR token of the store charge that the store scan reads. */
    private static final String CHARGE = "0123456789abcdef0123456789abcdef";
    private AppHost host;

    @After
    public void stop() {
        host.stop();
    }

    private void open(String page) throws Exception {
        host = CouponSteps.member();
        host.server.state.addPoints(CouponSteps.PHONE, 500, "點數儲值", "儲值");
        host.server.state.addPoints(CouponSteps.PHONE, -120, "搭車折抵", "扣點");
        host.start(PickTeam.class, new Intent(host.app, PickTeam.class).putExtra("page", page));
        host.follow(2);
        host.run(1000);
    }

    @Test
    public void theTopUpLinkShowsTheBalanceAndTheMostThatMayBeAdded() throws Exception {
        open("mpoint_add");
        assertEquals(ActivityPointAdd.class, host.activity.getClass());
        String texts = host.texts();
        assertTrue(texts, texts.contains(host.app.getString(R.string.mpoint_third_pay_add)));
        assertTrue(texts, texts.contains(host.app.getString(R.string.discount_balance).replace("@point", "380")));
        assertTrue(texts, texts.contains(host.app.getString(R.string.mpoint_add_add_maximum_note).replace("@maximum", "9620")));
    }

    /**
     * Modes 5 and 2: the discount top-up link shows the member's prepaid balance, the prepaid
     * signing link the balance of the member's first prepaid company.
     */
    @Test
    public void theDiscountAndPrepaidSigningLinksShowTheirPrepaidBalances() throws Exception {
        host = CouponSteps.member();
        host.server.state.prepaid.put(CouponSteps.PHONE, 300);
        host.start(PickTeam.class, new Intent(host.app, PickTeam.class).putExtra("page", "discount_add"));
        host.follow(2);
        host.run(1000);
        assertEquals(ActivityPointAdd.class, host.activity.getClass());
        String texts = host.texts();
        assertTrue(texts, texts.contains(host.app.getString(R.string.discount_pay_add)));
        assertTrue(texts, texts.contains(host.app.getString(R.string.discount_balance).replace("@point", "300")));

        host.stop();
        host = CouponSteps.member();
        State.SigningCompany company = host.server.state.seedSigningCompany("C0002", "87654321", "預付科技", 0);
        company.billType = "2";
        company.members.add(CouponSteps.PHONE);
        host.server.state.prepaid.put("C0002", 2000);
        host.start(PickTeam.class, new Intent(host.app, PickTeam.class).putExtra("page", "voucherCharge"));
        host.follow(2);
        host.run(1500);
        texts = host.texts();
        assertTrue(texts, texts.contains("預付科技 - C0002"));
        assertTrue(texts, texts.contains(host.app.getString(R.string.discount_balance).replace("@point", "2000")));
    }

    /** Mode 2 for a member with no prepaid company: the alert offers the application page. */
    @Test
    public void aMemberWithoutAPrepaidCompanyIsOfferedTheApplication() throws Exception {
        host = CouponSteps.member();
        host.server.state.loginConfig.getJSONObject("param").put("epurse_help", "企業預付儲值請洽 service@taxi.example");
        host.start(PickTeam.class, new Intent(host.app, PickTeam.class).putExtra("page", "voucherCharge"));
        host.follow(2);
        host.run(1500);
        assertTrue(host.texts(), host.texts().contains(host.app.getString(R.string.prepay_signing_not_selected)));
        host.click(host.app.getString(R.string.prepay_signing_join_title));
        host.follow(1);
        assertEquals(ActivityPointApply.class, host.activity.getClass());
        assertTrue(host.texts(), host.texts().contains("企業預付儲值請洽 service@taxi.example"));
    }

    @Test
    public void thePointsLinkShowsTheBalanceAndTheRecords() throws Exception {
        open("mpoint_record");
        assertEquals(ActivityPointRecord.class, host.activity.getClass());
        String texts = host.texts();
        assertTrue(texts, texts.contains(host.app.getString(R.string.discount_balance).replace("@point", "380")));
        // the newest record comes first
        assertTrue(texts, texts.contains("扣點 | -120 | 搭車折抵"));
    }

    /**
     * The store scan, which nothing in the app opens, starts by its intent over the pay hub (which
     * holds the payment it belongs to), and is handed what the camera decodes (the phone on silent,
     * so no beep).
     */
    private ActivityMPointScanQrcode scan(String token) throws Exception {
        host = CouponSteps.home();
        host.server.state.addPoints(CouponSteps.PHONE, 150, "點數儲值", "儲值");
        host.server.state.pointCharges.put(CHARGE, new JSONObject().put("action_desc", "便利商店消費").put("origin_opts", 120)
                .put("opts", 100).put("discount", 20).put("drv_type", "1").put("drv_name", "陳大文").put("drv_carid", "ABC-1234")
                .put("groupid", "G01").put("groupid_name", "台北車隊"));
        host.click("付款");
        host.follow(1);
        ((AudioManager) host.app.getSystemService(Context.AUDIO_SERVICE)).setRingerMode(AudioManager.RINGER_MODE_SILENT);
        ActivityMPointScanQrcode screen = host.start(ActivityMPointScanQrcode.class, new Intent(host.app, ActivityMPointScanQrcode.class));
        screen.handleDecode(new Result(token, null, null, BarcodeFormat.QR_CODE), null);
        host.run(1000);
        return screen;
    }

    @Test
    public void theStoreScanPreviewsTheChargeAndPaysItWithPoints() throws Exception {
        scan(CHARGE);
        assertTrue(host.texts(), host.texts().contains("描述：便利商店消費 | 司機：陳大文 車號：ABC-1234 | 面額：120 | 折抵 20 元"));
        host.click("確認");
        assertTrue(host.texts(), host.texts().contains("交易成功，面額：100點"));
        host.click(host.app.getString(R.string.mpoint_record_title));
        host.follow(1);
        host.run(1000);
        assertTrue(host.texts(), host.texts().contains(host.app.getString(R.string.discount_balance).replace("@point", "50")));
    }

    /** A token the backend doesn't hold shows its message; a charge above the balance is refused at 確認. */
    @Test
    public void theStoreScanShowsAnUnknownTokenAndABalanceTooSmall() throws Exception {
        ActivityMPointScanQrcode screen = scan("ffffffffffffffffffffffffffffffff");
        assertTrue(host.texts(), host.texts().contains("查無此筆交易，或已付款"));
        host.click(host.app.getString(R.string.iknow));
        host.server.state.pointCharges.get(CHARGE).put("opts", 200);
        screen.handleDecode(new Result(CHARGE, null, null, BarcodeFormat.QR_CODE), null);
        host.run(1000);
        host.click("確認");
        assertTrue(host.texts(), host.texts().contains("點數不足，尚有 150 點"));
        assertEquals(150, host.server.state.points(CouponSteps.PHONE));
    }
}
