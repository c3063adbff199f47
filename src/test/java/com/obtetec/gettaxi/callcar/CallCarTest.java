package com.obtetec.gettaxi.callcar;

import static com.obtetec.gettaxi.callcar.CallCarSteps.CITY_HALL;
import static com.obtetec.gettaxi.callcar.CallCarSteps.PHONE;
import static com.obtetec.gettaxi.callcar.CallCarSteps.STATION;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import androidx.viewpager.widget.ViewPager;

import com.obtetec.gettaxi.AppHost;
import com.obtetec.gettaxi.AppRunner;
import com.obtetec.gettaxi.CallCarActivity;
import com.obtetec.gettaxi.CarComing;
import com.obtetec.gettaxi.R;
import com.obtetec.gettaxi.TaxiApp;
import com.obtetec.gettaxi.mPoint.ActivityPointAdd;
import com.obtetec.gettaxi.server.State;
import com.obtetec.gettaxi.view.MtaxiActivity;
import com.youth.banner.Banner;

import kankan.wheel.widget.WheelView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

/**
 * Calling a taxi now (CallCarActivity, from the home with the pickup and destination set) and
 * waiting for it (DispatchDialog, which polls the ride until the stand-in assigns a car).
 */
@RunWith(AppRunner.class)
public class CallCarTest {
    private AppHost host;

    @After
    public void tearDown() {
        MtaxiActivity.stopPollingAllWorkState();
        if (host != null) {
            host.stop();
        }
    }

    @Test
    public void userCallsTaxiWaitsAndCarComes() throws Exception {
        host = CallCarSteps.home("");
        host.server.state.content.getJSONArray("dispatch_banners")
                .put(new JSONObject().put("id", "1").put("img", host.server.url() + "/ad.png").put("link", "https://www.taxi.example/promo"));
        CallCarActivity callCar = CallCarSteps.callCar(host, CITY_HALL, STATION);
        assertTrue(host.texts(), host.texts().contains("預估車資 $"));
        // a tip of 60 from the tip wheel
        AppHost.tap(callCar.findViewById(R.id.btn_tip));
        ((WheelView) ShadowDialog.getLatestDialog().findViewById(R.id.kwItem)).setCurrentItem(2);
        host.click("確認");
        assertTrue(host.texts(), host.texts().contains("小費 $60"));

        AppHost.tap(callCar.findViewById(R.id.btn_call_car));
        host.run(1500);
        State.Ride ride = CallCarSteps.lastRide(host);
        assertEquals(0, ride.state);
        assertEquals("60", ride.request.getJSONObject("pay").getString("tip"));
        assertEquals("25.037500", ride.request.getJSONObject("dispatch").getString("lati"));
        assertTrue(host.texts(), host.texts().contains("[dialog] 正在為您尋找附近的計程車，請稍候。 | 台北市政府 | 台北車站 | 現金 | 取消"));
        // the ad over the waiting screen opens its page, from the searching sheet (collapsed down to its pay method) dragged open
        AppHost.dragUp(ShadowDialog.getLatestDialog().findViewById(R.id.view_slide_menu), 200);
        Banner banner = ShadowDialog.getLatestDialog().findViewById(R.id.banner);
        AppHost.tap(banner.getChildAt(0));
        assertEquals("https://www.taxi.example/promo", shadowOf(host.app).getNextStartedActivity().getDataString());

        host.server.state.assignCar(ride.workId);
        host.run(2500);
        host.follow(2);
        assertTrue(host.activity instanceof CarComing);
        assertTrue(host.texts(), host.texts().contains("司機編號 " + ride.car.getString("carno5")));
    }

    /** From the call-car form's pay method: the pay picker, the method's row, back on the form. */
    private void payWith(String shown, String method) throws Exception {
        host.click(shown);
        host.open();
        host.clickRow(R.id.list_other, method);
        host.back();
    }

    /**
     * M點數 and 優惠預付款 picked in the call-car form's pay picker: a call on no points is refused,
     * and goes out with pay_method 5 once the member has points; the member's discount account
     * (which the call needs) shows with its balance, and the call goes out with pay_method 7.
     */
    @Test
    public void callsPaidWithPointsOrDiscountCoinsSendTheirPayMethod() throws Exception {
        host = CallCarSteps.home("");
        State state = host.server.state;
        state.prepaid.put(PHONE, 500);
        host.click("在此叫車");
        host.back();
        assertEquals(CallCarActivity.class, host.open().getClass());
        payWith("現金", "M點數");
        host.click("(一般計程車) 叫車");
        assertTrue(host.texts(), host.texts().contains("[dialog] 目前餘額為 0 元，請先儲值或更換付款方式。"));
        assertTrue(state.rides.isEmpty());
        // the member tops up 300 points on the top-up screen the dialog opens
        host.click("儲值");
        assertEquals(ActivityPointAdd.class, host.open().getClass());
        state.addPoints(PHONE, 300, "點數儲值", "儲值");
        host.back();
        assertTrue(host.texts(), host.texts().contains("餘額：300"));
        host.click("(一般計程車) 叫車");
        host.run(1000);
        assertEquals("5", CallCarSteps.lastRide(host).request.getJSONObject("dispatch").getString("pay_method"));
        AppHost.dragUp(ShadowDialog.getLatestDialog().findViewById(R.id.view_slide_menu), 200);
        host.click("取消");
        host.click("取消叫車");

        payWith("M點數", "優惠預付款");
        assertTrue(host.texts(), host.texts().contains("優惠簽單 -001 | 餘額：500"));
        host.click("(一般計程車) 叫車");
        host.run(1000);
        assertEquals("7", CallCarSteps.lastRide(host).request.getJSONObject("dispatch").getString("pay_method"));
    }

    @Test
    public void shopsAgentCallCancelledWhileSearchingThenBackHome() throws Exception {
        host = CallCarSteps.home("shop");
        CallCarActivity callCar = CallCarSteps.callCar(host, CITY_HALL, STATION);
        // choosing the meter taxi again shows the shop's agent button
        ViewPager conditions = callCar.findViewById(R.id.viewPager);
        conditions.setCurrentItem(2);
        conditions.setCurrentItem(1);
        host.run(600);
        assertTrue(callCar.findViewById(R.id.btn_call_car_agent).isShown());
        CallCarSteps.openAndReturn(host, callCar, R.id.btn_call_car_agent, R.id.btn_call_car_agent_enable);

        AppHost.tap(callCar.findViewById(R.id.btn_call_car));
        host.run(1500);
        State.Ride ride = CallCarSteps.lastRide(host);
        assertEquals("1", ride.request.getJSONObject("dispatch").getString("agent"));
        AppHost.dragUp(ShadowDialog.getLatestDialog().findViewById(R.id.view_slide_menu), 200);
        host.click("取消");
        assertTrue(host.texts(), host.texts().contains("此趟由客服代為叫車，確定要取消嗎？"));
        host.click("取消叫車");

        assertEquals(9, ride.state);
        assertFalse(((TaxiApp) host.app).getWorkList().containsKey(ride.workId));
        assertFalse(host.texts(), host.texts().contains("正在為您尋找"));
        AppHost.tap(callCar.findViewById(R.id.btn_back));
        assertTrue(callCar.isFinishing());
    }

    @Test
    public void searchWithoutCarShowsNoCarThenFailedCallGoesHome() throws Exception {
        host = CallCarSteps.home("");
        CallCarActivity callCar = CallCarSteps.callCar(host, CITY_HALL, STATION);
        AppHost.tap(callCar.findViewById(R.id.btn_call_car));
        host.run(1500);
        host.server.state.endSearch(CallCarSteps.lastRide(host).workId, 1);
        host.run(2500);
        assertTrue(host.texts(), host.texts().contains("[dialog] 抱歉，附近沒有空車"));
        assertTrue(host.app.getSharedPreferences("PickTeam", Context.MODE_PRIVATE).getLong("last_no_car", 0) > 0);

        host.click("確定");
        AppHost.tap(callCar.findViewById(R.id.btn_call_car));
        host.run(1500);
        host.server.state.endSearch(CallCarSteps.lastRide(host).workId, 9);
        host.run(2500);
        assertTrue(host.texts(), host.texts().contains("[dialog] 叫車失敗"));
        host.follow(3);
        assertEquals(GmapMainActivity.class, host.activity.getClass());
    }

    @Test
    public void callsTheCodeRefusesShowItsMessage() throws Exception {
        host = CallCarSteps.home("");
        CallCarActivity callCar = CallCarSteps.callCar(host, CITY_HALL);
        // the fixed-price taxi needs the destination
        ((ViewPager) callCar.findViewById(R.id.viewPager)).setCurrentItem(2);
        host.run(600);
        AppHost.tap(callCar.findViewById(R.id.btn_call_car));
        host.run(600);
        assertTrue(host.texts(), host.texts().contains("[dialog] 請輸入目的地"));
        assertTrue(host.server.state.rides.isEmpty());

        // a call of this member is already searching
        host.click("確定");
        ((ViewPager) callCar.findViewById(R.id.viewPager)).setCurrentItem(1);
        host.server.state.addRide(PHONE, 0);
        host.run(600);
        AppHost.tap(callCar.findViewById(R.id.btn_call_car));
        host.run(1500);
        assertTrue(host.texts(), host.texts().contains("[dialog] 您已有一筆叫車進行中，請勿重複叫車。"));
        assertEquals(1, host.server.state.rides.size());
    }

    @Test
    public void fixedPriceShowsAndGoesWithTheCall() throws Exception {
        host = CallCarSteps.home("");
        CallCarActivity callCar = CallCarSteps.callCar(host, CITY_HALL, STATION);
        // the destination, north of the pickup, stands on the sheet's top and opens the place screen
        AppHost.tap(callCar.findViewById(R.id.btn_dest));
        assertEquals(PlaceActivity.class.getName(), host.nextScreen().getComponent().getClassName());
        // the fixed-price taxi, swiped to and tapped
        ((ViewPager) callCar.findViewById(R.id.viewPager)).setCurrentItem(2);
        host.click("固定價計程車");
        host.run(1500);
        assertTrue(host.texts(), host.texts().contains("固定價 $"));
        assertTrue(host.texts(), host.texts().contains("(固定價計程車) 叫車"));

        AppHost.tap(callCar.findViewById(R.id.btn_call_car));
        host.run(1500);
        JSONObject sent = CallCarSteps.lastRide(host).request;
        assertEquals("taxi_fix", sent.getJSONObject("dispatch").getString("condition_code"));
        String fare = sent.getJSONObject("extra_json").getJSONObject("fixFare").getString("fare");
        assertTrue(host.texts(), host.texts().contains("固定價 $" + fare));
        assertTrue(host.texts(), host.texts().contains("[dialog] 正在為您尋找固定價計程車，請稍候。"));
    }

    /**
     * The map home's 快速叫車: its ride's search shows over the form as the call-car screen's does and is
     * cancelled; called again, a search that finds no car is cancelled after the call-car time-out and fails.
     */
    @Test
    public void quickCallShowsTheSearchWhichIsCancelledOrTimesOut() throws Exception {
        host = CallCarSteps.home("");
        host.click("快速叫車");
        AppHost.tap(host.activity.findViewById(R.id.btn_call_car));
        host.run(1500);
        State.Ride ride = CallCarSteps.lastRide(host);
        String search = host.texts(); // the pickup, then the home's destination if an earlier call left one
        assertTrue(search, search.contains("[dialog] 正在為您尋找附近的計程車，請稍候。 | 台北市中正區北平西路3號 | ") && search.contains(" | 現金 | 取消"));
        AppHost.dragUp(ShadowDialog.getLatestDialog().findViewById(R.id.view_slide_menu), 200);
        host.click("取消");
        host.click("取消叫車");
        assertEquals(9, ride.state);
        assertFalse(host.texts(), host.texts().contains("正在為您尋找"));

        AppHost.tap(host.activity.findViewById(R.id.btn_call_car));
        host.run(1500);
        assertTrue(host.texts(), host.texts().contains("[dialog] 正在為您尋找"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(CallCarActivity.DISPATCH_TIME_OUT));
        host.run(1500); // the time-out's cancel reaches the stand-in
        assertEquals(9, CallCarSteps.lastRide(host).state);
        assertTrue(host.texts(), host.texts().contains("[dialog] 叫車失敗"));
    }
}
