package com.obtetec.gettaxi.booking;

import static com.obtetec.gettaxi.booking.BookingSteps.CITY_HALL;
import static com.obtetec.gettaxi.booking.BookingSteps.STATION;
import static com.obtetec.gettaxi.booking.BookingSteps.withHint;
import static com.obtetec.gettaxi.booking.BookingTest.day;
import static com.obtetec.gettaxi.booking.BookingTest.tomorrowAt;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ContentUris;
import android.provider.CalendarContract;
import android.view.View;
import android.widget.EditText;

import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.obtetec.gettaxi.AppHost;
import com.obtetec.gettaxi.AppRunner;
import com.obtetec.gettaxi.CallCarActivity;
import com.obtetec.gettaxi.R;
import com.obtetec.gettaxi.callcar.GmapMainActivity;
import com.obtetec.gettaxi.data.BookingRemind;
import com.obtetec.gettaxi.menu.MenuFragmentBookingRemindEdit;

import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.fakes.RoboCursor;
import org.robolectric.shadows.ShadowContentResolver;

/**
 * Booking reminders: the reminder list a "remind" link opens on the home screen, adding a
 * reminder there, the phone calendar event it makes, and calling a taxi from its row.
 */
@RunWith(AppRunner.class)
public class BookingRemindTest {
    private AppHost host;
    private BookingSteps steps;

    @Before
    public void setUp() throws Exception {
        host = new AppHost();
        steps = new BookingSteps(host);
        shadowOf(host.app).grantPermissions(Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR);
    }

    @After
    public void tearDown() {
        host.stop();
    }

    @Test
    public void memberAddsAReminderAndFindsItListed() throws Exception {
        // the server's geocoder knows the pickup the member sets (it gives the listed reminder's coordinates)
        host.server.state.places.add("台北市政府", "台北市", "信義區", "市府路", "1號", CITY_HALL.getLocation().latitude, CITY_HALL.getLocation().longitude);
        steps.openLink("remind", "{\"Sn\":\"0\"}", GmapMainActivity.class);
        steps.tap("新增");
        View edit = steps.fragment(MenuFragmentBookingRemindEdit.class).getView();
        ((EditText) withHint(edit, "請輸入提醒主旨")).setText("上班");
        Calendar when = tomorrowAt(8, 0);
        steps.pickTime(withHint(edit, "請設定提醒時間"), when);
        steps.pickPlaces(withHint(edit, "上車"), CITY_HALL, STATION);
        AppHost.tap(edit.findViewById(R.id.btn_complete));
        host.run(1500);

        JSONObject saved = host.server.state.reminds.get(1);
        assertEquals("上班", saved.getString("Name"));
        assertEquals(day(when) + " 08:00", saved.getString("NotifyTime").trim());
        assertEquals("台北市中正區北平西路3號", saved.getString("OffAddress"));
        List<ShadowContentResolver.InsertStatement> events = shadowOf(host.app.getContentResolver()).getInsertStatements();
        assertEquals(CalendarContract.Events.CONTENT_URI, events.get(0).getUri());
        assertTrue(events.get(0).getContentValues().getAsString(CalendarContract.Events.TITLE).startsWith("叫車提醒，上班"));

        // the list shows it when the member opens it again
        steps.openLink("remind", "{\"Sn\":\"1\"}", GmapMainActivity.class);
        String list = host.texts();
        assertTrue(list, list.contains(day(when) + " 08:00 | 台北市信義區市府路1號 | 台北市中正區北平西路3號 | 提醒中"));

        // its row's 叫車 opens the choice of calls in place of the list; its 叫車 opens the call form with the
        // reminder's places: the pickup on the map, the destination's street and the estimate on the form
        steps.tap("叫車");
        assertFalse(host.texts(), host.texts().contains("提醒中"));
        steps.tap("叫車");
        FragmentActivity callCar = (FragmentActivity) host.follow(1);
        assertEquals(CallCarActivity.class, callCar.getClass());
        host.runUntil("預估車資 $", 5000);
        String form = host.texts();
        assertTrue(form, form.contains("| 台北市中正區北平西路 |") && form.contains("預估車資 $"));
        GoogleMap[] map = new GoogleMap[1];
        ((SupportMapFragment) callCar.getSupportFragmentManager().findFragmentById(R.id.map_container)).getMapAsync(m -> map[0] = m);
        host.run(100);
        assertEquals("台北市信義區市府路1號", map[0].infoWindowMarker.getTitle());
    }
    /** A notify time in the API's form is shown as the list shows times; one that does not parse stays as it is. */
    @Test
    public void aNotifyTimeThatDoesNotParseIsKept() {
        BookingRemind remind = new BookingRemind();
        remind.setNotifyTime("2026-12-18T08:30:00");
        assertEquals("2026/12/18 08:30", remind.getNotifyTime());
        remind.setNotifyTime("2026-12-18T08:30");
        assertEquals("2026-12-18T08:30", remind.getNotifyTime());
    }

    @Test
    public void memberRenamesAReminderThenDeletesIt() throws Exception {
        Calendar when = tomorrowAt(7, 30);
        host.server.state.reminds.put(1, new JSONObject().put("Sn", 1).put("Phone", BookingSteps.PHONE).put("Type", "General")
                .put("Name", "上班").put("NotifyTime", day(when) + " 07:30").put("OnAddress", CITY_HALL.getDisplay())
                .put("OffAddress", STATION.getDisplay()).put("MidwayAddress", new JSONArray()));
        // the phone calendar holds its event, numbered twice the Sn
        RoboCursor event = new RoboCursor();
        event.setColumnNames(Arrays.asList(CalendarContract.Events._ID));
        event.setResults(new Object[][]{{2L}});
        ShadowContentResolver calendar = shadowOf(host.app.getContentResolver());
        calendar.setCursor(CalendarContract.Events.CONTENT_URI, event);
        steps.openLink("remind", "{\"Sn\":\"1\"}", GmapMainActivity.class);
        String row = day(when) + " 07:30 | 台北市信義區市府路1號 | 台北市中正區北平西路3號 | 提醒中";
        assertTrue(host.texts(), host.texts().contains(row));

        steps.tap("編輯");
        View edit = steps.fragment(MenuFragmentBookingRemindEdit.class).getView();
        ((EditText) withHint(edit, "請輸入提醒主旨")).setText("開會");
        AppHost.tap(edit.findViewById(R.id.btn_complete));
        host.run(1500);
        assertEquals("開會", host.server.state.reminds.get(1).getString("Name"));
        assertTrue(calendar.getUpdateStatements().get(0).getContentValues().getAsString(CalendarContract.Events.TITLE).startsWith("叫車提醒，開會"));

        steps.tap("編輯");
        steps.tap("刪除");
        assertTrue(host.texts(), host.texts().contains("叫車提醒已刪除。"));
        steps.tap("確定");
        assertTrue(host.server.state.reminds.isEmpty());
        assertEquals(ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, 2), calendar.getDeleteStatements().get(0).getUri());
        // the edit screen tells the list, which reloads without being reopened
        assertFalse(host.texts(), host.texts().contains(row));
    }
}
