package com.obtetec.gettaxi.ride;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.RecyclerView;

import com.obtetec.gettaxi.AppHost;
import com.obtetec.gettaxi.AppRunner;
import com.obtetec.gettaxi.AutocompleteAddress;
import com.obtetec.gettaxi.R;
import com.obtetec.gettaxi.callcar.OnCar;
import com.obtetec.gettaxi.callcar.PlaceActivity;
import com.obtetec.gettaxi.pay.PayagreeActivity;
import com.obtetec.gettaxi.pay.PayagreeConfirmActivity;
import com.obtetec.gettaxi.pay.PayMpayMainPage;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;

/** On board (state 5) Controller opens OnCar with the car, the fixed fare and the pay method. */
@RunWith(AppRunner.class)
public class OnCarTest {
    private RideHost r;

    @After
    public void stop() {
        r.host.stop();
    }

    @Test
    public void onBoardShowsTheFareAndPaysItAnotherWay() throws Exception {
        r = new RideHost(5);
        calledAtFixedFare(350, 400);
        r.startUntil(OnCar.class);
        r.host.run(1000);
        String shown = r.host.texts();
        assertTrue(shown, shown.contains("預估車資 $350"));
        assertTrue(shown, shown.contains("現金"));
        assertTrue(shown, shown.contains("ABC-1234 (白)"));
        assertTrue(shown, shown.contains("台北101"));

        // a cash ride switches to mobile pay for the fixed fare, from the ride's sheet dragged open
        AppHost.dragUp(r.host.activity.findViewById(R.id.view_slide_menu), 300);
        r.host.click("更換付款方式");
        PayMpayMainPage pay = r.until(PayMpayMainPage.class);
        assertEquals("350", pay.getIntent().getStringExtra("amt"));
        assertEquals(r.ride.workId, pay.getIntent().getStringExtra("qrid"));
    }

    @Test
    public void theRiderConfirmsBeingOnBoard() throws Exception {
        r = new RideHost(5);
        // the on-board question the app downloads at login (DoPromptOnCar), for cash rides
        r.host.server.state.content.getJSONArray("on_car_prompts").put(new JSONObject().put("paymethod", "0")
                .put("title", "上車確認").put("key1", "是").put("key2", "否").put("key1val", "Yes").put("key2val", "No")
                .put("msgremind", "您上車了嗎？").put("epay", "0"));
        r.startUntil(OnCar.class);
        r.host.run(1000);
        assertTrue(r.host.texts(), r.host.texts().contains("司機回報您已上車，請問您是否已經上車？"));
        r.host.click("是，已上車");
        r.host.run(1000);
        assertEquals("oncar_cfm", r.ride.onCarAnswer);
        assertTrue(r.ride.driverToldOnCar);
    }
    @Test
    public void aNewDestinationOnBoardIsQuotedAgreedAndSent() throws Exception {
        r = new RideHost(5);
        toNewDestination();
        String shown = r.host.texts();
        assertTrue(shown, shown.contains("原行程：$350"));
        assertTrue(shown, shown.contains("變更後：$210"));
        r.click(R.id.btn_ok);
        r.until(PlaceActivity.class);
        assertTrue(r.host.texts(), r.host.texts().contains("地址已更新"));
        r.host.click("我知道了");
        r.until(OnCar.class);
        // the ride's state tells of the changed stops: OnCar shows the detail fetched again, and the notice
        r.host.runUntil("預估車資 $210", 5000);
        shown = r.host.texts();
        assertTrue(shown, shown.contains("預估車資 $210") && shown.contains("台北市松山區敦化北路340之9號"));
        assertTrue(shown, shown.contains("[dialog] 地點已更新並通知司機"));
        JSONObject destination = r.ride.points.getJSONObject(r.ride.points.length() - 1);
        assertEquals("台北市松山區敦化北路340之9號", destination.getString("addr"));
        JSONObject agreed = r.ride.detail.getJSONObject("extra_json").getJSONObject("fixFare");
        assertEquals(210, agreed.getInt("fare"));
        assertTrue(agreed.toString(), !"F100".equals(agreed.getString("fareid")));
    }

    @Test
    public void pointsShortOfTheNewFareAreRefusedOrTheRestIsPaidInCash() throws Exception {
        r = new RideHost(5);
        r.host.server.state.addPoints(RideHost.PHONE, 100, "儲值", "1");
        r.ride.detail.put("pay_state", new JSONObject()).put("pay", new JSONObject().put("pay_method", 5));
        toNewDestination();
        r.click(R.id.btn_ok);
        assertTrue(r.host.texts(), r.host.texts().contains("餘額 100 元不足支付變更後車資 210 元，請先儲值。"));

        // keeping the points: the driver is told the stops and to take the rest in cash
        r.host.click("不儲值，差額付現");
        r.until(PayagreeConfirmActivity.class);
        assertTrue(r.host.texts(), r.host.texts().contains("目前餘額 100 元，不足部分請於下車時以現金支付。"));
        assertTrue(r.ride.toDriver.toString(), r.ride.toDriver.get(0).contains("下車：台北市松山區敦化北路340之9號"));
        assertTrue(r.ride.toDriver.toString(), r.ride.toDriver.get(1).contains("不足部分請向乘客收取現金"));
    }

    /** The ride was called at a fixed fare: the quote F100 went with its dispatch (dispatchV3's extra_json). */
    private void calledAtFixedFare(int fare, int oldFare) throws Exception {
        r.ride.request = new JSONObject().put("extra_json", new JSONObject().put("points", r.ride.points).put("fixFare",
                new JSONObject().put("fare", fare).put("old_fare", oldFare).put("toll_fare", 0).put("fareid", "F100")));
    }

    /**
     * A ride on board at a fixed $350: from the 修改 of OnCar's destination row the destination becomes 松山機場
     * (searched and picked) and the fare is quoted again, from where the car is, on the agree screen.
     */
    private void toNewDestination() throws Exception {
        calledAtFixedFare(350, 350);
        r.startUntil(OnCar.class);
        r.host.run(1000);
        AppHost.dragUp(r.host.activity.findViewById(R.id.view_slide_menu), 300);
        r.host.click("修改");
        LinearLayout points = r.until(PlaceActivity.class).findViewById(R.id.view_points);
        long now = SystemClock.uptimeMillis();
        points.getChildAt(1).findViewById(R.id.text_address)
                .dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 1, 1, 0));
        r.host.run(300);
        AutocompleteAddress search = r.until(AutocompleteAddress.class);
        ((EditText) search.findViewById(R.id.text_address)).setText("松山機場");
        r.host.run(1500);
        AppHost.tap(((RecyclerView) search.findViewById(R.id.list_autocomplete)).getChildAt(0));
        r.host.run(1000);
        r.click(R.id.btn_complete);
        r.until(PlaceActivity.class);
        r.click(R.id.btn_complete);
        r.until(PayagreeActivity.class);
        r.host.run(1500);
    }
}
