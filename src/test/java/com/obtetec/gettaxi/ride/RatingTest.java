package com.obtetec.gettaxi.ride;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.RatingBar;

import com.obtetec.gettaxi.AppRunner;
import com.obtetec.gettaxi.R;
import com.obtetec.gettaxi.TaxiApp;
import com.obtetec.gettaxi.callcar.MainActivity;
import com.obtetec.gettaxi.callcar.Rating;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;

/** Job 10: after the ride (state 6) Controller opens Rating; the rated ride is dropped and the app goes home. */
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
        r.click(R.id.btnComment);
        assertTrue(r.host.texts(), r.host.texts().contains("感謝您的評價，我們會持續改善服務品質。"));
        r.clickDialog("確定");
        r.until(MainActivity.class);
        assertEquals(4, r.ride.rating.getInt("rate"));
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
        assertTrue(send.isEnabled());
        r.click(R.id.checkbox_black_driver);
        r.click(R.id.btnComment);
        r.clickDialog("確定");
        r.until(MainActivity.class);
        assertEquals(1, r.ride.rating.getInt("rate"));
        assertTrue(r.host.server.state.members.get(RideHost.PHONE).blockedDrivers.contains("ABC-1234"));
    }
}
