/*
 * One Robolectric test through the call screen's address flow, driven by the Screens helper. A
 * member standing at 25.0478, 121.5170 goes from the map home to the call screen and writes a note
 * to the driver. Next the member picks a destination by search, then inserts a stop before it by
 * moving a map. open() and back() move along the stack of screens opened for a result. The last
 * checks read DispatchActivity.dispatchInfo, static data the screens share: pickup, stop and
 * destination in that order, with the note kept.
 */
package com.obtetec.gettaxi.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.drawable.ColorDrawable;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.model.LatLng;
import com.obtetec.gettaxi.AppHost;
import com.obtetec.gettaxi.AppRunner;
import com.obtetec.gettaxi.AutocompleteAddress;
import com.obtetec.gettaxi.CallCarActivity;
import com.obtetec.gettaxi.DispatchActivity;
import com.obtetec.gettaxi.R;
import com.obtetec.gettaxi.callcar.MapEditActivity;
import com.obtetec.gettaxi.callcar.PlaceActivity;
import com.obtetec.gettaxi.data.Address;
import com.obtetec.gettaxi.dispatch.MsgsActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowDialog;

/**
 * The addresses: from the call screen a note to the driver, a destination found by
 * search and a stop set on the map; the call screen gets them back and keeps the note.
 */
@RunWith(AppRunner.class)
public class AddressTest {
    /**
     * Set in the test; stop() needs it set to stop the host.
     */
    private Screens screens;

    @After
    public void stop() {
        screens.host.stop();
    }

    @Test
    public void destinationAndStopGoBackToTheCallScreenAndTheNoteStays() throws Exception {
        // The device location; the server turns it into the pickup 台北市中正區北平西路3號, the first point
        // listed at the end.
        screens = new Screens().member(25.0478, 121.5170);
        screens.host.home();
        screens.callScreen();
        assertEquals(CallCarActivity.class, screens.host.activity.getClass());

        // a note to the driver: a canned message and a typed one
        screens.host.click("給司機的留言");
        assertEquals(MsgsActivity.class, screens.host.open().getClass());
        assertTrue(screens.host.texts().contains("請打電話給我"));
        // Ticks the canned message.
        screens.host.click("請打電話給我");
        // ticked, its white words stand on a background of another colour
        CheckBox ticked = (CheckBox) screens.host.find("請打電話給我");
        // The checkbox's current background drawable is a ColorDrawable whose colour must differ
        // from the text colour.
        assertNotEquals(ticked.getCurrentTextColor(), ((ColorDrawable) ticked.getBackground().getCurrent()).getColor());
        ((EditText) screens.host.activity.findViewById(R.id.ps)).setText("行李很多");
        // layoutOK confirms the messages, and back() returns to the call screen with the note.
        AppHost.tap(screens.host.activity.findViewById(R.id.layoutOK));
        screens.host.back();
        // The canned and typed messages are joined by a full-width comma.
        assertEquals("請打電話給我，行李很多", note());

        // the destination: the place screen opens the search for it at once
        AppHost.tap(screens.host.activity.findViewById(R.id.btn_dest_hint));
        assertEquals(PlaceActivity.class, screens.host.open().getClass());
        // The place screen opens the address search without any tap.
        assertEquals(AutocompleteAddress.class, screens.host.open().getClass());
        assertTrue(screens.host.texts().contains("選擇下車地點"));
        // typed but not picked: refused with the code's hint
        ((EditText) screens.host.activity.findViewById(R.id.text_address)).setText("101");
        // Typing alone picks nothing; the 1500 ms let the suggestions load first.
        screens.host.run(1500);
        AppHost.tap(screens.host.activity.findViewById(R.id.btn_complete));
        String shown = screens.host.texts();
        assertTrue(shown, shown.contains("[dialog]") && shown.contains("請輸入完整地址，或從清單中選擇地點"));
        // Dismissed so later text checks don't see this dialog.
        ShadowDialog.getLatestDialog().dismiss();
        screens.searchAndPick("101");
        LinearLayout points = screens.host.activity.findViewById(R.id.view_points);
        // Row 0 holds the pickup and row 1 the destination.
        assertEquals("台北市信義區信義路五段7號", row(points, 1));

        // a stop before it, set by moving the map to the place
        AppHost.tap(points.getChildAt(1).findViewById(R.id.btn_add));
        screens.host.run(300);
        screens.host.click("在前新增");
        // Screens.tap sends a touch, because the address rows answer touches and not clicks.
        screens.tap(points.getChildAt(1).findViewById(R.id.text_address));
        assertEquals(AutocompleteAddress.class, screens.host.open().getClass());
        screens.host.click("在地圖上選擇地點");
        assertEquals(MapEditActivity.class, screens.host.open().getClass());
        // Moving the camera to 25.0423, 121.5070 at zoom 17 makes the screen reverse-geocode the
        // map's centre, shown after 1500 ms.
        screens.map().moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(25.0423, 121.5070), 17f));
        screens.host.run(1500);
        assertTrue(screens.host.texts().contains("台北市萬華區成都路10號"));
        screens.host.click("完成");
        // Back to the search screen, which completes and returns to the place screen.
        screens.host.back();
        AppHost.tap(screens.host.activity.findViewById(R.id.btn_complete));
        screens.host.back();
        assertEquals("台北市萬華區成都路10號", row(points, 1));

        // Completing the place screen returns its points to the call screen.
        AppHost.tap(screens.host.activity.findViewById(R.id.btn_complete));
        assertEquals(CallCarActivity.class, screens.host.back().getClass());
        List<String> stops = new ArrayList<>();
        for (Address a : DispatchActivity.dispatchInfo.getPoint()) {
            stops.add(a.getDisplay());
        }
        // The stop set on the map sits between the pickup and the destination.
        assertEquals(Arrays.asList("台北市中正區北平西路3號", "台北市萬華區成都路10號", "台北市信義區信義路五段7號"), stops);
        assertEquals("請打電話給我，行李很多", note());
    }

    /**
     * The note is read from the driver-message button's text.
     */
    private String note() {
        return ((TextView) screens.host.activity.findViewById(R.id.btn_driver_message)).getText().toString();
    }

    /**
     * Reads the address text of the row at index in the points list.
     */
    private static String row(LinearLayout points, int index) {
        return ((TextView) points.getChildAt(index).findViewById(R.id.text_address)).getText().toString();
    }
}
