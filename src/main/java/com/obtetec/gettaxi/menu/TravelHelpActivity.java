/*
 * Shows help options for one past ride, which arrives as a serialized History extra, and displays
 * that ride's date, time and route. onCreate binds the views, attaches the click handlers and then
 * loads the ride; every handler except the back button reads the ride's History. The handlers can
 * call the driver, open a TravelHelpFragment form for lost items, complaints or commendations, or
 * reach support by Zendesk messaging or by phone. setSelectId and setUnSelectId track a type id
 * and a recall id for the open fragment and lock or unlock its completion. The driver's number is
 * fetched once by WorkIdBookCall and then cached in driverPhoneNum.
 */
package com.obtetec.gettaxi.menu;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obtetec.gettaxi.BaseActivity;
import com.obtetec.gettaxi.OnTaskCompleted;
import com.obtetec.gettaxi.R;
import com.obtetec.gettaxi.UiHelper;
import com.obtetec.gettaxi.ZendeskManager;
import com.obtetec.gettaxi.asynctask.WorkIdBookCall;
import com.obtetec.gettaxi.asynctask.ZendeskGetTicketIdByQuery;
import com.obtetec.gettaxi.asynctask.ZendeskUpdateFields;
import com.obtetec.gettaxi.callcar.RatingRecordActivity;
import com.obtetec.gettaxi.data.Address;
import com.obtetec.gettaxi.data.History;
import com.obtetec.gettaxi.database.HistoryDb;
import com.obtetec.gettaxi.view.MtaxiButton;
import com.obtetec.util.JDialog;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

public class TravelHelpActivity extends BaseActivity {
    public MtaxiButton btnBack;
    public TextView textDate, textTime, textCallCS;
    public LinearLayout layoutFindLostContactDriver, layoutFindLostContactCS, layoutComplain, layoutCommend, layoutCallCS, layoutPoint, layoutCall;
    public MtaxiButton btnRecord;
    public History history;
    public TravelHelpFragment travelHelpFragment;
    /**
     * Preset to fixed ids by the lost-item and commend entries, or set through setSelectId;
     * setUnSelectId clears it to an empty string rather than null.
     */
    public String selectTypeId;
    public String selectRecallId;
    /**
     * Null until WorkIdBookCall returns a non-empty number; after that, callDriverPhone skips the
     * lookup.
     */
    public String driverPhoneNum;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_travel_help);

        // Order matters: setListener attaches listeners to the views findView looks up, and init
        // must run before any click because the handlers read history.
        findView();
        setListener();
        init();
    }

    private void findView() {
        btnBack = findViewById(R.id.btn_back);
        btnRecord = findViewById(R.id.btn_record);
        textDate = findViewById(R.id.text_date);
        textTime = findViewById(R.id.text_time);
        textCallCS = findViewById(R.id.text_call_cs);
        layoutFindLostContactDriver = findViewById(R.id.layout_find_lost_contact_driver);
        layoutFindLostContactCS = findViewById(R.id.layout_find_lost_contact_cs);
        layoutComplain = findViewById(R.id.layout_complain);
        layoutCommend = findViewById(R.id.layout_commend);
        layoutCall = findViewById(R.id.layout_call);
        layoutCallCS = findViewById(R.id.layout_call_cs);
        layoutPoint = findViewById(R.id.layout_point);
    }

    private void setListener() {
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        btnRecord.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens the rating record screen only when a ride was loaded, passing the same
                // History object on.
                if(history != null) {
                    Intent intent = new Intent(TravelHelpActivity.this, RatingRecordActivity.class);
                    Bundle bundle = new Bundle();
                    bundle.putSerializable("history", history);
                    intent.putExtras(bundle);
                    startActivity(intent);
                }
            }
        });

        layoutFindLostContactDriver.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                callDriverPhone();
            }
        });

        layoutFindLostContactCS.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                travelHelpFragment = new TravelHelpFragment();
                Bundle bundle = new Bundle();
                bundle.putString("title", app.getString(R.string.travel_help_find_lost_contact_cs));
                bundle.putString("workId", history.getWorkId());
                travelHelpFragment.setArguments(bundle);
                startFragment(travelHelpFragment, "travelHelpFragment", true);
                // The type id is preset, so a recall choice alone is enough for setSelectId to
                // unlock the fragment's completion.
                selectTypeId = "65";
            }
        });

        layoutComplain.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Reloads the ride from the database so that any rating given since the screen
                // opened is seen, rather than the value in the intent extra.
                HistoryDb historyDb = new HistoryDb(TravelHelpActivity.this);
                historyDb.open();
                history = historyDb.getByWorkId(history.getWorkId());
                historyDb.close();

                long day = calculatorDays();
                // day holds whole elapsed days, truncated, so day + 1 <= 7 means fewer than seven
                // full days. For example, 6 days 23 hours gives day 6 and passes, while exactly 7
                // days gives 8 and fails. The ride must also still be unrated.
                if (day + 1 <= 7 && history.getRating() == 0) {
                    travelHelpFragment = new TravelHelpFragment();
                    Bundle bundle = new Bundle();
                    bundle.putString("title", app.getString(R.string.travel_help_rating_complain));
                    bundle.putString("workId", history.getWorkId());
                    travelHelpFragment.setArguments(bundle);
                    startFragment(travelHelpFragment, "travelHelpFragment", true);
                } else {
                    // Outside that window, or once the ride is rated, only an informational dialog
                    // is shown and no form opens.
                    JDialog.showDialog(TravelHelpActivity.this, app.getString(R.string.note), app.getString(R.string.travel_help_rating_complain_hint), -1, app.getString(R.string.understand), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                }
            }
        });

        layoutCommend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                HistoryDb historyDb = new HistoryDb(TravelHelpActivity.this);
                historyDb.open();
                history = historyDb.getByWorkId(history.getWorkId());
                historyDb.close();

                long day = calculatorDays();
                if (day + 1 <= 7 && history.getRating() == 0) {
                    travelHelpFragment = new TravelHelpFragment();
                    Bundle bundle = new Bundle();
                    bundle.putString("title", app.getString(R.string.travel_help_rating_commend));
                    bundle.putString("workId", history.getWorkId());
                    travelHelpFragment.setArguments(bundle);
                    startFragment(travelHelpFragment, "travelHelpFragment", true);
                    // Unlike the complaint branch, which leaves the type for the user to pick,
                    // commendation presets type id "59", so only a recall id is still needed.
                    selectTypeId = "59";
                } else {
                    JDialog.showDialog(TravelHelpActivity.this, app.getString(R.string.note), app.getString(R.string.travel_help_rating_complain_hint), -1, app.getString(R.string.understand), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                }
            }
        });

        layoutCallCS.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (app.getDispatchSettings().isZendeskEnable()) {
                    // Passes the first route point's display text as context, or null when the
                    // point list is null, empty or begins with a null entry.
                    ZendeskManager.Companion.showMessaging(TravelHelpActivity.this, app, history.getWorkId(), history.getPoint() != null && !history.getPoint().isEmpty() && history.getPoint().get(0) != null ? ((Address) history.getPoint().get(0)).getDisplay() : null);
                    // Each tap gets its own single-thread executor; calling shutdown right after
                    // submitting lets the queued task still run and then frees the thread.
                    ExecutorService queryExecutor = Executors.newSingleThreadExecutor();
                    new ZendeskGetTicketIdByQuery(app, new OnTaskCompleted<Integer>() {
                        @Override
                        public void onTaskCompleted(Integer integer) {
                            // A null or non-positive ticket id means no matching ticket was found,
                            // so no fields are updated.
                            if (integer != null && integer > 0) {
                                ZendeskUpdateFields updateFields = new ZendeskUpdateFields(app);
                                ExecutorService updateExecutor = Executors.newSingleThreadExecutor();
                                updateFields.executeOnExecutor(updateExecutor,
                                        updateFields.new Request(history.getWorkId(), integer, history.getOrigAddr())
                                );
                                updateExecutor.shutdown();
                            }
                        }
                    }).executeOnExecutor(queryExecutor);
                    queryExecutor.shutdown();
                } else {
                    // Without Zendesk, support is dialed directly; if phone permission is missing,
                    // it is only requested and no call is placed on this tap.
                    if (checkPhonePermission()) {
                        UiHelper.doDialAction(TravelHelpActivity.this, app.getDispatchSettings().getCsPhone(), "9");
                    } else {
                        requestPhonePermission();
                    }
                }
            }
        });
    }


    private void init() {
        // setDetail reads history's creation time and points, so this extra must be present.
        history = (History) getIntent().getSerializableExtra("history");
        setDetail();
    }

    private void setDetail() {
        // layoutCall is hidden only when the build's appTypeNew string equals "173".
        if("173".equals(app.getString(R.string.appTypeNew))) {
            layoutCall.setVisibility(View.GONE);
        } else {
            layoutCall.setVisibility(View.VISIBLE);
        }
        // getCreateTime is a millisecond timestamp, formatted here as date and time with the
        // Taiwan locale and reused by calculatorDays.
        textDate.setText(new SimpleDateFormat("yyyy/MM/dd", Locale.TAIWAN).format(history.getCreateTime()));
        textTime.setText(new SimpleDateFormat("HH:mm", Locale.TAIWAN).format(history.getCreateTime()));
        // The support entry's label matches the action its handler takes: online help when Zendesk
        // is enabled, a call otherwise.
        textCallCS.setText(getString(app.getDispatchSettings().isZendeskEnable() ? R.string.menu_help_online : R.string.travel_help_call));

        // Clearing first keeps repeated calls from stacking duplicate point rows.
        layoutPoint.removeAllViews();
        UiHelper.setLayoutPoint(layoutPoint, history.getPoint(), false, null, false);

        // One animation instance drives both layouts; reset rewinds it before it starts on each.
        Animation myAnimation = AnimationUtils.loadAnimation(this, R.anim.grow_from_top);
        myAnimation.reset();
        layoutComplain.clearAnimation();
        layoutComplain.startAnimation(myAnimation);
        layoutCommend.clearAnimation();
        layoutCommend.startAnimation(myAnimation);
    }

    /**
     * Records an id under the key "type" or "recall"; any other key changes nothing but still
     * rechecks. Completion unlocks only when both ids are non-empty; this method never locks. For
     * example, with the type preset to "65", setSelectId("recall", "3") unlocks it.
     */
    public void setSelectId(String type, String id) {
        if (type.equals("type")) {
            selectTypeId = id;
        } else if (type.equals("recall")) {
            selectRecallId = id;
        }
        if (selectTypeId != null && selectTypeId.length() > 0) {
            if (selectRecallId != null && selectRecallId.length() > 0) {
                travelHelpFragment.setLockComplete(false);
            }
        }
    }

    /**
     * Clears only when the given id is the one currently stored, so deselecting some other id has
     * no effect; clearing either id locks completion again.
     */
    public void setUnSelectId(String type, String id) {
        if (type.equals("type") && id.equals(selectTypeId)) {
            selectTypeId = "";
            travelHelpFragment.setLockComplete(true);
        } else if (type.equals("recall") && id.equals(selectRecallId)) {
            selectRecallId = "";
            travelHelpFragment.setLockComplete(true);
        }
    }

    /**
     * These setters change the ids without locking or unlocking the fragment.
     */
    public void setSelectTypeId(String selectTypeId) {
        this.selectTypeId = selectTypeId;
    }

    public void setSelectRecallId(String selectRecallId) {
        this.selectRecallId = selectRecallId;
    }

    /**
     * Uses the cached number when present; otherwise it shows a loading dialog and looks the
     * number up by the ride's work id, and the handler below resumes the call.
     */
    public final void callDriverPhone(){
        if(driverPhoneNum != null && driverPhoneNum.length() > 0) {
            callAction();
        } else{
            JDialog.showLoading(this);
            WorkIdBookCall workIdBookCall = new WorkIdBookCall(app, workIdBookCallHandler);
            workIdBookCall.executeOnExecutor(Executors.newSingleThreadExecutor(), workIdBookCall.new Request(history.getWorkId()));
        }

    }

    /**
     * Always cancels the loading dialog first; a null or empty result counts as a failed lookup
     * and shows an error instead of calling.
     */
    public OnTaskCompleted<String> workIdBookCallHandler = new OnTaskCompleted<String>() {
        @Override
        public void onTaskCompleted(String result) {
            JDialog.cancelLoading();
            if (result != null && result.length() > 0) {
                driverPhoneNum = result;
                callAction();
            } else {
                JDialog.showDialog(TravelHelpActivity.this, app.getString(R.string.note), app.getString(R.string.travel_help_find_lost_contact_driver_error), -1, app.getString(R.string.understand), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
            }
        }
    };

    /**
     * ACTION_CALL places the call without user confirmation, which is why permission is checked
     * first; without permission it requests it with argument 1, unlike the support path.
     */
    public final void callAction() {
        if (checkPhonePermission()) {
            if(driverPhoneNum != null && driverPhoneNum.length() > 0) {
                startActivity(new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + driverPhoneNum)));
            }
        } else {
            requestPhonePermission(1);
        }
    }

    /**
     * Returns 0 when no ride is loaded. A creation time in the future gives a negative difference;
     * toDays truncates toward zero, so less than a day ahead still yields 0.
     */
    private long calculatorDays() {
        long day = 0;
        if(history != null) {
            Date historyDate = new Date(history.getCreateTime());
            Calendar orderDate = Calendar.getInstance();
            orderDate.setTime(historyDate);

            long different = Calendar.getInstance().getTimeInMillis() - orderDate.getTimeInMillis();
            day = TimeUnit.MILLISECONDS.toDays(different);
        }
        return day;
    }
}
