/*
 * Shows the works being dispatched in call-car mode as a three-column grid. From it the user can
 * cancel, open another work, re-dispatch a state-1 work or ask for more cars. Callbacks from the
 * base activity refresh the grid, and they move the focus when a work reaches state 2 or the
 * focused search fails. A handler started in onStart cancels the focused dispatch after 250000 ms
 * unless onStop clears it first. Cancelling, by button or by timeout, runs WorkIdCancel, whose
 * completion sets RESULT_CANCELED, finishes and resets the focus to an empty Work.
 */
package com.obtetec.gettaxi;

import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.GridLayoutManager;

import com.obtetec.gettaxi.adapter.WorkRecyclerAdapter;
import com.obtetec.gettaxi.asynctask.DoDispatch;
import com.obtetec.gettaxi.asynctask.GetWorkIdDetail;
import com.obtetec.gettaxi.asynctask.WorkIdCancel;
import com.obtetec.gettaxi.data.DispatchInfo;
import com.obtetec.gettaxi.data.Page;
import com.obtetec.gettaxi.data.Work;
import com.obtetec.gettaxi.view.MtaxiActivity;
import com.obtetec.gettaxi.view.MtaxiButton;
import com.obtetec.util.ClickableRecyclerView;
import com.obtetec.util.JDialog;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

public class InDispatchForCallCar extends MtaxiActivity {
    public MtaxiButton btnHelp, btnMenu, btnPay, btnOther, btnCancel, btnMoreWork;
    public ClickableRecyclerView listWork;
    public TextView textWorkId;


    public WorkRecyclerAdapter adapter;

    public Work work;

    /**
     * The handler and runnable are rebuilt on every onStart, so each return to the foreground
     * restarts the full wait.
     */
    public Handler dispatchTimeOutHandler;
    public Runnable dispatchTimeOutRunnable;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_in_dispatch_for_call_car);

        // Without a successful login the method returns before views, listeners and the adapter
        // are bound.
        if (!this.app.isLoginSuccess()) {
            return;
        }

        findView();
        setListener();
        init();
    }

    @Override
    public void onWorkListChange() {
        super.onWorkListChange();
        setWorkList();
    }

    @Override
    public void onGetState(Work work) {
        super.onGetState(work);
        adapter.notifyDataSetChanged();

        // Focus moves only when the reporting work is at state 2 with process state 0 while the
        // focused work is still at state 0; changeView then picks the next screen.
        if (work.getState() == 2 && work.getProcessState() == 0 && app.getFocusWork().getState() == 0) {
            app.setFocusWork(work);
            changeView();
        }
    }

    @Override
    public void onDetailUpdate(GetWorkIdDetail.Response response) {
        super.onDetailUpdate(response);
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onFocusWorkSearchFail() {
        // The failed work is passed to removeWorkByWorkId and replaced as focus by a new Work
        // built from its DispatchInfo. changeView receives search_fail true.
        this.removeWorkByWorkId(this.app.getFocusWork().getWorkId());

        DispatchInfo info = this.app.getFocusWork().getDispatchInfo();
        Work work = new Work(info);
        this.app.setFocusWork(work);
        Bundle bundle = new Bundle();
        bundle.putBoolean("search_fail", true);
        this.changeView(bundle);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Removing callbacks with a null token clears the pending timeout, so no cancel fires
        // while the activity is stopped.
        this.dispatchTimeOutHandler.removeCallbacksAndMessages(null);
    }

    @Override
    public void onStart() {
        super.onStart();
        this.dispatchTimeOutHandler = new Handler();
        this.dispatchTimeOutRunnable = new Runnable() {
            @Override
            public void run() {
                cancelDispatch();
            }
        };
        // 250000 ms is 250 seconds counted from this onStart.
        this.dispatchTimeOutHandler.postDelayed(this.dispatchTimeOutRunnable, 250000L);
    }

    private void findView() {
        this.btnHelp = findViewById(R.id.btn_help);
        this.btnMenu = findViewById(R.id.btn_personal);
        this.btnPay = findViewById(R.id.btn_pay);
        this.btnOther = findViewById(R.id.btn_other);
        this.btnCancel = findViewById(R.id.btn_cancel);
        this.listWork = findViewById(R.id.list_work);
        this.textWorkId = findViewById(R.id.text_work_id);
        this.btnMoreWork = findViewById(R.id.btn_more_work);
    }

    private void setListener() {
        this.btnHelp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Help sets an empty Work as the focus before changeView.
                app.setFocusWork(new Work());
                changeView();
            }
        });

        this.btnMenu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                changePage(Page.PAGE_MENU, null, null);
            }
        });

        this.btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog shows the settings' abort message. Only the cancel choice runs
                // cancelDispatch; the other choice just dismisses.
                JDialog.showDialog(InDispatchForCallCar.this, null, app.getDispatchSettings().getAbortMsg(), -1, new Object[]{app.getString(R.string.call_car_call_taxi_cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        cancelDispatch();
                    }
                }, app.getString(R.string.call_car_call_taxi_no_cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }});
            }
        });

        this.listWork.setOnItemClickListener(new ClickableRecyclerView.OnItemClickListener() {
            @Override
            public void onClick(View v, int position, int type) {
                // Type 0 is a click on a work cell, and type 1 asks for another car.
                switch (type) {
                    case 0:
                        Work older = adapter.getItem(position);

                        // A state-1 work is re-dispatched from its DispatchInfo instead of being
                        // focused; without info, callMoreCar runs instead.
                        if (older.getState() == 1) {
                            DispatchInfo info = older.getDispatchInfo();

                            if (info == null) {
                                callMoreCar();
                                return;
                            }
                            // On the dispatch response, focus is set to the work field last set by
                            // initInfo. The clicked work is then removed, polling starts and the
                            // grid is rebuilt.
                            DoDispatch dispatch = new DoDispatch(app, carResponse -> {
                                app.setFocusWork(work);
                                removeWorkByWorkId(older.getWorkId());
                                startPollingAllWorkState();//加入list後開始輪詢所有工單
                                setWorkList();
                            }, 1);

                            dispatch.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, info);
                            return;
                        }
                        // A state-0 work refreshes this screen through initInfo; any other state
                        // hands off to changeView.
                        app.setFocusWork(older);
                        if(app.getFocusWork().getState() == 0){
                            initInfo();
                        }else{
                            changeView();
                        }
                        break;
                    case 1:
                        callMoreCar();
                        break;
                }
            }
        });

        btnMoreWork.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                callMoreCar();
            }
        });
    }

    private void init() {
        this.btnPay.setVisibility(View.GONE);
        this.btnOther.setVisibility(View.GONE);

        this.adapter = new WorkRecyclerAdapter(this, false);
        // The grid lays out three items per row.
        this.listWork.setLayoutManager(new GridLayoutManager(this, 3));
        this.listWork.setAdapter(adapter);

        initInfo();
    }

    public final void initInfo() {
        // The more-work button hides once the list size reaches the call-car max; e.g. three works
        // with a max of 3 hide it.
        this.btnMoreWork.setVisibility(this.app.getWorkList().size() >= this.app.getDispatchSettings().getCallCarInfo().getMaxCar() ? View.GONE : View.VISIBLE);

        this.work = this.app.getFocusWork();

        // With no focus work, changeView handles the routing.
        if (this.work == null) {
            this.app.setFocusWork(null);
            this.changeView();
            return;
        }
        // Shows the last four characters of the work id, e.g. an id ending in 4567 shows 4567; ids
        // need at least four characters.
        this.textWorkId.setText(String.format("序號：%s", this.work.getWorkId().substring(this.work.getWorkId().length() - 4)));
        setWorkList();
    }

    public final void cancelDispatch() {
        WorkIdCancel cancel = new WorkIdCancel(this.app, this, this.cancelWorkIdHandler);
        // Cancels the focused work's id on the thread pool, and cancelWorkIdHandler runs when the
        // task completes.
        cancel.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{this.app.getFocusWork().getWorkId()});
    }

    private void setWorkList() {
        List<Work> workArr = new ArrayList<>();
        if (this.app.getWorkList() != null) {

            // With on-car expiry set, works in state 5 or 6 are removed through the shared map's
            // iterator and passed to removeWorkByWorkId before display.
            if (this.app.getDispatchSettings().getCallCarInfo() != null && this.app.getDispatchSettings().getCallCarInfo().isOnCarExpire()) {
                Iterator keys = this.app.getWorkList().entrySet().iterator();
                while (keys.hasNext()) {
                    Work work = (Work) ((Map.Entry) keys.next()).getValue();
                    if (work.getState() == 5 || work.getState() == 6) {
                        keys.remove();
                        this.removeWorkByWorkId(work.getWorkId());
                    }
                }
            }
            // The adapter receives a new ArrayList of the map's values, or an empty list when the
            // app has no work list.
            workArr = new ArrayList<>(this.app.getWorkList().values());
        }
        this.adapter.setList(workArr);
    }

    public OnTaskCompleted<WorkIdCancel.Response> cancelWorkIdHandler = new OnTaskCompleted<WorkIdCancel.Response>() {
        @Override
        public void onTaskCompleted(WorkIdCancel.Response response) {
            // The result is set before finish so the caller receives RESULT_CANCELED.
            setResult(RESULT_CANCELED);
            finish();
            app.setFocusWork(new Work());
        }
    };

}
