/*
 * Lists the user's booking reminders and turns a reminder passed back from the edit screen into a
 * server request and a calendar event. onCreateView finds the views, wires the add button, asks
 * for calendar permission and reads any "bookingRemind" argument into the shared bookingRemind
 * field. onResume then submits that reminder through DoBookingRemind. When no reminder is pending,
 * it refreshes the list through GetBookingRemindList instead. On a successful submit, the handler
 * refreshes the list, stores the returned sn, writes a one-hour calendar event and clears the
 * field, so later resumes only refresh.
 */
package com.obtetec.gettaxi.menu;

import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.CalendarContract;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;

import com.obtetec.gettaxi.BaseFragment;
import com.obtetec.gettaxi.OnTaskCompleted;
import com.obtetec.gettaxi.R;
import com.obtetec.gettaxi.adapter.BookingRemindListAdapter;
import com.obtetec.gettaxi.asynctask.DoBookingRemind;
import com.obtetec.gettaxi.asynctask.GetBookingRemindList;
import com.obtetec.gettaxi.data.Address;
import com.obtetec.gettaxi.data.BookingRemind;
import com.obtetec.gettaxi.view.MtaxiButton;
import com.obtetec.util.ClickableRecyclerView;
import com.obtetec.util.JDialog;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;
import java.util.concurrent.Executors;

public class MenuFragmentBookingRemindList extends BaseFragment {
    public ClickableRecyclerView clickableRecyclerView;
    public MtaxiButton btnAdd;
    public BookingRemindListAdapter bookingRemindListAdapter;
    public BookingRemind bookingRemind;
    public GetBookingRemindList getBookingRemindList;
    public SharedPreferences pickTeamSetting;
    public View root;

    /**
     * A null result means the submit failed; the error dialog is shown only while the fragment is
     * still attached to its activity.
     */
    public final OnTaskCompleted<Integer> doBookingRemindHandler = new OnTaskCompleted<Integer>() {
        @Override
        public void onTaskCompleted(Integer result) {
            JDialog.cancelLoading();

            if (result != null) {
                getBookingRemindList();
                // The sn must be set before insertCalendarEvent, since the event id is built from
                // it.
                if (bookingRemind != null) {
                    bookingRemind.setSn(result);
                    insertCalendarEvent();
                }
                // Cleared so the next onResume refreshes the list instead of submitting the same
                // reminder again.
                bookingRemind = null;
            } else {
                if (isAdded()) {
                    JDialog.showDialog(activity, app.getString(R.string.note), app.getString(R.string.no_resp), -1, app.getString(R.string.understand), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                }
            }
        }
    };
    /**
     * The adapter is cleared on every result, so a null or empty result leaves an empty list.
     */
    public OnTaskCompleted<ArrayList<BookingRemind>> getBookingRemindHandler = new OnTaskCompleted<ArrayList<BookingRemind>>() {
        @Override
        public void onTaskCompleted(ArrayList<BookingRemind> result) {
            if (bookingRemindListAdapter != null) {
                bookingRemindListAdapter.clear();
                if (result != null && result.size() > 0) {
                    bookingRemindListAdapter.addAll(result);
                }
            }
        }
    };

    @Override
    public void onResume() {
        super.onResume();

        // Before it is sent, a pending reminder has any past notify time moved up to now, and its
        // name set to the reminder tab title.
        if (bookingRemind != null) {
            checkNotifyDate();

            bookingRemind.setName(app.getString(R.string.menu_history_tab_booking_remind));
            DoBookingRemind doBookingRemind = new DoBookingRemind(app, doBookingRemindHandler);
            // Each submit runs on its own new single-thread executor.
            doBookingRemind.executeOnExecutor(Executors.newSingleThreadExecutor(), doBookingRemind.new Request(bookingRemind));
        } else {
            getBookingRemindList();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
         root = inflater.inflate(R.layout.fragment_menu_booking_remind_list, container, false);
        findView();
        setListener();
        init();

        return root;
    }

    private void findView() {
        clickableRecyclerView = (ClickableRecyclerView) root.findViewById(R.id.recyclerView);
        btnAdd = (MtaxiButton) root.findViewById(R.id.btn_add);
    }

    private void setListener() {


        // The edit fragment receives a new, empty BookingRemind under the "bookingRemind" key.
        btnAdd.setOnClickListener(view -> {
            Fragment fragment = new MenuFragmentBookingRemindEdit();
            Bundle bundle = new Bundle();
            bundle.putSerializable("bookingRemind", new BookingRemind());
            fragment.setArguments(bundle);
            startFragment(fragment, "menuFragmentBookingRemindEdit");
        });
    }

    private void init() {
        pickTeamSetting = activity.getSharedPreferences("PickTeam", Context.MODE_PRIVATE);
        // The permission flow runs only when calendar writing is not yet allowed and the user has
        // not chosen to skip. The preference defaults to true, so the first visit without
        // permission always enters it.
        if(!activity.checkWriteCalendarPermission() && pickTeamSetting.getBoolean("isRequestCalendarPermission", true)) {
            // On Android 13 and above, a dialog offers two choices. Skipping stores false so the
            // prompt never returns; the other choice opens this app's settings page, and a failure
            // to open it is ignored.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {// Android 13 and above
                JDialog.showDialog(activity, app.getString(R.string.note), app.getString(R.string.menu_history_booking_remind_calendar_alert_msg), -1, app.getString(R.string.skip), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        pickTeamSetting.edit().putBoolean("isRequestCalendarPermission", false).commit();
                        dialog.dismiss();
                    }
                }, app.getString(R.string.to_setting), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            Intent intent = new Intent();
                            intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                            Uri packageName = Uri.fromParts("package", activity.getPackageName(), null);
                            intent.setData(packageName);
                            startActivity(intent);
                        } catch (Exception e) {
                        }
                    }
                });
            }else{
                // Below Android 13, the write permission is requested directly with no skip
                // option, so it is asked on every visit while still missing.
                activity.requestWriteCalendarPermission();
            }
        }
        // Below Android 13, read permission is also requested while write is missing;
        // insertCalendarEvent needs both.
        if(!activity.checkWriteCalendarPermission() && android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.TIRAMISU) {
            activity.requestReadCalendarPermission();
        }
        Bundle bundle = getArguments();
        if (bundle != null && bundle.containsKey("bookingRemind")) {
            bookingRemind = (BookingRemind) bundle.getSerializable("bookingRemind");
            // Removing the key keeps a later init on these same arguments, such as when the view
            // is rebuilt, from submitting the reminder again.
            bundle.remove("bookingRemind");
        }
        initBookingListAdapter();
    }

    private void initBookingListAdapter() {
        bookingRemindListAdapter = new BookingRemindListAdapter(app, this, activity);
        clickableRecyclerView.setLayoutManager(new LinearLayoutManager(activity));
        clickableRecyclerView.setAdapter(bookingRemindListAdapter);
    }

    public void getBookingRemindList() {
        if (activity != null) {
            // A fetch that is still running is cancelled before a new one starts on a fresh
            // single-thread executor, with the app type string as the request.
            if (getBookingRemindList != null && getBookingRemindList.getStatus() == AsyncTask.Status.RUNNING) {
                getBookingRemindList.cancel(true);
            }
            getBookingRemindList = new GetBookingRemindList(app, getBookingRemindHandler);
            getBookingRemindList.executeOnExecutor(Executors.newSingleThreadExecutor(), getBookingRemindList.new Request(app.getString(R.string.appTypeNew)));
        }
    }

    /**
     * Compares the notify time with now in whole minutes; a negative difference replaces it with
     * the current time. Example: notify 18:00 and now 18:05 gives -5, so it becomes 18:05. The
     * division truncates toward zero, so a time less than a minute past gives 0 and is kept. A
     * notify time not in yyyy/MM/dd HH:mm format throws RuntimeException.
     */
    public final void checkNotifyDate() {
        DateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm");
        try {
            Date d1 = dateFormat.parse(bookingRemind.getNotifyTime());
            Date d2 = Calendar.getInstance().getTime();
            int diffMinutes = (int) ((d1.getTime() - d2.getTime()) / 60 / 1000);
            if (diffMinutes < 0) {
                bookingRemind.setNotifyTime(dateFormat.format(d2));
            }
        } catch (ParseException e) {
            throw new RuntimeException(e);
        }
    }

    private void insertCalendarEvent() {
        // The event is written only when both read and write calendar permissions are granted;
        // otherwise the reminder is kept without one.
        if (activity.checkReadCalendarPermission() && activity.checkWriteCalendarPermission()) {
            activity.getContentResolver().insert(CalendarContract.Events.CONTENT_URI, getCalendarEventValue());
        }
    }

    /**
     * Builds the event from the reminder's notify time, lasting 60 minutes (for example 18:30 to
     * 19:30), in the device's default time zone.
     */
    private ContentValues getCalendarEventValue() {
        Calendar beginTime = Calendar.getInstance();
        Calendar endTime = Calendar.getInstance();
        DateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm");
        try {
            beginTime.setTime(dateFormat.parse(bookingRemind.getNotifyTime()));
            endTime.setTime(dateFormat.parse(bookingRemind.getNotifyTime()));
            endTime.add(Calendar.MINUTE, 60);
        } catch (ParseException e) {
            throw new RuntimeException(e);
        }
        // Each midway location adds a label and its display text.
        StringBuilder midwayString = new StringBuilder();
        if (bookingRemind.getMidwayAddress() != null && bookingRemind.getMidwayAddress().size() > 0) {
            for (Address address : bookingRemind.getMidwayLocation()) {
                midwayString.append(app.getString(R.string.booking_title_midway)).append("：").append(address.getDisplay());
            }
        }
        // The title holds the reminder tab title and name, then the call-car time, origin, any
        // midway text and destination, each on its own line. A line break follows the midway part
        // only when there is one.
        StringBuilder title = new StringBuilder();
        title.append(app.getString(R.string.menu_history_tab_booking_remind))
                .append("，")
                .append(bookingRemind.getName())
                .append('\n')
                .append(app.getString(R.string.menu_history_tab_booking_remind_call_car)).append("：").append(bookingRemind.getNotifyTime())
                .append('\n')
                .append(app.getString(R.string.booking_title_origin)).append("：").append(bookingRemind.getOnLocation().getDisplay())
                .append('\n')
                .append(midwayString)
                .append(midwayString.length() > 0 ? Character.valueOf('\n') : "")
                .append(app.getString(R.string.booking_title_destination)).append("：").append(bookingRemind.getOffLocation().getDisplay());

        ContentValues values = new ContentValues();
        values.put(CalendarContract.Events.DTSTART, beginTime.getTimeInMillis());
        values.put(CalendarContract.Events.DTEND, endTime.getTimeInMillis());
        values.put(CalendarContract.Events.TITLE, title.toString());
        // The calendar id comes from getCalendar, which gives 0 when no visible primary calendar
        // is found.
        values.put(CalendarContract.Events.CALENDAR_ID, getCalendar());
        // The event id is the reminder sn added to itself; sn 7 gives 14.
        values.put(CalendarContract.Events._ID, bookingRemind.getSn() + bookingRemind.getSn());
        values.put(CalendarContract.Events.EVENT_TIMEZONE, TimeZone.getDefault().getID());
        values.put(CalendarContract.Events.AVAILABILITY, CalendarContract.Events.AVAILABILITY_BUSY);
        return values;
    }

    /**
     * Returns the _ID of the first calendar that is both visible and primary. It returns 0 when
     * the query gives no cursor or no rows. Any cursor is closed before returning, and the long id
     * is narrowed to int.
     */
    public int getCalendar() {
        long id = 0;
        Cursor cr = activity.getContentResolver().query(CalendarContract.Calendars.CONTENT_URI,
                null, CalendarContract.Calendars.VISIBLE + " = 1 AND " +
                        CalendarContract.Calendars.IS_PRIMARY + " = 1",
                null,
                null);
        if (cr != null && cr.moveToFirst()) {
            id = cr.getLong(cr.getColumnIndex(CalendarContract.Calendars._ID));
        }
        if (cr != null) {
            cr.close();
        }
        return (int) id;
    }
}
