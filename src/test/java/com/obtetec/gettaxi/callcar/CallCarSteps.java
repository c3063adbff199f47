package com.obtetec.gettaxi.callcar;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;

import com.google.android.gms.maps.model.LatLng;
import com.obtetec.gettaxi.AppHost;
import com.obtetec.gettaxi.CallCarActivity;
import com.obtetec.gettaxi.DispatchActivity;
import com.obtetec.gettaxi.data.Address;
import com.obtetec.gettaxi.server.State;

import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

/** Shared steps of the call-car tests: a member on the home screen, the call-car screen, dialogs. */
final class CallCarSteps {
    static final String PHONE = "0912345678";

    static final Address CITY_HALL = new Address("台北市政府", "台北市信義區市府路1號", new LatLng(25.0375, 121.5637),
            "台北市政府", "110", "台北市", "信義區", "市府路");
    static final Address STATION = new Address("台北車站", "台北市中正區北平西路3號", new LatLng(25.0478, 121.5170),
            "台北車站", "100", "台北市", "中正區", "北平西路");

    private CallCarSteps() {
    }

    /** A member (customer type custType) logged in and on the home screen at the station; rides are polled every second. */
    static AppHost home(String custType) throws Exception {
        AppHost host = new AppHost();
        host.standAt(STATION.getLocation().latitude, STATION.getLocation().longitude);
        // the screens' sounds play as on a device
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
        host.server.state.loginConfig.put("ride_cep_dur", 1);
        host.member(PHONE, "王小明").custType = custType;
        host.home();
        return host;
    }

    /** The call-car screen as the home opens it, with the home's pickup and destination set. */
    static CallCarActivity callCar(AppHost host, Address... points) throws Exception {
        DispatchActivity.dispatchInfo.getPoint().clear();
        for (Address point : points) {
            DispatchActivity.dispatchInfo.getPoint().add(point);
        }
        Intent intent = new Intent(host.app, CallCarActivity.class);
        intent.putExtra("dispatchInfo", DispatchActivity.dispatchInfo);
        CallCarActivity screen = host.start(CallCarActivity.class, intent);
        host.run(1500);
        return screen;
    }

    /** The screen the caller started, then back to the caller with the screen's result. */
    static Activity openAndReturn(AppHost host, Activity caller, int button, int then) throws Exception {
        AppHost.tap(caller.findViewById(button));
        Intent next = host.nextScreen();
        Activity screen = host.start(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next);
        AppHost.tap(screen.findViewById(then));
        shadowOf(caller).receiveResult(next, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        host.activity = caller;
        host.run(600);
        return screen;
    }

    /** The newest ride the stand-in keeps. */
    static State.Ride lastRide(AppHost host) {
        State.Ride last = null;
        for (State.Ride ride : host.server.state.rides.values()) {
            last = ride;
        }
        return last;
    }

    static boolean dialogShowing() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing();
    }
}
