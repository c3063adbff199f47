package com.obtetec.gettaxi.ride;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.view.View;

import com.obtetec.gettaxi.AppRunner;
import com.obtetec.gettaxi.CarComing;
import com.obtetec.gettaxi.R;
import com.obtetec.gettaxi.TaxiApp;
import com.obtetec.gettaxi.callcar.ActivityLampColor;
import com.obtetec.gettaxi.callcar.MainActivity;
import com.obtetec.gettaxi.callcar.OnCar;
import com.obtetec.gettaxi.chat.ChatPeers;
import com.obtetec.gettaxi.chatting.activity.ChatActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;

/** Tracking the assigned car and calling the driver: Controller routes states 2-4 to CarComing. */
@RunWith(AppRunner.class)
public class CarComingTest {
    private RideHost r;
    private ChatPeers peers;

    @After
    public void stop() throws Exception {
        if (peers != null) {
            peers.stop();
        }
        r.host.stop();
    }

    @Test
    public void carComingShowsTheCarItsLampAndDialsTheDriver() throws Exception {
        r = new RideHost(2);
        r.ride.lampColor = "green";
        CarComing screen = r.startUntil(CarComing.class);
        String shown = r.host.texts();
        assertTrue(shown, shown.contains("車號 ABC-1234 (白)"));
        assertTrue(shown, shown.contains("陳大文"));
        assertTrue(shown, shown.contains("台北101"));

        // the roof lamp the driver lights shows in its colour
        View lamp = screen.findViewById(R.id.btn_light);
        assertEquals(View.VISIBLE, lamp.getVisibility());
        assertEquals(R.drawable.car_driving_btn_lamp_color_green, shadowOf(lamp.getBackground()).getCreatedFromResId());

        // the driver is reached through the fleet's number, extension 1, from the buttons 電話 shows,
        // which stay up through the next state poll
        r.host.click("電話");
        r.host.run(6000);
        r.host.click("聯絡司機");
        assertTrue(r.host.texts(), r.host.texts().contains("即將撥打 " + RideHost.FLEET_PHONE));
        r.host.click("撥打");
        r.step();
        Intent call = r.outside.get(r.outside.size() - 1);
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:" + RideHost.FLEET_PHONE + ",,1", call.getData().toString());
    }

    @Test
    public void theLampOpensTheChatAndOverItTheLampWithTheCar() throws Exception {
        ActivityLampColor lamp = tapTheLamp("green");
        assertTrue(r.host.texts(), r.host.texts().contains("車號 ABC-1234") && r.host.texts().contains("Toyota"));
        assertEquals(lamp.getColor(R.color.green), ((ColorDrawable) lamp.findViewById(R.id.layout_lamp_color).getBackground()).getColor());
        // closed, it leaves the chat with the driver it opened beneath
        r.click(R.id.btn_close);
        r.until(ChatActivity.class);
    }

    @Test
    public void aLampOfAnotherColourStillOpensTheChatAndTheLamp() throws Exception {
        // a colour the app has no name for: the lamp shows, and its tap opens both screens
        tapTheLamp("white");
        assertTrue(r.host.texts(), r.host.texts().contains("車號 ABC-1234"));
        r.click(R.id.btn_close);
        r.until(ChatActivity.class);
    }

    /** The car lights its lamp in colour and the rider taps it; the fleet runs its chat server (the lamp button reads the chat's connection info). */
    private ActivityLampColor tapTheLamp(String colour) throws Exception {
        r = new RideHost(2);
        r.ride.lampColor = colour;
        peers = new ChatPeers();
        peers.serve(r.host.server.state, false);
        r.startUntil(CarComing.class);
        r.click(R.id.btn_light);
        return r.until(ActivityLampColor.class);
    }

    @Test
    public void cancellingLateWarnsOfTheFeeAndEndsTheRide() throws Exception {
        r = new RideHost(2);
        r.ride.findTime = System.currentTimeMillis() - 5 * 60 * 1000;
        r.startUntil(CarComing.class);
        r.host.click("電話");
        r.click(R.id.btn_cancel);
        assertTrue(r.host.texts(), r.host.texts().contains("出車費$20元"));
        r.host.click("取消叫車");
        // the backend takes the cancel: no refusal, the work leaves the app and it goes home
        assertFalse(r.host.texts(), r.host.texts().contains("取消失敗"));
        r.until(MainActivity.class);
        assertEquals(9, r.ride.state);
        assertFalse(((TaxiApp) r.host.app).getWorkList().containsKey(r.ride.workId));
    }

    @Test
    public void theRideMovesOnFromArrivalThroughWaitingToOnBoard() throws Exception {
        r = new RideHost(2);
        r.startUntil(CarComing.class);
        r.host.server.state.moveRide(r.ride, 3);
        r.host.run(6000);
        assertTrue(r.host.texts(), r.host.texts().contains("司機 12345 已抵達上車地點"));
        r.host.click("好的，馬上到");
        assertEquals("好的，馬上到", r.ride.toDriver.get(0));
        // the driver has waited too long: the passenger is hurried
        r.host.server.state.moveRide(r.ride, 4);
        r.host.run(6000);
        assertTrue(r.host.texts(), r.host.texts().contains("司機已等候超過 3 分鐘，請盡快上車"));
        r.host.click("確定");
        r.host.server.state.moveRide(r.ride, 5);
        r.until(OnCar.class);
    }
}
