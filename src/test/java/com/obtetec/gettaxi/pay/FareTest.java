package com.obtetec.gettaxi.pay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.Switch;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.obtetec.gettaxi.AppRunner;
import com.obtetec.gettaxi.R;
import com.obtetec.gettaxi.login.PickTeam;
import com.obtetec.gettaxi.server.State;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;

import tech.cherri.tpdirect.api.TPDSetup;

/**
 * Paying the fare in the taxi from the home's 付款 button: the driver code, the bound card,
 * the fare the driver keys in, confirm, pay, the result.
 */
@RunWith(AppRunner.class)
public class FareTest {
    private PaySteps steps;

    @After
    public void tearDown() {
        TPDSetup.paid = false;
        steps.host.stop();
    }

    /** A bound card, taxi 12345, its driver code entered and the driver prompted; the driver keys in 250. */
    private void toConfirm() throws Exception {
        steps = new PaySteps();
        State.Taxi taxi = steps.host.server.state.addTaxi("12345");
        TPDSetup.paid = true;
        steps.bindCard();
        steps.enterDriverCode("1", "2", "3", "4", "5");
        assertTrue(steps.host.texts(), steps.host.texts().contains("司機代碼：12345"));
        steps.click("向司機索取車資");
        steps.host.run(1500);
        taxi.fare = "250";
        steps.host.run(2500);
        steps.follow();
        assertTrue(steps.host.activity instanceof PayMpayConfirmV2);
        assertTrue(steps.host.texts(), steps.host.texts().contains("●●●●-1111 | 司機代碼：12345 | $250"));
    }

    @Test
    public void theFareIsPaidWithTheBoundCard() throws Exception {
        toConfirm();
        steps.open(R.id.btn_pay_fare);
        steps.confirm3d();
        steps.host.run(1500);
        assertTrue(steps.host.texts(), steps.host.texts().contains("[dialog] 付款成功，車資 NT$250 | 確定 | 交易成功"));
        State.Payment payment = steps.host.server.state.payments.values().iterator().next();
        assertEquals("541", payment.result);
        assertEquals("250", payment.amount);

        // the hub's records list the payment
        steps.host.home();
        steps.open("付款");
        steps.open("付款紀錄");
        steps.host.run(1000);
        assertTrue(steps.host.texts(), steps.host.texts().contains("車資：$250"));
    }

    /**
     * The app is closed while the bank's 3-D page is up; the member confirms the charge there, and
     * when the app starts again the home resumes the payment and shows its result.
     */
    @Test
    public void anInterruptedPaymentIsResumedWhenTheAppStartsAgain() throws Exception {
        toConfirm();
        steps.open(R.id.btn_pay_fare);
        steps.confirmOnPage(shadowOf((WebView) ((ViewGroup) steps.host.activity.findViewById(android.R.id.content))
                .getChildAt(0)).getLastLoadedUrl());
        steps.host.start(PickTeam.class, null);
        // PickTeam -> Controller -> the home, whose resume reopens the payment's confirm screen
        for (int hop = 0; hop < 5 && !(steps.host.activity instanceof PayMpayConfirmV2); hop++) steps.host.follow(1);
        assertTrue(steps.host.activity instanceof PayMpayConfirmV2);
        steps.host.run(3000);
        assertTrue(steps.host.texts(), steps.host.texts().contains("[dialog] 付款成功，車資 NT$250 | 確定 | 交易成功"));
    }

    /**
     * TapPay unpaid: the charge is refused with the stand-in's message. The confirm screen is
     * reached by scanning the meter's QR code, which carries the 250 the driver keyed in (the phone
     * on silent, so no beep); it follows the prompt at once.
     */
    @Test
    public void theChargeIsRefusedWhileTapPayIsUnpaid() throws Exception {
        steps = new PaySteps();
        steps.host.server.state.addTaxi("12345").fare = "250";
        TPDSetup.paid = true;
        steps.bindCard();
        ((AudioManager) steps.host.app.getSystemService(Context.AUDIO_SERVICE)).setRingerMode(AudioManager.RINGER_MODE_SILENT);
        steps.open("掃碼付款");
        steps.open("取得司機資訊");
        // what the scanner's decoding hands on when the camera sees the driver's QR code
        ((PayMpayScanQrcode) steps.host.activity).handleDecode(
                new Result("https://pay.example/qr?xa=12345&xb=1&xc=12345&xd=250", null, null, BarcodeFormat.QR_CODE), null);
        steps.follow();
        steps.open("下一步");
        assertTrue(steps.host.texts(), steps.host.texts().contains("●●●●-1111 | 司機代碼：12345 | $250"));
        TPDSetup.paid = false;
        steps.open(R.id.btn_pay_fare);
        steps.host.run(500);
        assertTrue(steps.host.texts(), steps.host.texts().contains("[dialog] 付款服務未付款，交易未完成 | 確定 | 交易失敗"));
        assertEquals("540", steps.host.server.state.payments.values().iterator().next().result);
    }

    /**
     * 街口支付 switched on in the pay settings, chosen in the pay-method picker, paid on the
     * wallet's own page (the wallets set to pay), and the app polls the result when the member is
     * back.
     */
    @Test
    public void aWalletSwitchedOnInThePaySettingsPaysTheFare() throws Exception {
        steps = new PaySteps();
        steps.host.server.state.addTaxi("12345").fare = "250";
        steps.host.server.state.walletsPay = true;
        steps.open(R.id.btn_pay);
        steps.open("付款設定");
        ListView wallets = steps.host.activity.findViewById(R.id.list_third_pay);
        ((Switch) wallets.getAdapter().getView(1, null, wallets).findViewById(R.id.switch_third_pay)).performClick();
        steps.back();
        promptWith(R.id.list_third_pay, "街口支付");
        assertTrue(steps.host.texts(), steps.host.texts().contains("街口支付 | 司機代碼：12345 | $250"));
        steps.click(R.id.btn_pay_fare);
        steps.host.run(1000);
        Intent walletApp = shadowOf(steps.host.app).getNextStartedActivity();
        steps.confirmOnPage(walletApp.getDataString());
        steps.leaveAndReturn();
        steps.host.run(3000);
        assertTrue(steps.host.texts(), steps.host.texts().contains("[dialog] 付款成功，車資 NT$250 | 確定 | 交易成功"));
        assertEquals("jkos", steps.host.server.state.payments.values().iterator().next().method);
    }

    /** From the hub: 輸入司機代碼, the method's row in the pay-method picker, driver code 12345, the fare asked for. */
    private void promptWith(int list, String method) throws Exception {
        steps.open("輸入司機代碼");
        steps.open(R.id.view_paymethod);
        steps.host.clickRow(list, method);
        steps.back();
        steps.driverCode("1", "2", "3", "4", "5");
        steps.click("向司機索取車資");
        steps.host.run(1500);
        steps.follow();
    }

    /** From the home: 付款, M點數 for the fare the driver keyed in. */
    private void toPointConfirm(State.Taxi taxi, String fare) throws Exception {
        taxi.fare = fare;
        steps.open(R.id.btn_pay);
        promptWith(R.id.list_other, "M點數");
        assertTrue(steps.host.texts(), steps.host.activity instanceof PayMpayConfirmV2);
    }

    /**
     * M點數 pays the fare from the member's points: the balance falls on 點數儲值 and its records,
     * and 付款紀錄 lists the fare with the taxi's plate. A fare above the balance is refused on the
     * confirm screen, whose 付款 then takes no tap.
     */
    @Test
    public void theFareIsPaidWithMPoints() throws Exception {
        steps = new PaySteps();
        State.Taxi taxi = steps.host.server.state.addTaxi("12345");
        steps.host.server.state.addPoints(PaySteps.PHONE, 600, "點數儲值", "儲值");
        toPointConfirm(taxi, "250");
        steps.click(R.id.btn_pay_fare);
        steps.host.run(1500);
        assertTrue(steps.host.texts(), steps.host.texts().contains("[dialog] 付款成功，車資 NT$250 | 確定 | 交易成功"));
        steps.host.click("確定");

        steps.host.home();
        steps.open(R.id.btn_pay);
        steps.open("點數儲值");
        assertTrue(steps.host.texts(), steps.host.texts().contains(steps.host.app.getString(R.string.discount_balance).replace("@point", "350")));
        steps.open("儲值紀錄");
        assertTrue(steps.host.texts(), steps.host.texts().contains("扣點 | -250 | 車資"));
        steps.back();
        steps.back();
        steps.open("付款紀錄");
        steps.host.run(1000);
        assertTrue(steps.host.texts(), steps.host.texts().contains("車資：$250"));
        assertTrue(steps.host.texts(), steps.host.texts().contains("車牌：TXA-2345"));

        steps.host.home();
        toPointConfirm(taxi, "400");
        assertTrue(steps.host.texts(), steps.host.texts().contains("[dialog] 餘額 350 元不足支付車資 400 元，請先儲值或更換付款方式。"));
        assertFalse(steps.host.activity.findViewById(R.id.btn_pay_fare).isClickable());
    }

    @Test
    public void anIncompleteOrUnknownDriverCodeIsRefused() throws Exception {
        steps = new PaySteps();
        TPDSetup.paid = true;
        steps.bindCard();
        steps.enterDriverCode("1", "2", "3", "4");
        assertTrue(steps.host.texts(), steps.host.texts().contains("[dialog] 請輸入完整的司機代碼"));
        steps.host.click("確定");
        steps.type(R.id.mvpn5, "9");
        steps.open(R.id.btn_next_step);
        steps.click("向司機索取車資");
        steps.host.run(1000);
        assertTrue(steps.host.texts(), steps.host.texts().contains("[dialog] 查無此司機代碼，請確認後再試。"));
        assertTrue(steps.host.server.state.payments.isEmpty());
    }
}
