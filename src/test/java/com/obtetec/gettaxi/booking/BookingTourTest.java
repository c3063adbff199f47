/*
 * Reserves a tour as the member and checks where the tour catalogue's buttons lead. The first test
 * goes from the catalogue tab to a tour's detail, then its reservation form, a pickup region from
 * a popup, a pickup place, and a rider entered on a separate contact screen. It then checks the
 * order on the server and the bookings list. A fresh AppHost and BookingSteps are set up per test.
 * The class keeps its own pickTime because the reservation's date dialog has separate time and
 * confirm buttons and a time picker tagged "time_picker".
 */
package com.obtetec.gettaxi.booking;

import static com.obtetec.gettaxi.booking.BookingSteps.CITY_HALL;
import static com.obtetec.gettaxi.booking.BookingSteps.withHint;
import static com.obtetec.gettaxi.booking.BookingTest.day;
import static com.obtetec.gettaxi.booking.BookingTest.tomorrowAt;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;

import androidx.viewpager.widget.ViewPager;

import com.obtetec.gettaxi.AppHost;
import com.obtetec.gettaxi.AppRunner;
import com.obtetec.gettaxi.R;
import com.wdullaer.materialdatetimepicker.time.TimePickerDialog;

import java.util.Calendar;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowDialog;

/**
 * Booking a tour: the tour catalogue tab of the booking screen, a tour's detail page, its
 * reservation form and the order it makes.
 */
@RunWith(AppRunner.class)
public class BookingTourTest {
    private AppHost host;
    private BookingSteps steps;

    @Before
    public void setUp() throws Exception {
        host = new AppHost();
        steps = new BookingSteps(host);
    }

    @After
    public void tearDown() {
        host.stop();
    }

    @Test
    public void memberReservesATourAndFindsItInTheList() throws Exception {
        steps.openLink("booklong", null, BookingMainActivity.class);
        steps.tap("旅遊行程");
        steps.tap("九份金瓜石一日遊");
        // The detail page shows the tour's name, region, duration, price, the next button and its
        // introduction, in that order.
        assertTrue(host.texts(), host.texts().contains("九份金瓜石一日遊 | 北部 | 8小時 | 5200 | 下一步 | 行程介紹 | 老街、黃金博物館與陰陽海，含司機導覽。"));

        steps.tap("下一步");
        View reserve = steps.fragment(BookingTourReserve.class).getView();
        Calendar when = tomorrowAt(9, 0);
        pickTime(reserve, when);
        // The pickup region list opens in a popup window rather than a dialog, so tapIn searches
        // the popup's content view, which steps.tap would not look in.
        AppHost.tap(withHint(reserve, "請選擇上車地點"));
        host.run(500);
        steps.tapIn(shadowOf(host.app).getLatestPopupWindow().getContentView(), "台北市區");
        steps.pickPlaces(withHint(reserve, "上車"), CITY_HALL);
        // the tour is for another rider, the order's contact
        Activity booking = host.activity;
        AppHost.tap(reserve.findViewById(R.id.view_contact));
        Intent ask = host.nextScreen();
        // The contact screen is started by hand from the intent the booking screen sent.
        BookingContactActivity contact = host.start(BookingContactActivity.class, ask);
        ((EditText) contact.findViewById(R.id.edit_name)).setText("陳美麗");
        // a phone number of the wrong form is refused, the name notwithstanding
        ((EditText) contact.findViewById(R.id.edit_phone)).setText("12345");
        AppHost.tap(contact.findViewById(R.id.btn_confirm));
        // A malformed phone shows the error and keeps the contact screen open even though a name
        // is filled in.
        assertTrue(host.texts(), host.texts().contains("手機號碼格式錯誤，請重新輸入。") && !contact.isFinishing());
        host.click("確定");
        ((EditText) contact.findViewById(R.id.edit_phone)).setText("0987654321");
        AppHost.tap(contact.findViewById(R.id.btn_confirm));
        // Robolectric does not hand the result back by itself, so the contact screen's result code
        // and intent are passed to the booking screen as its answer to that intent.
        shadowOf(booking).receiveResult(ask, shadowOf(contact).getResultCode(), shadowOf(contact).getResultIntent());
        host.activity = booking;
        host.run(300);
        assertTrue(host.texts(), host.texts().contains("陳美麗 0987654321"));
        // The reserve button's label carries the tour's price.
        steps.tap("預約 $5200");
        assertTrue(host.texts(), host.texts().contains("[dialog] 預約成功，訂單編號 5001"));
        assertEquals(BookingSteps.PHONE, host.server.state.bookings.get(5001).phone);
        JSONObject order = host.server.state.bookings.get(5001).order;
        assertEquals("0987654321", order.getString("Phone"));
        assertEquals("11", order.getString("TourSn"));
        assertEquals(day(when) + " 09:00", order.getString("DateTime").trim());
        assertEquals(1, order.getJSONObject("OnTaxi").getInt("Sn"));
        assertEquals(5200, order.getInt("Cash"));

        steps.tap("查看訂單");
        assertTrue(host.texts(), host.texts().contains("訂單編號 5001 | " + day(when) + " 09:00 | 旅遊行程 | 預約成功，派車中"));
    }

    /** From the home's 旅遊行程: the catalogue's 自訂行程 opens the custom tour form (包車), and 查看預約 the bookings. */
    @Test
    public void theCatalogueOpensTheCustomTourFormAndTheBookings() throws Exception {
        // The home screen's form entry with url TourList opens the booking screen on the tour
        // catalogue.
        steps.openFormFromHome("旅遊行程", "TourList");
        ViewPager pages = host.activity.findViewById(R.id.viewPager);
        // The catalogue is page 4 of the pager, and 自訂行程 switches to page 3 and sets isTourCustom.
        assertEquals(4, pages.getCurrentItem());
        host.click("自訂行程");
        host.run(500);
        assertEquals(3, pages.getCurrentItem());
        assertTrue(((BookingMainActivity) host.activity).isTourCustom);
        // the rebuilt form shows what it wrote: the pickup where the member stands, the first car type
        String form = AppHost.texts(steps.form("Tour"));
        // openFormFromHome stands the member at the station's coordinates, so the rebuilt form's
        // pickup is the station's address.
        assertTrue(form, form.startsWith("台北市中正區北平西路3號 | 給司機的留言（選填） | 小客車 | "));
        steps.tap("旅遊行程");
        host.click("查看預約");
        host.run(1000);
        // fragment throws an AssertionError when there is no BookingStateList, so this call is the
        // check that the bookings list opened.
        steps.fragment(BookingStateList.class);
    }

    /** The reservation's own date dialog: the day on its date picker, the time through its time picker's listener. */
    private void pickTime(View reserve, Calendar when) throws Exception {
        AppHost.tap(reserve.findViewById(R.id.view_date));
        host.run(300);
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((DatePicker) dialog.findViewById(R.id.date_picker))
                .updateDate(when.get(Calendar.YEAR), when.get(Calendar.MONTH), when.get(Calendar.DAY_OF_MONTH));
        // The time button on the date dialog opens the time picker while the date dialog stays
        // open.
        AppHost.tap(dialog.findViewById(R.id.btn_time));
        host.run(300);
        TimePickerDialog picker = (TimePickerDialog) steps.fragmentByTag("time_picker");
        // The listener is called directly because the picker's dial cannot be tapped here; the
        // seconds argument is 0.
        picker.getOnTimeSetListener().onTimeSet(picker, when.get(Calendar.HOUR_OF_DAY), when.get(Calendar.MINUTE), 0);
        picker.dismiss();
        host.run(200);
        // Confirming closes the date dialog and applies the chosen day and time to the
        // reservation.
        AppHost.tap(dialog.findViewById(R.id.btn_confirm));
        host.run(300);
    }
}
