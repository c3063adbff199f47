/*
 * Lets the user create, edit or delete a booking reminder with a topic, a notify time and a route
 * of origin, up to midWaysCount midway stops and a destination. onCreateView binds the views,
 * wires the listeners, then init asks for calendar and notification access and loads the reminder
 * from the arguments. The shared point list holds the route: PlaceActivity edits it,
 * onActivityResult takes it back, and setPoint redraws it and writes it into bookingRemind. On
 * Complete the reminder is validated and then updated (sn > 0) or created. Each server result
 * handler mirrors the reminder into the device calendar under event id sn + sn, then finishes.
 */
package com.obtetec.gettaxi.menu;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.CalendarContract;
import android.provider.Settings;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.app.NotificationManagerCompat;

import com.obtetec.gettaxi.BaseFragment;
import com.obtetec.gettaxi.OnTaskCompleted;
import com.obtetec.gettaxi.R;
import com.obtetec.gettaxi.asynctask.BookingRemindDelete;
import com.obtetec.gettaxi.asynctask.BookingRemindPut;
import com.obtetec.gettaxi.asynctask.DoBookingRemind;
import com.obtetec.gettaxi.callcar.PlaceActivity;
import com.obtetec.gettaxi.data.Address;
import com.obtetec.gettaxi.data.BookingRemind;
import com.obtetec.gettaxi.view.MtaxiButton;
import com.obtetec.util.JDialog;
import com.wdullaer.materialdatetimepicker.time.TimePickerDialog;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.TimeZone;
import java.util.concurrent.Executors;

public class MenuFragmentBookingRemindEdit extends BaseFragment {
    public MtaxiButton btnBack, btnComplete, btnAddPoint, btnDialogOk, btnDelete;
    public EditText editOrigin, editDestination, editTopic, editNotifyDate;
    public TextView dialogTitle;
    public LinearLayout dialogLayout;
    public LinearLayout layoutPoint;
    /**
     * Ordered route: index 0 is the origin and the last index is the destination, with midway
     * stops in between. A null entry is an empty slot still waiting for a choice from
     * PlaceActivity.
     */
    public ArrayList<Address> point = new ArrayList<>();
    public Callback callback;
    public View root;
    public BookingRemind bookingRemind;
    public Calendar calendar;
    public AlertDialog alertDialog;
    /**
     * The date last chosen in the date picker, with a zero-based month as in Calendar, and the
     * hour and minute from the time picker. Int fields start at 0 even without the initializer.
     */
    public int year, month, day, timeHour, timeMinute = 0;
    /**
     * Limit on midway stops. setPoint hides the add button once point.size() - 2 reaches it, for
     * example at a size of 4.
     */
    public int midWaysCount = 2;
    /**
     * "PickTeam" preferences. They hold the flag that decides whether the calendar permission
     * prompt is still shown.
     */
    public SharedPreferences pickTeamSetting;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 0x07 is the request code sent by toEditAddress. The whole list is replaced by the one
        // PlaceActivity returns. A one-entry result gets a null appended so that the origin and
        // destination slots differ, so [A] becomes [A, null].
        if (requestCode == 0x07 && data != null) {
            point = (ArrayList<Address>) data.getSerializableExtra("point");
            if (point.size() < 2) {
                point.add(null);
            }
            setPoint();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        root = inflater.inflate(R.layout.fragment_menu_booking_remind_edit, container, false);
        // findView must run first because setListener, init and setDetail all use the bound views.
        findView();
        setListener();
        init();
        return root;
    }

    private void findView() {
        btnBack = root.findViewById(R.id.btn_back);
        btnComplete = root.findViewById(R.id.btn_complete);
        editOrigin = root.findViewById(R.id.edit_origin);
        btnAddPoint = root.findViewById(R.id.btn_add_point);
        layoutPoint = root.findViewById(R.id.point_layout);
        editDestination = root.findViewById(R.id.edit_destination);
        btnDelete = root.findViewById(R.id.btn_delete);
        editTopic = root.findViewById(R.id.edit_topic);
        editNotifyDate = root.findViewById(R.id.edit_remind);
    }

    private void setListener() {
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        btnComplete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Checks run in order: topic, notify text, a notify time in the future, then the
                // addresses. The first failure shows its message and stops the save.
                if (editTopic.getText().length() == 0) {
                    showInvalidDialog(app.getString(R.string.menu_history_booking_remind_topic_hint));
                } else if (editNotifyDate.getText().length() == 0) {
                    showInvalidDialog(app.getString(R.string.menu_history_booking_remind_remind_hint));
                } else if (!checkNotifyTimeValid()) {
                    showInvalidDialog(app.getString(R.string.menu_history_booking_remind_notify_date_invalid));
                } else {
                    // Both address fields need text, and the first and last route entries must be
                    // non-null and carry a location.
                    if (editOrigin.getText().length() == 0 || editDestination.getText().length() == 0 || point.get(0) == null || point.get(point.size() - 1) == null ||
                            (point.get(0) != null && point.get(0).getLocation() == null) || (point.get(point.size() - 1) != null && point.get(point.size() - 1).getLocation() == null)) {
                        showInvalidDialog(app.getString(R.string.booking_note_error_address));
                    } else {
                        // Only the name is copied here. The notify time and the locations were
                        // already written into bookingRemind by the time picker and setPoint.
                        bookingRemind.setName(editTopic.getText().toString());
                        JDialog.showLoading(activity);
                        // A positive sn marks a reminder the server already knows, so it is
                        // updated. Otherwise a new one is created. Each task runs on its own new
                        // single-thread executor and reports to the matching handler.
                        if (bookingRemind.getSn() > 0) {
                            BookingRemindPut put = new BookingRemindPut(app, bookingRemindPutHandler);
                            put.executeOnExecutor(Executors.newSingleThreadExecutor(), put.new Request(bookingRemind));
                        } else {
                            DoBookingRemind remind = new DoBookingRemind(app, doBookingRemindHandler);
                            remind.executeOnExecutor(Executors.newSingleThreadExecutor(), remind.new Request(bookingRemind));
                        }
                    }
                }

            }
        });
        btnDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A confirmation dialog: "back" only dismisses, and "ok" sends a delete for this
                // sn, whose result arrives in bookingRemindDeleteHandler.
                JDialog.showDialog(activity, app.getString(R.string.note), app.getString(R.string.menu_history_tab_booking_remind_delete_msg), -1,
                        new Object[]{app.getString(R.string.back), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        }, app.getString(R.string.ok), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                BookingRemindDelete delete = new BookingRemindDelete(bookingRemindDeleteHandler);
                                delete.executeOnExecutor(Executors.newSingleThreadExecutor(), delete.new Request(bookingRemind.getSn()));
                            }
                        }}
                );
            }
        });
        editOrigin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The origin is always slot 0.
                setAddress(0);
            }
        });
        btnAddPoint.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An empty slot is inserted just before the destination and PlaceActivity opens on
                // it. For example, [A, B] becomes [A, null, B] with target 1, which is size - 2.
                if (point.size() >= 2) {
                    point.add(point.size() - 1, null);
                    setAddress(point.size() - 2);
                }
            }
        });
        editDestination.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The destination is always the last slot, wherever midway stops were inserted.
                setAddress(point.size() - 1);
            }
        });
        editNotifyDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // "Remind" runs the date-then-time flow whose result fills editNotifyDate.
                setSelectDialog("Remind");
            }
        });
    }

    private void init() {
        pickTeamSetting = activity.getSharedPreferences("PickTeam", activity.MODE_PRIVATE);
        //請求行事曆權限
        if (!activity.checkWriteCalendarPermission() && pickTeamSetting.getBoolean("isRequestCalendarPermission", true)) {
            if (Build.VERSION.SDK_INT >= 33) {
                JDialog.showDialog(activity, app.getString(R.string.note), app.getString(R.string.menu_history_booking_remind_calendar_alert_msg), -1
                        , new Object[]{app.getString(R.string.skip), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // commit() writes the preference synchronously.
                                pickTeamSetting.edit().putBoolean("isRequestCalendarPermission", false).commit();
                                dialog.dismiss();
                            }
                        }
                                , app.getString(R.string.to_setting), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        try {
                                            Intent intent = new Intent();
                                            intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                            Uri uri = Uri.fromParts("package", activity.getPackageName(), null);
                                            intent.setData(uri);
                                            startActivity(intent);
                                        } catch (Exception e) {

                                        }
                                    }
                                }});
            } else {
                activity.requestWriteCalendarPermission();
            }
        }
        // On versions below API 33, read access is also requested whenever write access is
        // missing.
        if (!activity.checkWriteCalendarPermission() && Build.VERSION.SDK_INT < 33) {
            activity.requestReadCalendarPermission();
        }
        //推播提示
        NotificationManagerCompat notificationManagerCompat = NotificationManagerCompat.from(activity);
        // When notifications are off, a dialog offers this app's notification settings. A failure
        // to open that screen is swallowed.
        if (!notificationManagerCompat.areNotificationsEnabled()) {
            JDialog.showDialog(activity, app.getString(R.string.note), app.getString(R.string.menu_history_booking_remind_alert_msg), -1, new Object[]{app.getString(R.string.skip), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            }, app.getString(R.string.to_setting), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    try {
                        //開啟通知設定
                        Intent intent = new Intent("android.settings.APP_NOTIFICATION_SETTINGS");
                        intent.putExtra("android.provider.extra.APP_PACKAGE", activity.getPackageName());
                        startActivity(intent);
                    } catch (Exception e) {

                    }
                }
            }});
        }

        // The reminder comes in through the "bookingRemind" argument. setDetail fills the fields
        // from it.
        bookingRemind = (BookingRemind) getArguments().getSerializable("bookingRemind");
        setDetail();
    }

    private void setDetail() {
        // Now plus one minute is the starting date for the picker and the earliest allowed time.
        // At 23:59:30 this rolls over to the next day.
        calendar = Calendar.getInstance();
        calendar.add(Calendar.MINUTE, 1);
        if (bookingRemind != null) {
            editTopic.setText(bookingRemind.getName());
            editNotifyDate.setText(bookingRemind.getNotifyTime());
            if (bookingRemind.getOnLocation() != null) {
                editOrigin.setText(bookingRemind.getOnLocation().getDisplay());
                // The route is rebuilt in the order origin, midways, destination, so slot 0 and
                // the last slot line up with the two address fields.
                point.add(new Address(bookingRemind.getOnLocation().getDisplay(), bookingRemind.getOnLocation().getLocation()));
            }
            if (bookingRemind.getMidwayLocation() != null) {
                for (Address data : bookingRemind.getMidwayLocation()) {
                    point.add(data);
                }
            }
            if (bookingRemind.getOffLocation() != null) {
                editDestination.setText(bookingRemind.getOffLocation().getDisplay());
                point.add(new Address(bookingRemind.getOffLocation().getDisplay(), bookingRemind.getOffLocation().getLocation()));
            }
            // setPoint draws the midway rows and writes the route back into bookingRemind.
            setPoint();
        }
        // The picker date is seeded from now plus one minute, not from the stored notify time.
        year = calendar.get(Calendar.YEAR);
        month = calendar.get(Calendar.MONTH);
        day = calendar.get(Calendar.DATE);
    }

    private void setSelectDialog(String selectTag) {
        // A new dialog is built on each call, and it overwrites dialogTitle, btnDialogOk and
        // dialogLayout.
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity, R.style.picker_dialog);
        LayoutInflater inflater = activity.getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.item_booking_dialog, null);
        alertDialogBuilder.setView(dialogView);
        dialogTitle = dialogView.findViewById(R.id.dialog_title);
        btnDialogOk = dialogView.findViewById(R.id.btn_dialog_ok);
        dialogLayout = dialogView.findViewById(R.id.layout_dialog);
        final DatePicker datePicker;
        // "Date" and "Remind" share the date step. Any other tag throws at once.
        switch (selectTag) {
            case "Date":
            case "Remind":
                dialogTitle.setText(app.getString(R.string.booking_dialog_date));
                btnDialogOk.setTag("date");
                btnDialogOk.setText(app.getString(R.string.next));
                datePicker = new DatePicker(new ContextThemeWrapper(activity, R.style.date_picker));
                datePicker.updateDate(year, month, day);
                // Days before today cannot be picked.
                datePicker.setMinDate(System.currentTimeMillis());
                dialogLayout.addView(datePicker);
                // Reset each time the dialog opens, so the minimum-time check below compares
                // against a fresh now plus one minute.
                calendar = Calendar.getInstance();
                calendar.add(Calendar.MINUTE, 1);
                break;
            default:
                throw new IllegalStateException("Unexpected value: " + selectTag);
        }
        btnDialogOk.setOnClickListener(new View.OnClickListener() {
            @SuppressLint("DefaultLocale")
            @Override
            public void onClick(View v) {
                alertDialog.dismiss();
                // The tag read here is the "date" set above. It decides whether the time step is
                // shown.
                String caseTag = btnDialogOk.getTag().toString();
                btnDialogOk.setText(app.getString(R.string.complete));
                year = datePicker.getYear();
                month = datePicker.getMonth();
                day = datePicker.getDayOfMonth();
                StringBuilder builder = new StringBuilder();
                // DatePicker months are zero-based, so 1 is added: month index 2 is written as
                // "03". The text becomes a space, then yyyy/MM/dd, then a space.
                builder.append(" ").append(String.format("%d/%02d/%02d", datePicker.getYear(), datePicker.getMonth() + 1, datePicker.getDayOfMonth())).append(" ");
                TimePickerDialog timePicker = TimePickerDialog.newInstance(new TimePickerDialog.OnTimeSetListener() {
                                                                               @Override
                                                                               public void onTimeSet(TimePickerDialog view, int hour, int minute, int second) {
                                                                                   // onTimeSet appends HH:mm in 24-hour form to the
                                                                                   // captured builder, which completes the date-time
                                                                                   // text that getCalendarEventValue and
                                                                                   // checkNotifyTimeValid parse.
                                                                                   timeHour = hour;
                                                                                   timeMinute = minute;
                                                                                   builder.append(String.format("%02d:%02d", timeHour, timeMinute));
                                                                                   switch (selectTag) {
                                                                                       case "Date":
                                                                                           break;
                                                                                       default:
                                                                                       // default falls through to "Remind", so every tag
                                                                                       // except "Date" writes the notify time into both the
                                                                                       // field and the reminder.
                                                                                       case "Remind":
                                                                                           editNotifyDate.setText(builder.toString());
                                                                                           bookingRemind.setNotifyTime(editNotifyDate.getText().toString());
                                                                                           break;
                                                                                   }
                                                                               }
                                                                           },
                        calendar.get(Calendar.HOUR_OF_DAY),
                        calendar.get(Calendar.MINUTE), true);
                timePicker.setAccentColor(activity.getResources().getColor(R.color.main_style));
                timePicker.setTitle(app.getString(R.string.booking_dialog_time));
                // The chosen date is compared with the now-plus-one-minute calendar. When they
                // match, the earliest time is that minute; otherwise any time from 00:00 is
                // allowed.
                if (year == calendar.get(Calendar.YEAR) && month == calendar.get(Calendar.MONTH)
                        && day == calendar.get(Calendar.DATE)) {
                    timePicker.setMinTime(calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), 0);
                } else {
                    timePicker.setMinTime(0, 0, 0);
                }
                // The date picker is cleared from the layout, then the time picker is shown as a
                // separate fragment.
                if (caseTag.equals("date")) {
                    dialogLayout.removeAllViews();
                    timePicker.show(activity.getSupportFragmentManager(), "");
                }
            }
        });
        alertDialog = alertDialogBuilder.create();
        alertDialog.show();
        // The layout is set after show() so that the dialog spans the full width.
        alertDialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    public final void setAddress(int target) {
        // The keyboard is hidden before leaving for the address screen.
        activity.hideKeyboard();
        toEditAddress(target);
    }

    public void setPoint() {
        if (layoutPoint != null) {
            layoutPoint.removeAllViews();
        }
        // The number of midway slots is point.size() - 2, and null slots count toward it.
        if (point.size() - 2 >= midWaysCount) {
            btnAddPoint.setVisibility(View.GONE);
        } else {
            btnAddPoint.setVisibility(View.VISIBLE);
        }
        ArrayList<Address> midway = new ArrayList<>();
        // The end slots go through updateAddress, or their field is cleared when they are null.
        // Each non-null middle slot becomes a row that reopens PlaceActivity at its own captured
        // index. Null middle slots are neither drawn nor added to midway. With one entry, index 0
        // is both ends and is handled as the origin.
        for (int i = 0; i < point.size(); i++) {
            if (i == 0 || i == point.size() - 1) {
                if (point.get(i) != null) {
                    updateAddress(point.get(i), i);
                } else if (i == 0) {
                    editOrigin.setText("");
                } else if (i == (point.size() - 1)) {
                    editDestination.setText("");
                }
            } else {
                if (point.get(i) != null) {
                    midway.add(point.get(i));
                    LayoutInflater inflater = LayoutInflater.from(activity);
                    View view = inflater.inflate(R.layout.item_booking_point, null);
                    TextView textPoint = view.findViewById(R.id.edit_midway);
                    textPoint.setText(point.get(i).getDisplay());
                    layoutPoint.addView(view);
                    final int index = i;
                    textPoint.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            setAddress(index);
                        }
                    });
                }
            }
        }
        // The ends are written as they are, nulls included. The midway list holds only the
        // non-null stops.
        if (point.size() > 0) {
            bookingRemind.setOnLocation(point.get(0));
            bookingRemind.setOffLocation(point.get(point.size() - 1));
            bookingRemind.setMidwayLocation(midway);
        }
    }

    private void updateAddress(Address model, int target) {
        if (model != null) {
            if (target == 0) {
                editOrigin.setText(model.getDisplay());
            } else if (target == point.size() - 1) {
                editDestination.setText(model.getDisplay());
            }
            // The entry is set back at its own index, so the list keeps its size and order.
            point.set(target, model);
        }
    }

    public final void toEditAddress(int target) {
        Intent intent = new Intent(activity, PlaceActivity.class);
        Bundle bundle = new Bundle();
        // PlaceActivity receives the current route, the midway limit and the slot to edit. Its
        // result comes back on request code 0x07.
        bundle.putSerializable("point", point);
        bundle.putInt("midWaysCount", midWaysCount);
        bundle.putInt("target", target);
        intent.putExtras(bundle);
        startActivityForResult(intent, 0x07);
    }

    private void showInvalidDialog(String msg) {
        JDialog.showDialog(activity, app.getString(R.string.note), msg, -1, app.getString(R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
            }
        });
    }

    public interface Callback {
        void callback();
    }

    public final OnTaskCompleted<Integer> doBookingRemindHandler = new OnTaskCompleted<Integer>() {
        @Override
        public void onTaskCompleted(Integer sn) {
            JDialog.cancelLoading();
            // A non-null sn means the server created the reminder. sn is stored before the
            // calendar insert because the event id is derived from it.
            if (sn != null) {
                bookingRemind.setSn(sn);
                insertCalendarEvent();

                finish();
            } else {
                // The error dialog is shown only while the fragment is still attached to its
                // activity.
                if (isAdded()) {
                    JDialog.showDialog(activity, app.getString(R.string.note), app.getString(R.string.no_resp), -1, app.getString(R.string.understand), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                }
            }
        }
    };

    public final void insertCalendarEvent() {
        try {
            // The insert is guarded by the read permission check. Any provider or parse error is
            // swallowed, so the screen still finishes.
            if (activity.checkReadCalendarPermission()) {
                activity.getContentResolver().insert(CalendarContract.Events.CONTENT_URI, getCalendarEventValue());
            }
        } catch (Exception e) {
        }
    }

    public final OnTaskCompleted<Boolean> bookingRemindPutHandler = new OnTaskCompleted<Boolean>() {
        @Override
        public void onTaskCompleted(Boolean isAccepted) {
            JDialog.cancelLoading();
            // On acceptance, the calendar is updated before the callback runs and the screen
            // closes.
            if (isAccepted) {
                updateCalendarEvent();
                if (callback != null)
                    callback.callback();
                finish();
            } else {
                JDialog.showDialog(activity, app.getString(R.string.note), app.getString(R.string.no_resp), -1, app.getString(R.string.understand), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
            }
        }
    };

    public void updateCalendarEvent() {
        if (activity.checkReadCalendarPermission()) {
            ContentResolver cr = activity.getContentResolver();
            if (checkEventExist()) {
                // The event id is twice the sn: sn 21 gives id 42, which matches the _ID written
                // by getCalendarEventValue. When no such event exists, a new one is inserted
                // instead.
                Uri updateUri = ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, (bookingRemind.getSn() + bookingRemind.getSn()));
                try {
                    cr.update(updateUri, getCalendarEventValue(), null, null);
                } catch (Exception e) {
                }
            } else {
                insertCalendarEvent();
            }
        }
    }

    public final void deleteCalendarEvent() {
        try {
            if (activity.checkReadCalendarPermission()) {
                // Uses the same sn + sn id as the insert. This runs once the server has accepted
                // the delete, and any provider failure is ignored.
                Uri deleteUri = ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, (bookingRemind.getSn() + bookingRemind.getSn()));
                activity.getContentResolver().delete(deleteUri, null, null);
            }
        } catch (Exception e) {

        }
    }

    public final OnTaskCompleted<Boolean> bookingRemindDeleteHandler = new OnTaskCompleted<Boolean>() {
        @Override
        public void onTaskCompleted(Boolean isAccepted) {
            JDialog.cancelLoading();
            if (isAccepted) {
                deleteCalendarEvent();
                if (callback != null)
                    callback.callback();
                finish();
            } else {
                JDialog.showDialog(activity, app.getString(R.string.note), app.getString(R.string.no_resp), -1, app.getString(R.string.understand), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
            }
        }
    };

    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    public final ContentValues getCalendarEventValue() {
        Calendar startTime1 = Calendar.getInstance();
        Calendar endTime1 = Calendar.getInstance();
        SimpleDateFormat format1 = new SimpleDateFormat("yyyy/MM/dd HH:mm");
        try {
            // The notify text is parsed as yyyy/MM/dd HH:mm. Text that does not parse becomes a
            // RuntimeException, which the insert and update paths catch.
            startTime1.setTime(format1.parse(editNotifyDate.getText().toString()));
            endTime1.setTime(format1.parse(editNotifyDate.getText().toString()));
            // The event lasts 60 minutes from the notify time.
            endTime1.add(Calendar.MINUTE, 60);
        } catch (ParseException e) {
            throw new RuntimeException(e);
        }
        StringBuilder midway = new StringBuilder();
        if (bookingRemind.getMidwayAddress() != null && bookingRemind.getMidwayAddress().size() > 0) {
            for (Address mid : bookingRemind.getMidwayLocation()) {
                // Each stop is appended as the midway label, a full-width colon and the stop's
                // display text, with nothing between stops.
                midway.append(app.getString(R.string.booking_title_midway)).append("：").append(mid.getDisplay());
            }
        }
        StringBuilder stringBuilder = new StringBuilder();
        // The title is built from: the reminder label and name; the call time; the origin; the
        // midway line, when present, on its own line; and the destination.
        stringBuilder.append(app.getString(R.string.menu_history_tab_booking_remind)).append("，")
                .append(bookingRemind.getName()).append("\n")
                .append(app.getString(R.string.menu_history_tab_booking_remind_call_car)).append("：").append(bookingRemind.getNotifyTime()).append("\n")
                .append(app.getString(R.string.booking_title_origin)).append("：").append(bookingRemind.getOnLocation().getDisplay()).append("\n")
                .append(midway).append(midway.length() > 0 ? "\n" : "").append(app.getString(R.string.booking_title_destination)).append("：").append(bookingRemind.getOffLocation().getDisplay());

        // 事件設定
        ContentResolver cr = activity.getContentResolver();
        ContentValues values = new ContentValues();
        values.put(CalendarContract.Events.DTSTART, startTime1.getTimeInMillis()); //行程時間
        values.put(CalendarContract.Events.DTEND, endTime1.getTimeInMillis());//行程時間
        values.put(CalendarContract.Events.TITLE, stringBuilder.toString());//行事曆事件名
        // The calendar is the first visible primary calendar, or 0 when none is found.
        values.put(CalendarContract.Events.CALENDAR_ID, getCalendar());
        // The event gets the explicit _ID sn + sn so that later update, delete and existence
        // checks address the same row.
        values.put(CalendarContract.Events._ID, (bookingRemind.getSn() + bookingRemind.getSn()));
        values.put(CalendarContract.Events.EVENT_TIMEZONE, TimeZone.getDefault().getID());
        values.put(CalendarContract.Events.AVAILABILITY, CalendarContract.Events.AVAILABILITY_BUSY);
        return values;
    }

    public int getCalendar() {
        long result = 0;
        Uri uri = CalendarContract.Calendars.CONTENT_URI;
        // Only calendars that are both visible and primary are queried. The first row's _ID is
        // taken, and the cursor is closed in either case.
        Cursor cursor = activity.getContentResolver().query(uri, null,
                CalendarContract.Calendars.VISIBLE + " = 1 AND " + CalendarContract.Calendars.IS_PRIMARY + " = 1", null, null);
        if (cursor != null && cursor.moveToFirst()) {//获取主要账号的id
            result = cursor.getLong(cursor.getColumnIndex(CalendarContract.Calendars._ID));
        }
        if (cursor != null) {
            cursor.close();
        }
        // The long id is narrowed to int before it is returned.
        return (int) result;
    }

    private boolean checkNotifyTimeValid() {
        Calendar calendar = Calendar.getInstance();
        Calendar calendarNow = Calendar.getInstance();
        DateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm");
        try {
            // The time is valid only when it is strictly later than now. A time in the past or a
            // parse failure returns false. A time within the current minute is already past and so
            // also fails.
            calendar.setTime(dateFormat.parse(editNotifyDate.getText().toString()));
            long timeDiff = calendar.getTimeInMillis() - calendarNow.getTimeInMillis();
            if (timeDiff > 0) {
                return true;
            }
        } catch (Exception e) {
            return false;
        }
        return false;
    }

    public boolean checkEventExist() {
        if (activity.checkReadCalendarPermission()) {
            ContentResolver cr = activity.getContentResolver();
            Uri uri = Uri.parse("content://com.android.calendar/events");
            // The events are queried for _id sn + sn, and the result is true when at least one row
            // is found.
            Cursor cursor = cr.query(uri, new String[]{CalendarContract.Events._ID}, " _id = ? ", new String[]{String.valueOf(bookingRemind.getSn() + bookingRemind.getSn())}, null);
            boolean exists = cursor != null && cursor.moveToFirst();
            if (cursor != null) {
                cursor.close();
            }
            if (exists) {
                return true;
            }
        } else {
            // Without read permission, the permission is requested and the method returns false.
            activity.requestReadCalendarPermission();
        }
        return false;
    }
}
