/*
 * Drives the coupon screen reached from home: a promo code registered on the server is redeemed
 * and listed under the usable tab, then, once the server marks it used, under the past tab; a
 * blank code is stopped by the app before any request, and an unknown one is refused by the
 * server. Each test calls couponScreen() first, because that builds the host which stop() shuts
 * down after the test.
 */
package com.obtetec.gettaxi.coupon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.obtetec.gettaxi.AppHost;
import com.obtetec.gettaxi.AppRunner;
import com.obtetec.gettaxi.R;
import com.obtetec.gettaxi.menu.MenuEnterCoupon;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * A promo code entered on the coupon screen the home opens gives a coupon listed as usable,
 * and once used, among the past ones.
 */
@RunWith(AppRunner.class)
public class CouponTest {
    private AppHost host;

    @After
    public void stop() {
        host.stop();
    }

    /**
     * The class check comes before the cast, so a wrong screen fails as an assertion rather than
     * as a ClassCastException.
     */
    private MenuEnterCoupon couponScreen() throws Exception {
        host = CouponSteps.home();
        CouponSteps.couponScreen(host);
        assertEquals(MenuEnterCoupon.class, host.activity.getClass());
        return (MenuEnterCoupon) host.activity;
    }

    private void enter(String code) throws Exception {
        CouponSteps.enter(host, code);
    }

    @Test
    public void aKnownPromoCodeGivesACouponListedAsUsableThenAsPastOnceUsed() throws Exception {
        couponScreen();
        // Registered after the screen opened and entered below in lower case, yet redeemed, so the
        // code is looked up when sent and its match ignores case.
        host.server.state.addPromoCode("WELCOME100", "新會員禮", 100, 30);
        enter("welcome100");
        assertTrue(host.texts(), host.texts().contains("已成功兌換「新會員禮」優惠券"));

        host.click(host.app.getString(R.string.menu_coupon_check_coupon));
        // The check-coupon button switches the pager to item 1, the usable list.
        assertEquals(1, ((MenuEnterCoupon) host.activity).mViewPager.getCurrentItem());
        String texts = host.texts();
        assertTrue(texts, texts.contains("新會員禮"));
        assertTrue(texts, texts.contains("折抵 100 元"));
        assertEquals(1, host.server.state.coupons(CouponSteps.PHONE).size());

        // used on a ride, the coupon moves to the past tab
        host.server.state.coupons(CouponSteps.PHONE).get(0).put("uflag", "1").put("udate", "2026-12-01");
        ((MenuEnterCoupon) host.activity).cTablayout.getTabAt(2).select();
        // Selecting tab 2 shows the past list from the server, which now carries the used flag and
        // date; 1500 ms lets that reply arrive.
        host.run(1500);
        texts = host.texts();
        assertTrue(texts, texts.contains(host.app.getString(R.string.coupon_state_used) + " (2026-12-01)"));
    }

    @Test
    public void anUnknownCodeIsRefusedByTheServerAndAnEmptyOneByTheApp() throws Exception {
        couponScreen();
        enter("   ");
        assertTrue(host.texts().contains(host.app.getString(R.string.coupon_enable_num_empty)));
        // The request log shows the blank code never reached the server.
        assertFalse(host.server.state.log.contains("POST /promocode/open"));
        // The empty-code alert is dismissed before the next code is entered.
        host.click(host.app.getString(R.string.ok));

        enter("NOSUCH");
        assertTrue(host.texts(), host.texts().contains("查無此優惠代碼：NOSUCH"));
        assertTrue(host.server.state.coupons(CouponSteps.PHONE).isEmpty());
    }
}
