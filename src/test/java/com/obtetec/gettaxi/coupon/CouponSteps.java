package com.obtetec.gettaxi.coupon;

import android.widget.EditText;

import com.obtetec.gettaxi.AppHost;
import com.obtetec.gettaxi.R;

/** Shared steps of the coupon, points and invite tests: a member logged in on the home screen. */
final class CouponSteps {
    static final String PHONE = "0912345678";

    private CouponSteps() {
    }

    /** The stand-in with a member whose login the phone keeps. */
    static AppHost member() throws Exception {
        AppHost host = new AppHost();
        host.member(PHONE, "王小明");
        return host;
    }

    /** A member logged in and on the home screen. */
    static AppHost home() throws Exception {
        AppHost host = member();
        host.home();
        return host;
    }

    /** From the home screen, the coupon button: the coupon screen. */
    static void couponScreen(AppHost host) throws Exception {
        AppHost.tap(host.activity.findViewById(R.id.btn_open_coupon));
        host.follow(1);
    }

    /** On the coupon screen: a promo code entered and sent. */
    static void enter(AppHost host, String code) throws Exception {
        ((EditText) host.activity.findViewById(R.id.coupon_num)).setText(code);
        AppHost.tap(host.activity.findViewById(R.id.btn_active_coupon));
        host.run(1500);
    }
}
