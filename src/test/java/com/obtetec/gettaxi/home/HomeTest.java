/*
 * Robolectric tests of the two homes, using the Screens helper for a member standing at 25.0478,
 * 121.5170. The map home must mark the server's reverse-geocoded pickup and only the nearby car.
 * The text home must list favourites from FavoriteDb and search addresses as they are typed. A
 * test chooses the text home by writing home_page_mode "text" to the "PickTeam" preferences before
 * home(), because the mode is read when the home opens.
 */
package com.obtetec.gettaxi.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import androidx.recyclerview.widget.RecyclerView;

import com.obtetec.gettaxi.AppHost;
import com.obtetec.gettaxi.AppRunner;
import com.obtetec.gettaxi.CallCarActivity;
import com.obtetec.gettaxi.DispatchActivity;
import com.obtetec.gettaxi.R;
import com.obtetec.gettaxi.callcar.GmapMainActivity;
import com.obtetec.gettaxi.callcar.MainActivity;
import com.obtetec.gettaxi.data.Address;
import com.obtetec.gettaxi.database.FavoriteDb;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * The home: the pickup point comes from the device location, reverse-geocoded by the
 * server, with the cars near it; the text home searches addresses as they are typed.
 */
@RunWith(AppRunner.class)
public class HomeTest {
    /**
     * Set by each test; stop() uses its host.
     */
    private Screens screens;

    @After
    public void stop() {
        screens.host.stop();
    }

    @Test
    public void mapHomeShowsThePickupAtTheDeviceLocationAndTheCarsNearIt() throws Exception {
        screens = new Screens().member(25.0478, 121.5170);
        // Car A1 is about 150 m from the device and B2 about 5 km away; only A1 is expected as a
        // marker.
        screens.host.server.state.places.addCar("A1", 25.0490, 121.5180, "1");
        screens.host.server.state.places.addCar("B2", 25.0339, 121.5645, "1");
        screens.host.home();

        assertEquals(GmapMainActivity.class, screens.host.activity.getClass());
        GoogleMap map = screens.map();
        List<String> snippets = new ArrayList<>();
        List<LatLng> positions = new ArrayList<>();
        // Collects each marker's snippet and position, so the pickup is found by its address and
        // the cars by their coordinates.
        for (Marker marker : map.markers) {
            snippets.add(marker.getSnippet());
            positions.add(marker.getPosition());
        }
        assertTrue(snippets.contains("台北市中正區北平西路3號"));
        // the car 150 m away is shown, the one 5 km away is not
        assertTrue(positions.contains(new LatLng(25.0490, 121.5180)));
        assertFalse(positions.contains(new LatLng(25.0339, 121.5645)));

        // the text home takes the same pickup into its address row
        screens.host.click("文字模式");
        screens.host.back();
        assertEquals(MainActivity.class, screens.host.activity.getClass());
        assertTrue(screens.host.texts().contains("台北市中正區北平西路3號"));
    }

    @Test
    public void textHomeCallsACarFromAFavouriteAddress() throws Exception {
        screens = new Screens().member(25.0478, 121.5170);
        // commit() writes synchronously, so the mode is stored before home() opens the home.
        screens.host.app.getSharedPreferences("PickTeam", Context.MODE_PRIVATE).edit().putString("home_page_mode", "text").commit();
        FavoriteDb favorites = new FavoriteDb(screens.host.app);
        // The database is opened for the insert and closed again before the app reads it.
        favorites.open();
        favorites.insert("住家", new Address("台北市大安區羅斯福路四段1號", new LatLng(25.0173, 121.5397)));
        favorites.close();
        screens.host.home();
        assertEquals(MainActivity.class, screens.host.activity.getClass());
        assertTrue(screens.host.texts().contains("台北市大安區羅斯福路四段1號"));

        // Tapping the first favourite row opens the call screen with that favourite as the origin.
        AppHost.tap(((RecyclerView) screens.host.activity.findViewById(R.id.list_favorite)).getChildAt(0));
        assertEquals(CallCarActivity.class, screens.host.open().getClass());
        assertEquals("台北市大安區羅斯福路四段1號", DispatchActivity.dispatchInfo.getOrigin().getDisplay());
    }

    @Test
    public void anAddressTheServerDoesNotKnowShowsTheNoResultHint() throws Exception {
        screens = new Screens().member(25.0478, 121.5170);
        screens.host.app.getSharedPreferences("PickTeam", Context.MODE_PRIVATE).edit().putString("home_page_mode", "text").commit();
        screens.host.home();
        assertEquals(MainActivity.class, screens.host.activity.getClass());

        LinearLayout points = screens.host.activity.findViewById(R.id.view_points);
        ((EditText) points.getChildAt(0).findViewById(R.id.text_address)).setText("台北市中正區北平西路99號");
        // Gives the search time to answer before the screen's texts are read.
        screens.host.run(1500);

        String shown = screens.host.texts();
        assertTrue(shown, shown.contains("查無此地址，請輸入更完整的地址"));
        // the nearest known address is offered, and the typed one is marked as not found
        assertTrue(shown, shown.contains("1.台北市中正區北平西路3號"));
        assertTrue(shown, shown.contains("2. 查無「台北市中正區北平西路99號」的地址資料"));
    }
}
