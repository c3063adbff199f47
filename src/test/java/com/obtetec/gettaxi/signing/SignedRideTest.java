package com.obtetec.gettaxi.signing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.media.AudioManager;
import android.widget.ListView;

import androidx.viewpager.widget.ViewPager;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.obtetec.gettaxi.AppHost;
import com.obtetec.gettaxi.AppRunner;
import com.obtetec.gettaxi.CallCarActivity;
import com.obtetec.gettaxi.R;
import com.obtetec.gettaxi.Signing.EditSigning;
import com.obtetec.gettaxi.pay.PayMpayConfirmV2;
import com.obtetec.gettaxi.pay.PayMpayScanQrcode;
import com.obtetec.gettaxi.server.State;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * The signing account as the pay method of a ride: in the taxi the member picks 企業電子簽單,
 * scans the meter's QR code, and paying checks the company task's quota before the fare is signed; the
 * signed ride is then listed in the signing records. On the call-car form the member picks 企業電子簽單 and the
 * account in the signing editor, and the car is called on it.
 */
@RunWith(AppRunner.class)
public class SignedRideTest {
    private PaySteps steps;

    @After
    public void stop() {
        steps.host.stop();
    }

    @Test
    public void aFareOverTheTasksQuotaIsRefusedAndOneWithinItIsSigned() throws Exception {
        steps = new PaySteps();
        State state = steps.host.server.state;
        State.SigningCompany company = state.seedSigningCompany("C0001", "12345678", "大同科技", 300);
        company.members.add(PaySteps.PHONE);
        state.signRide(PaySteps.PHONE, "C0001", 300, "52-1234", "台北市中正區北平西路3號", "台北市信義區市府路1號");
        state.addTaxi("12345").fare = "250";
        ((AudioManager) steps.host.app.getSystemService(Context.AUDIO_SERVICE)).setRingerMode(AudioManager.RINGER_MODE_SILENT);
        steps.payHub();
        steps.click("掃碼付款");
        steps.click(R.id.view_paymethod);
        steps.host.clickRow(R.id.list_other, "企業電子簽單");
        steps.host.back();
        assertEquals(PayMpayScanQrcode.class, steps.click("取得司機資訊").getClass());
        // what the scanner's decoding hands on when the camera sees the meter's QR code
        ((PayMpayScanQrcode) steps.host.activity).handleDecode(
                new Result("https://pay.example/qr?xa=12345&xb=1&xc=12345&xd=250&old=250", null, null, BarcodeFormat.QR_CODE), null);
        steps.host.open();
        assertEquals(PayMpayConfirmV2.class, steps.click("下一步").getClass());

        AppHost.tap(steps.host.activity.findViewById(R.id.btn_pay_fare));
        steps.host.run(1500);
        String shown = steps.host.texts();
        assertTrue(shown, shown.contains("「公務洽公」本月額度已用完，無法使用企業簽單。"));
        assertEquals("", state.payments.values().iterator().next().result);

        company.tasks.getJSONObject(0).put("task_quota", 1000);
        steps.host.click("我知道了");
        AppHost.tap(steps.host.activity.findViewById(R.id.btn_pay_fare));
        steps.host.run(5000);
        shown = steps.host.texts();
        assertTrue(shown, shown.contains("電子簽單付款成功"));
        assertEquals("signing", state.payments.values().iterator().next().method);
        assertEquals(2, state.signingBills.get(PaySteps.PHONE).length());

        // later, the member's signing records list the ride among the used bills
        steps.payHub();
        steps.click("電子簽單");
        steps.click("簽單紀錄");
        ((ViewPager) steps.host.activity.findViewById(R.id.viewPager)).setCurrentItem(1);
        steps.host.run(1500);
        ListView used = steps.host.activity.findViewById(R.id.signing_rec_list);
        assertEquals(2, used.getAdapter().getCount() - used.getHeaderViewsCount() - used.getFooterViewsCount());
        shown = steps.rowTexts(R.id.signing_rec_list, used.getAdapter().getCount() - 1 - used.getFooterViewsCount());
        assertTrue(shown, shown.contains("$250"));
        assertTrue(shown, shown.contains("車號：12345"));
    }

    @Test
    public void aCarIsCalledOnTheSigningPickedInTheCallCarForm() throws Exception {
        steps = new PaySteps();
        State state = steps.host.server.state;
        state.seedSigningCompany("C0001", "12345678", "大同科技", 3000).members.add(PaySteps.PHONE);
        steps.host.home();
        // the map home hands the pickup back to the home under it, which opens the call-car form
        steps.host.click("在此叫車");
        steps.host.back();
        assertEquals(CallCarActivity.class, steps.host.open().getClass());
        steps.click("現金");
        steps.host.clickRow(R.id.list_other, "企業電子簽單");
        steps.host.back();
        steps.host.run(1000);
        assertTrue(steps.host.texts(), steps.host.texts().contains("企業電子簽單 | 選擇簽單 | 部門-專案-備註-001(跳錶)"));

        assertEquals(EditSigning.class, steps.click("部門-專案-備註-001(跳錶)").getClass());
        steps.host.run(1000);
        String shown = steps.host.texts();
        assertTrue(shown, shown.contains("大同科技（C0001-001）"));
        steps.host.click("完成");
        steps.host.back();
        steps.host.click("(一般計程車) 叫車");
        steps.host.run(1000);
        assertTrue(steps.host.texts(), steps.host.texts().contains("[dialog] 正在為您尋找附近的計程車，請稍候。 | 台北市中正區北平西路3號 | 企業電子簽單"));
        JSONObject call = state.rides.values().iterator().next().request;
        assertEquals("4", call.getJSONObject("dispatch").getString("pay_method"));
        assertEquals("C0001-001", call.getJSONObject("voucher").getString("id"));
    }
}
