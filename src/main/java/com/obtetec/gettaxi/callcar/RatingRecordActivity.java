/*
 * Shows a finished trip's rating records and lets the rider send a written comment about it. init
 * reads the trip from the intent and calls getRatingRecord. That call fetches the records on a
 * background executor, fills the list and overwrites type and recall from the first record. The
 * comment box is hidden for an unrated trip or once seven or more whole days have passed since the
 * trip was created. btnComplete sends the text with those type and recall values and then reloads
 * the records. Once three records of a type other than "65" exist, setLock shuts the form.
 */
package com.obtetec.gettaxi.callcar;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.core.widget.NestedScrollView;

import com.obtetec.gettaxi.BaseActivity;
import com.obtetec.gettaxi.OnTaskCompleted;
import com.obtetec.gettaxi.R;
import com.obtetec.gettaxi.UiHelper;
import com.obtetec.gettaxi.adapter.RatingRecordAdapter;
import com.obtetec.gettaxi.asynctask.GetNewComplaintContent;
import com.obtetec.gettaxi.asynctask.NewComplaintContent;
import com.obtetec.gettaxi.data.History;
import com.obtetec.gettaxi.data.RatingRecord;
import com.obtetec.gettaxi.view.MtaxiButton;
import com.obtetec.util.ClickableRecyclerView;
import com.obtetec.util.JDialog;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

public class RatingRecordActivity extends BaseActivity {
    public MtaxiButton btnBack,
            btnCallCS;
    public NestedScrollView scrollView;
    public MtaxiButton btnComplete;
    public EditText editAdvice;
    public LinearLayout layoutAdvice;
    public ArrayList<RatingRecord> ratingRecordList;
    /**
     * type and recall start as the trip's rating ids and are replaced by the first fetched
     * record's values; the submit request sends whichever values are current.
     */
    public String type, name, recall;
    public History history;
    public ClickableRecyclerView recyclerRatingRecord;
    public RatingRecordAdapter ratingRecordAdapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_rating_record);
        findView();
        setListener();
        init();
    }

    private void findView() {
        btnBack = (MtaxiButton) findViewById(R.id.btn_back);
        scrollView = (NestedScrollView) findViewById(R.id.scroll_view);
        btnCallCS = (MtaxiButton) findViewById(R.id.btn_call_cs);
        btnComplete = (MtaxiButton) findViewById(R.id.btn_complete);
        editAdvice = (EditText) findViewById(R.id.edit_advice);
        layoutAdvice = (LinearLayout) findViewById(R.id.layout_advice);
        recyclerRatingRecord = (ClickableRecyclerView) findViewById(R.id.recycler_rating_record);
    }

    private void setListener() {
        editAdvice.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // The button stays disabled while the text is empty or starts with a space, the
                // trip has no rating, or the trip is at least seven whole days old. For example, 6
                // days 23 hours gives calculatorDays() 6, and 6 + 1 > 7 is false; 7 days gives 8 >
                // 7.
                if (charSequence.length() == 0 || history.getRating() == 0 || calculatorDays() + 1 > 7 || (charSequence.length() > 0 && charSequence.toString().startsWith(" "))) {
                    btnComplete.setAlpha(0.6f);
                    btnComplete.setEnabled(false);
                } else {
                    btnComplete.setAlpha(1f);
                    btnComplete.setEnabled(true);
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });
        // On finger up, registers a one-shot layout listener so the scroll happens after the next
        // layout pass, for example once the keyboard has resized the view.
        editAdvice.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    scrollView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                        @Override
                        public void onGlobalLayout() {
                            int mvh = scrollView.getHeight();
                            // A height of 0 means layout has not finished, so the listener stays
                            // registered and waits for a later pass.
                            if (mvh > 0) {
                                scrollView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                                NestedScrollView child = scrollView;
                                View view = child.getChildAt(child.getChildCount() - 1);
                                int cvh = view.getBottom() + scrollView.getPaddingBottom();
                                int sy = scrollView.getScrollY();
                                // scroll to the bottom of the content
                                int dy = cvh - mvh - sy;
                                scrollView.smoothScrollBy(0, dy);
                                scrollView.scrollBy(0, dy);
                            }
                        }
                    });
                }
                // Returning false leaves the touch unconsumed, so the EditText still takes focus
                // and places the cursor.
                return false;
            }
        });
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        btnComplete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                JDialog.showLoading(RatingRecordActivity.this);
                // The loading dialog is always closed; the notice is shown and the advice cleared
                // only when the submission succeeds.
                final NewComplaintContent newComplaintContent = new NewComplaintContent(app, new OnTaskCompleted<Boolean>() {
                    @Override
                    public void onTaskCompleted(Boolean result) {
                        JDialog.cancelLoading();
                        if (!Boolean.TRUE.equals(result)) {
                            return;
                        }
                        JDialog.showDialog(RatingRecordActivity.this, app.getString(R.string.note), app.getString(R.string.rating_do_comment), -1, app.getString(R.string.iknow), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                editAdvice.setText("");
                                dialog.dismiss();
                            }
                        });
                        getRatingRecord();
                    }
                });
                // A fresh single-thread executor runs only this task; shutdown() lets the queued
                // task finish and then ends the thread.
                ExecutorService executor = Executors.newSingleThreadExecutor();
                // The request carries the current advice text, the trip's work id and the type and
                // recall last copied from the fetched records.
                newComplaintContent.executeOnExecutor(executor, newComplaintContent.new Request(name, editAdvice.getText().toString(), history.getWorkId(), type, recall));
                executor.shutdown();
            }
        });
        btnCallCS.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Without phone permission the click only asks for it; the user must tap again to
                // dial once it is granted.
                if (checkPhonePermission()) {
                    String number = app.getDispatchSettings().getCsPhone();
                    // 播打客服TEL
                    UiHelper.doDialAction(RatingRecordActivity.this, number, "9");
                } else {
                    requestPhonePermission();
                }
            }
        });
    }

    private void init() {
        Intent intent = getIntent();
        history = (History) intent.getSerializableExtra("history");

        // The button starts disabled and is enabled only by the text watcher when its conditions
        // pass.
        btnComplete.setAlpha(0.6f);
        btnComplete.setEnabled(false);
        // Uses the same rating and seven-day rules as the text watcher, so an ineligible trip
        // never shows the input area.
        layoutAdvice.setVisibility((history.getRating() == 0 || calculatorDays() + 1 > 7) ? View.GONE : View.VISIBLE);
        type = history.getRatingTypeId();
        recall = history.getRatingRecallId();
        // Passes the member's profile name, or an empty string when that name is empty.
        this.name = new StringBuilder(app.getMemberProfile().getName().length() > 0 ? app.getMemberProfile().getName() : "").toString();
        this.getRatingRecord();
    }

    public final void initAdapter() {
        // Leaves the current adapter in place when there are no records, so an empty or failed
        // fetch does not clear an earlier list.
        if (ratingRecordList != null && ratingRecordList.size() > 0) {
            ratingRecordAdapter = new RatingRecordAdapter(this, ratingRecordList, history.getRatingRecallId());
            recyclerRatingRecord.setAdapter(ratingRecordAdapter);
            Animation animation = AnimationUtils.loadAnimation(this, R.anim.grow_from_top);
            animation.reset();
            recyclerRatingRecord.clearAnimation();
            recyclerRatingRecord.startAnimation(animation);
        }
    }

    public final void getRatingRecord() {
        GetNewComplaintContent getNewComplaintContent = new GetNewComplaintContent(app, new OnTaskCompleted<ArrayList<RatingRecord>>() {
            @Override
            public void onTaskCompleted(ArrayList<RatingRecord> result) {
                // A null or empty result changes nothing: the list, type, recall and lock state
                // all stay as they were.
                if (result != null && result.size() > 0) {
                    ratingRecordList = result;
                    type = ratingRecordList.get(0).getType();
                    recall = ratingRecordList.get(0).getRecall();
                    initAdapter();
                    // lock once three records of a type other than "65" exist
                    int count = 0;
                    Iterator<RatingRecord> iterator = result.iterator();
                    while (iterator.hasNext()) {
                        if (!iterator.next().getType().equals("65")) {
                            count++;
                        }
                        // Counting stops at the third match, so setLock runs at most once per
                        // fetch.
                        if (count == 3) {
                            setLock();
                            break;
                        }
                    }
                }
            }
        });
        ExecutorService executor = Executors.newSingleThreadExecutor();
        // Unlike the submit request, this one takes its type and recall ids straight from the
        // trip, not from the earlier records.
        getNewComplaintContent.executeOnExecutor(executor, getNewComplaintContent.new Request(name, editAdvice.getText().toString(), history.getWorkId(), history.getRatingTypeId(), history.getRatingRecallId()));
        executor.shutdown();
    }

    public final void setLock() {
        // Uses a 0.7 alpha, slightly stronger than the 0.6 disabled state, and hides the input
        // area.
        btnComplete.setAlpha(0.7f);
        btnComplete.setEnabled(false);
        layoutAdvice.setVisibility(View.GONE);
    }

    /**
     * Returns the whole days since the trip's creation time, truncated toward zero, or 0 when no
     * trip is loaded.
     */
    public final long calculatorDays() {
        if (history != null) {
            Date date1 = new Date(history.getCreateTime());
            Calendar startCalendar = Calendar.getInstance();
            startCalendar.setTime(date1);
            long diff = Calendar.getInstance().getTimeInMillis() - startCalendar.getTimeInMillis();
            return TimeUnit.MILLISECONDS.toDays(diff);
        } else return 0;
    }
}
