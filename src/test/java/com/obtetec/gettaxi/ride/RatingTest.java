/*
 * Drives the Rating screen for a finished ride (state 6) opened through RideHost, and checks what
 * reaches the server's state. It covers a rating followed by the return home, sending gated on
 * stars, blocking a driver after a low rating, and a tip that needs a stored card before it leads
 * to the pay confirm screen. tipTwenty holds the steps the two tip tests share.
 */
package com.obtetec.gettaxi.ride;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RatingBar;

import androidx.recyclerview.widget.RecyclerView;

import com.obtetec.gettaxi.AppRunner;
import com.obtetec.gettaxi.R;
import com.obtetec.gettaxi.TaxiApp;
import com.obtetec.gettaxi.callcar.MainActivity;
import com.obtetec.gettaxi.callcar.Rating;
import com.obtetec.gettaxi.bean.PayCardBean;
import com.obtetec.gettaxi.pay.PayDB;
import com.obtetec.gettaxi.pay.PayMpayConfirmV2;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;

/** After the ride (state 6) Controller opens Rating; the rated ride is dropped and the app goes home. */
@RunWith(AppRunner.class)
public class RatingTest {
    private RideHost r;

    @After
    public void stop() {
        r.host.stop();
    }

    @Test
    public void theRatingReachesTheBackendAndTheAppGoesHome() throws Exception {
        r = new RideHost(6);
        Rating screen = r.startUntil(Rating.class);
        ((RatingBar) screen.findViewById(R.id.ratingBar)).setRating(4);
        r.host.click("送出評價");
        assertTrue(r.host.texts(), r.host.texts().contains("感謝您的評價，我們會持續改善服務品質。"));
        r.host.click("確定");
        // until follows whatever screens the dialog's confirm opens, and fails after 30 s of app
        // time if home never shows.
        r.until(MainActivity.class);
        assertEquals(4, r.ride.rating.getInt("rate"));
        // The rated ride must also be gone from the app's own work list, not just rated on the
        // server.
        assertFalse(((TaxiApp) r.host.app).getWorkList().containsKey(r.ride.workId));
    }

    @Test
    public void noStarsCannotBeSentAndALowRatingCanBlockTheDriver() throws Exception {
        r = new RideHost(6);
        Rating screen = r.startUntil(Rating.class);
        View send = screen.findViewById(R.id.btnComment);
        View block = screen.findViewById(R.id.checkbox_black_driver);
        assertFalse(send.isEnabled());
        assertEquals(View.GONE, block.getVisibility());

        ((RatingBar) screen.findViewById(R.id.ratingBar)).setRating(1);
        // One star is enough to enable sending, and the block-driver checkbox is tapped right
        // after at this low rating.
        assertTrue(send.isEnabled());
        r.click(R.id.checkbox_black_driver);
        r.host.click("送出評價");
        r.host.click("確定");
        r.until(MainActivity.class);
        assertEquals(1, r.ride.rating.getInt("rate"));
        // ABC-1234 is the plate RideHost gives the ride's car, so the block is recorded against
        // that driver.
        assertTrue(r.host.server.state.members.get(RideHost.PHONE).blockedDrivers.contains("ABC-1234"));
    }

    @Test
    public void fiveStarsWithATipGoToThePayConfirmScreen() throws Exception {
        r = new RideHost(6);
        // the member bound a card (3-D checked) and chose it, as the pay screens keep it
        PayCardBean card = new PayCardBean();
        card.setCardType("VISA");
        card.setCardNum("4242424242424242");
        card.setCardLimitDate("12/30");
        card.setBankName("台灣銀行");
        card.setIs3dChecked(true);
        card.setCardKey("K1");
        card.setCardToken("T1");
        PayDB cards = new PayDB(r.host.app);
        cards.open();
        cards.insertCreditCard(card);
        cards.close();
        // Marks id 1 as the chosen card; the test expects the single card inserted above to get
        // that id.
        r.host.app.getSharedPreferences("BankSetting", Context.MODE_PRIVATE).edit().putString("id", "1").commit();

        tipTwenty(r.startUntil(Rating.class));
        assertTrue(r.host.texts(), r.host.texts().contains("確定要給司機小費 20 元嗎？"));
        r.host.click("確定");
        PayMpayConfirmV2 pay = r.until(PayMpayConfirmV2.class);
        assertEquals(r.ride.workId, pay.getIntent().getStringExtra("qrid"));
        r.host.run(1000);
        String shown = r.host.texts();
        // 12345 is the car's carno5 from RideHost, and 4242 is the last four digits of the stored
        // card number.
        assertTrue(shown, shown.contains("小費 $20") && shown.contains("台灣銀行-4242") && shown.contains("司機代碼：12345"));
    }

    @Test
    public void aTipWithoutACardIsRefused() throws Exception {
        r = new RideHost(6);
        tipTwenty(r.startUntil(Rating.class));
        r.host.click("確定");
        assertTrue(r.host.texts(), r.host.texts().contains("尚未設定信用卡"));
        // With no card the tip is refused before the rating is sent, so the ride on the server
        // stays unrated.
        assertEquals(null, r.ride.rating);
    }

    /** Five stars, the first tip (20) tapped, and the send button. */
    private void tipTwenty(Rating screen) throws Exception {
        ((RatingBar) screen.findViewById(R.id.ratingBar)).setRating(5);
        r.host.run(300);
        RecyclerView tips = screen.findViewById(R.id.recyclerView_tip);
        View first = tips.getChildAt(0);
        // getLeft and getTop are relative to the list, so this point is the centre of the first
        // row in the list's own coordinates, which is what the list's dispatchTouchEvent expects.
        float x = first.getLeft() + first.getWidth() / 2f, y = first.getTop() + first.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        tips.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        // A down event and then an up event 50 ms later at the same point count as a tap on that
        // row.
        tips.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        r.host.run(300);
        r.host.click("送出評價");
    }
}
