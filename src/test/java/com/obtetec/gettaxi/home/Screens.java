package com.obtetec.gettaxi.home;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.obtetec.gettaxi.AppHost;
import com.obtetec.gettaxi.R;

/**
 * The home area's test helper: a member logged in on a phone standing at a place, the screens the
 * app opened (as a stack), and the way back from a screen to the one that opened it for a result.
 */
final class Screens {
    final AppHost host;

    Screens() throws Exception {
        host = new AppHost();
    }

    /** A registered member whose login the phone keeps, standing at lat, lng with GPS on. */
    Screens member(double lat, double lng) {
        host.member("0912345678", "王小明");
        host.standAt(lat, lng);
        return this;
    }

    /** On the map home: calls a car from the pickup shown, which opens the call screen over the home. */
    Activity callScreen() throws Exception {
        host.click("在此叫車");
        host.back();
        host.open();
        host.run(1000);
        return host.activity;
    }

    /** On an address search screen: types text, picks the first suggestion and completes. */
    Activity searchAndPick(String text) throws Exception {
        ((EditText) host.activity.findViewById(R.id.text_address)).setText(text);
        host.run(1500);
        AppHost.tap(((RecyclerView) host.activity.findViewById(R.id.list_autocomplete)).getChildAt(0));
        host.run(1000);
        AppHost.tap(host.activity.findViewById(R.id.btn_complete));
        return host.back();
    }

    /** Taps a row of an address screen (its rows answer touches, not clicks). */
    void tap(View view) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 1, 1, 0));
    }

    /** The map of a screen that shows one in R.id.map_container. */
    GoogleMap map() throws Exception {
        SupportMapFragment fragment = (SupportMapFragment) ((FragmentActivity) host.activity)
                .getSupportFragmentManager().findFragmentById(R.id.map_container);
        GoogleMap[] map = new GoogleMap[1];
        fragment.getMapAsync(m -> map[0] = m);
        host.run(100);
        return map[0];
    }
}
