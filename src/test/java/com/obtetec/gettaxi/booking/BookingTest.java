package com.obtetec.gettaxi.booking;

import static com.obtetec.gettaxi.booking.BookingSteps.CITY_HALL;
import static com.obtetec.gettaxi.booking.BookingSteps.PHONE;
import static com.obtetec.gettaxi.booking.BookingSteps.STATION;
import static com.obtetec.gettaxi.booking.BookingSteps.withHint;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import com.obtetec.gettaxi.AppHost;
import com.obtetec.gettaxi.AppRunner;
import com.obtetec.gettaxi.R;
import com.obtetec.gettaxi.data.Address;
import com.obtetec.gettaxi.server.State.Booking;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowDialog;

/**
 * Booking a ride in advance and managing the bookings: the form reached from the
 * home's row of forms or a link, its estimate and order, the booking list, an order's detail and its
 * cancelling.
 */
@RunWith(AppRunner.class)
public class BookingTest {
    private AppHost host;
    private BookingSteps steps;

    /**
     * BookingSteps is built on the new host, so every link or home screen in the test logs in as
     * that member.
     */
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
    public void memberBooksARideForTomorrowAndFindsItInTheList() throws Exception {
        // Reaches the General form through the home screen's row of forms, with the login config
        // offering it under this name.
        steps.openFormFromHome("預約叫車", "General");
        View form = steps.form("General");
        Calendar when = tomorrowAt(10, 30);
        // pickTime chooses the day in the date dialog and sets the time through the time picker's
        // listener, since its dial cannot be tapped here.
        steps.pickTime(form.findViewById(R.id.edit_date), when);
        // The picker hands back two points: the first becomes the pickup and the last the
        // destination, which the estimate shows in that order.
        steps.pickPlaces(withHint(form, "下車"), CITY_HALL, STATION);
        // a ride has no sender or receiver
        String shown = AppHost.texts(form);
        assertFalse(shown, shown.contains("寄件人資料") || shown.contains("收件人資料"));
        // Completing the form asks the server for an estimate, and the 1500 ms run lets that reply
        // arrive and the estimate screen open.
        AppHost.tap(form.findViewById(R.id.btn_complete));
        host.run(1500);
        String estimate = host.texts();
        // The estimate is captured before confirming because the screen changes once the booking
        // is made.
        assertTrue(estimate, estimate.contains("預約時間 | " + day(when) + " 10:30 | 上車地點 | 台北市信義區市府路1號 | 下車地點 | 台北市中正區北平西路3號"));

        steps.tap("確認預約");
        assertTrue(host.texts(), host.texts().contains("預約成功，訂單編號 5001"));
        Booking booking = host.server.state.bookings.get(5001);
        assertEquals(PHONE, booking.phone);
        // The sent DateTime is trimmed, so only the date and the minute the test picked are
        // compared.
        assertEquals(day(when) + " 10:30", booking.order.getString("DateTime").trim());
        // The fare on the estimate must equal the Cash the app sent with the order.
        assertTrue(estimate, estimate.contains("預估車資 | NT$ " + booking.order.getInt("Cash")));

        steps.tap("查看訂單");
        String list = host.texts();
        assertTrue(list, list.contains("訂單編號 5001 | " + day(when) + " 10:30 | 預約叫車 | 預約成功，派車中"));

        // a link with the estimate's fare id shows that estimate; one the backend never issued, its message
        String fareId = host.server.state.estimates.keySet().iterator().next();
        // A bookingestimate link goes through the same login path again and opens the estimate
        // stored under that fare id.
        steps.openLink("bookingestimate", "{\"FareId\":\"" + fareId + "\"}", BookingMainActivity.class);
        assertTrue(host.texts(), host.texts().contains("預約時間 | " + day(when) + " 10:30 | 上車地點 | 台北市信義區市府路1號"));
        assertTrue(host.texts(), host.texts().contains("預估車資 | NT$ " + booking.order.getInt("Cash")));
        // This fare id was never issued, so the screen shows the backend's message in a dialog.
        steps.openLink("bookingestimate", "{\"FareId\":\"BF0\"}", BookingMainActivity.class);
        assertTrue(host.texts(), host.texts().contains("[dialog] 查無此報價，請重新估價"));
    }

    @Test
    public void memberBooksAnAirportPickUpFromTheSecondTerminal() throws Exception {
        // The link opens the airport pick-up form directly, without the home screen.
        steps.openLink("bookingairportpickup", null, BookingMainActivity.class);
        View form = steps.form("AirportPickUp");
        Calendar when = tomorrowAt(18, 0);
        steps.pickTime(form.findViewById(R.id.edit_date), when);
        // the pick-up point is one of the setting's airports, chosen from a list
        AppHost.tap(withHint(form, "上車"));
        host.run(300);
        // The airport list is shown on the screen rather than in a dialog, so steps.tap finds the
        // terminal's row there.
        steps.tap("桃園國際機場第二航廈");
        // the place picker keeps the locked airport and adds the destination
        AppHost.tap(withHint(form, "下車"));
        host.run(200);
        // The picker intent is edited rather than replaced: only its last point is swapped, so the
        // airport stays first as the locked origin.
        Intent picker = host.nextScreen();
        ArrayList<Address> points = (ArrayList<Address>) picker.getSerializableExtra("point");
        assertTrue(picker.getBooleanExtra("isOriginLock", false));
        points.set(points.size() - 1, STATION);
        shadowOf(host.activity).receiveResult(picker, Activity.RESULT_OK, new Intent().putExtra("point", points));
        host.run(300);
        AppHost.tap(form.findViewById(R.id.btn_complete));
        host.run(1500);
        assertTrue(host.texts(), host.texts().contains("預約時間 | " + day(when) + " 18:00 | 上車地點 | 桃園國際機場第二航廈 | 下車地點 | 台北市中正區北平西路3號"));

        steps.tap("確認預約");
        Booking booking = host.server.state.bookings.get(5001);
        assertEquals("AirportPickUp", booking.order.getString("Type"));
        // The pickup's latitude comes from the airport entry that was chosen, not from any Address
        // the test passed.
        assertEquals(25.0770, booking.order.getJSONObject("OnTaxi").getDouble("Lat"), 1e-6);
        steps.tap("查看訂單");
        assertTrue(host.texts(), host.texts().contains("訂單編號 5001 | " + day(when) + " 18:00 | 機場接機 | 預約成功，派車中"));
    }

    @Test
    public void memberSendsADeliveryNowToANamedReceiver() throws Exception {
        steps.openLink("bookingdelivery", null, BookingMainActivity.class);
        View form = steps.form("Delivery");
        // the time field offers "leave now" or a chosen time
        AppHost.tap(form.findViewById(R.id.edit_date));
        host.run(300);
        // Choosing leave-now sets the time without any picker.
        steps.tap("立即出發");
        steps.pickPlaces(withHint(form, "下車"), CITY_HALL, STATION);
        // tapIn searches the form, because the receiver row belongs to the form; tapping it opens
        // the receiver dialog.
        steps.tapIn(form, "收件人資料");
        View receiver = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        ((EditText) withHint(receiver, "姓名")).setText("陳小姐");
        ((EditText) withHint(receiver, "電話")).setText("0922333444");
        steps.tap("完成");
        // The form shows the receiver's name and phone, joined by a full-width bar.
        assertTrue(host.texts(), host.texts().contains("陳小姐︱0922333444"));
        AppHost.tap(form.findViewById(R.id.btn_complete));
        host.run(1500);
        steps.tap("確認預約");

        Booking booking = host.server.state.bookings.get(5001);
        assertEquals("Delivery", booking.order.getString("Type"));
        // The leave-now choice is sent as InTime.
        assertEquals("立即出發", booking.order.getString("InTime"));
        assertEquals("陳小姐", booking.order.getJSONObject("OffTaxi").getString("Contact"));
        assertEquals("0922333444", booking.order.getJSONObject("OffTaxi").getString("Phone"));
        // The delivery order carries a Baggage of 1 even though the test never set one.
        assertEquals(1, booking.order.getInt("Baggage"));
        steps.tap("查看訂單");
        // The row's time is read from the order, because leave-now means the test did not choose
        // it.
        assertTrue(host.texts(), host.texts().contains("訂單編號 5001 | " + booking.order.getString("DateTime").trim() + " | 快送 | 預約成功，派車中"));
    }

    @Test
    public void memberOpensABookingAndCancelsIt() throws Exception {
        Calendar when = tomorrowAt(9, 0);
        // The booking is put straight on the server, so the list shows it without the form being
        // used.
        steps.seedBooking(when);
        steps.openLink("bookingstatelist", null, BookingMainActivity.class);

        // Tapping the row opens that order's detail.
        steps.tap("訂單編號 5001");
        String detail = host.texts();
        assertTrue(detail, detail.contains("訂單編號 | 5001 | 狀態 | 預約成功，派車中 | 預約時間 | " + day(when) + " 09:00"
                + " | 上車地點 | 台北市信義區市府路1號 | 下車地點 | 台北市中正區北平西路3號"));
        // 返回 in the detail's title bar goes back to the list
        steps.tap("返回");
        assertFalse(host.texts(), host.texts().contains("狀態 | 預約成功"));
        steps.tap("訂單編號 5001");

        // Cancelling shows two dialogs in turn, a confirmation and then a result, and each 確定
        // closes one of them.
        steps.tap("取消預約");
        assertTrue(host.texts(), host.texts().contains("確定要取消這筆預約嗎？"));
        steps.tap("確定");
        assertTrue(host.texts(), host.texts().contains("訂單已取消"));
        steps.tap("確定");
        assertTrue(host.server.state.bookings.get(5001).cancelled);
        // Once cancelled, the order drops out of the current bookings list.
        assertFalse(host.texts(), host.texts().contains("訂單編號 5001"));

        steps.tap("歷史紀錄");
        host.runUntil("訂單編號 5001", 10000); // the history loads from the server
        assertTrue(host.texts(), host.texts().contains("訂單編號 5001 | " + day(when) + " 09:00 | 預約叫車 | 已取消"));
    }

    @Test
    public void aBookingWithoutDestinationOrTooSoonIsRefused() throws Exception {
        // The booklong link opens the booking screen on its General form.
        steps.openLink("booklong", null, BookingMainActivity.class);
        View form = steps.form("General");
        steps.pickTime(form.findViewById(R.id.edit_date), tomorrowAt(10, 30));
        // No destination has been picked, so completing the form shows the address error dialog.
        AppHost.tap(form.findViewById(R.id.btn_complete));
        host.run(500);
        assertTrue(host.texts(), host.texts().contains("[dialog] " + host.app.getString(R.string.booking_note_error_address)));
        steps.tap("確定");

        // the picker allows 10 minutes from now, the backend takes bookings 30 minutes ahead
        Calendar soon = Calendar.getInstance();
        soon.add(Calendar.MINUTE, 15);
        // Fifteen minutes ahead lies between the two limits, so the form accepts it and the
        // refusal comes from the server's reply.
        steps.pickTime(form.findViewById(R.id.edit_date), soon);
        steps.pickPlaces(withHint(form, "下車"), CITY_HALL, STATION);
        AppHost.tap(form.findViewById(R.id.btn_complete));
        host.run(1500);
        assertTrue(host.texts(), host.texts().contains("[dialog] 預約時間須在30分鐘之後，請重新選擇"));
        // The refused booking leaves nothing stored on the server.
        assertTrue(host.server.state.bookings.isEmpty());
    }

    /**
     * Adds one day to the current moment and then sets the hour and minute, while seconds and
     * milliseconds keep their current values. Calendar carries the day over month and year ends,
     * so a call on the last day of a month gives the first day of the next.
     */
    static Calendar tomorrowAt(int hour, int minute) {
        Calendar when = Calendar.getInstance();
        when.add(Calendar.DAY_OF_MONTH, 1);
        when.set(Calendar.HOUR_OF_DAY, hour);
        when.set(Calendar.MINUTE, minute);
        return when;
    }

    /**
     * Formats the pattern yyyy/MM/dd in the Taiwan locale, which is the date part that the lists
     * and orders show before the HH:mm time.
     */
    static String day(Calendar when) {
        return new SimpleDateFormat("yyyy/MM/dd", Locale.TAIWAN).format(when.getTime());
    }
}
