package com.obtetec.gettaxi.booking;

import static com.obtetec.gettaxi.booking.BookingSteps.CITY_HALL;
import static com.obtetec.gettaxi.booking.BookingSteps.STATION;
import static com.obtetec.gettaxi.booking.BookingSteps.withHint;
import static com.obtetec.gettaxi.booking.BookingTest.day;
import static com.obtetec.gettaxi.booking.BookingTest.tomorrowAt;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.provider.CalendarContract;
import android.view.View;
import android.widget.EditText;

import com.obtetec.gettaxi.AppHost;
import com.obtetec.gettaxi.AppRunner;
import com.obtetec.gettaxi.R;
import com.obtetec.gettaxi.callcar.GmapMainActivity;
import com.obtetec.gettaxi.menu.MenuFragmentBookingRemindEdit;

import java.util.Calendar;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowContentResolver;

/**
 * Booking reminders (job 17): the reminder list a "remind" link opens on the home screen, adding a
 * reminder there, and the phone calendar event it makes.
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
        steps.openLink("remind", "{\"Sn\":\"0\"}", GmapMainActivity.class);
        steps.tap("新增");
        View edit = steps.fragment(MenuFragmentBookingRemindEdit.class).getView();
        ((EditText) withHint(edit, "請輸入提醒主旨")).setText("上班");
        Calendar when = tomorrowAt(8, 0);
        steps.pickTime(withHint(edit, "請設定提醒時間"), when);
        steps.pickPlaces(withHint(edit, "上車"), CITY_HALL, STATION);
        edit.findViewById(R.id.btn_complete).performClick();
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
    }
}
