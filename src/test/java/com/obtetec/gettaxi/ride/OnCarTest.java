package com.obtetec.gettaxi.ride;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.obtetec.gettaxi.AppRunner;
import com.obtetec.gettaxi.R;
import com.obtetec.gettaxi.callcar.OnCar;
import com.obtetec.gettaxi.pay.PayMpayMainPage;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;

/** Job 9: on board (state 5) Controller opens OnCar with the car, the fixed fare and the pay method. */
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
        r.ride.detail.put("extra_json", new JSONObject().put("points", r.ride.points).put("fixFare",
                new JSONObject().put("fare", 350).put("old_fare", 400).put("toll_fare", 0).put("fareid", "F100")));
        r.startUntil(OnCar.class);
        r.host.run(1000);
        String shown = r.host.texts();
        assertTrue(shown, shown.contains("預估車資 $350"));
        assertTrue(shown, shown.contains("現金"));
        assertTrue(shown, shown.contains("ABC-1234 (白)"));
        assertTrue(shown, shown.contains("台北101"));

        // a cash ride switches to mobile pay for the fixed fare
        r.click(R.id.btn_pay_change);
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
        r.clickDialog("是，已上車");
        r.host.run(1000);
        assertEquals("oncar_cfm", r.ride.onCarAnswer);
        assertTrue(r.ride.driverToldOnCar);
    }
}
