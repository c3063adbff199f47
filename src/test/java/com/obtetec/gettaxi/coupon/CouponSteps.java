package com.obtetec.gettaxi.coupon;

import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.obtetec.gettaxi.AppHost;
import com.obtetec.gettaxi.R;
import com.obtetec.gettaxi.login.PickTeam;

import org.robolectric.shadows.ShadowDialog;

/** Shared steps of the coupon, points and invite tests: a member logged in on the home screen. */
final class CouponSteps {
    static final String PHONE = "0912345678";

    private CouponSteps() {
    }

    /** The stand-in with a member whose login the phone keeps. */
    static AppHost member() throws Exception {
        AppHost host = new AppHost();
        host.server.state.seedMember(PHONE, "1234", "王小明");
        host.storeLogin(PHONE, "1234");
        return host;
    }

    /** A member logged in and on the home screen. */
    static AppHost home() throws Exception {
        return home(member());
    }

    /** The app started and followed to the home screen. */
    static AppHost home(AppHost host) throws Exception {
        host.start(PickTeam.class, null);
        host.follow(3);
        host.run(1000);
        return host;
    }

    /** From the home screen, the coupon button: the coupon screen. */
    static void couponScreen(AppHost host) throws Exception {
        host.activity.findViewById(R.id.btn_open_coupon).performClick();
        host.follow(1);
    }

    /** On the coupon screen: a promo code entered and sent. */
    static void enter(AppHost host, String code) throws Exception {
        ((EditText) host.activity.findViewById(R.id.coupon_num)).setText(code);
        host.activity.findViewById(R.id.btn_active_coupon).performClick();
        host.run(1500);
    }

    /** Clicks the button labelled label in the dialog showing on top. */
    static void press(AppHost host, String label) throws Exception {
        View button = find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), label);
        button.performClick();
        host.run(1500);
    }

    private static View find(View v, String label) {
        if (v instanceof TextView && label.contentEquals(((TextView) v).getText())) return v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = find(((ViewGroup) v).getChildAt(i), label);
                if (found != null) return found;
            }
        }
        return null;
    }
}
