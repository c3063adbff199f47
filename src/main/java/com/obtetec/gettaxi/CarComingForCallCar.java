/*
 * Screen shown while a car is on its way for the focused work. It shows that car's brand and
 * number, an arrival estimate coloured by the work's state, a QR code of the work's share URL, and
 * a three-column grid of the app's works. Everything is read from shared state on TaxiApp: the
 * focus work, the work map and the dispatch settings. onCreate binds views, wires listeners and
 * fills the screen in that order, since the listeners and init use the bound views. The superclass
 * callbacks for list, state and detail changes redraw the grid and rerun initCarInfo, which hands
 * off to changeView when the focus work or its car info is missing.
 */
package com.obtetec.gettaxi;

import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.GridLayoutManager;

import com.bumptech.glide.Glide;
import com.google.zxing.BarcodeFormat;
import com.journeyapps.barcodescanner.BarcodeEncoder;
import com.obtetec.gettaxi.adapter.WorkRecyclerAdapter;
import com.obtetec.gettaxi.asynctask.DoDispatch;
import com.obtetec.gettaxi.asynctask.GetWorkIdDetail;
import com.obtetec.gettaxi.asynctask.HurryCar;
import com.obtetec.gettaxi.asynctask.WorkIdCancel;
import com.obtetec.gettaxi.data.CarInfo;
import com.obtetec.gettaxi.data.DispatchInfo;
import com.obtetec.gettaxi.data.Page;
import com.obtetec.gettaxi.data.Work;
import com.obtetec.gettaxi.database.HistoryDb;
import com.obtetec.gettaxi.view.MtaxiActivity;
import com.obtetec.gettaxi.view.MtaxiButton;
import com.obtetec.util.ClickableRecyclerView;
import com.obtetec.util.JDialog;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Executors;

public class CarComingForCallCar extends MtaxiActivity {
    /**
     * The focus work as last read by initCarInfo. The hurry, cancel and QR code paths all read it,
     * so initCarInfo must have set it before they run.
     */
    public Work work;

    //region View object
    public MtaxiButton btnHelp, btnMenu, btnPay, btnOther;
    public MtaxiButton btnHurry, btnCancel;
    public TextView textCarBrand, textCarNo, textArriveTime;
    public ClickableRecyclerView listWork;
    public MtaxiButton btnMoreWork;
    public ImageView imgShareWidQR;
    //endregion

    public WorkRecyclerAdapter adapter;


    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_car_driving_for_call_car);
        // Without a login, the layout is set but no view is bound, no listener is added and
        // nothing is filled in.
        if (!app.isLoginSuccess()){
            return;
        }

        findView();
        setListener();
        init();
    }

    @Override
    public void onWorkListChange() {
        super.onWorkListChange();

        // Reruns the expiry filter and gives the adapter a fresh list.
        setWorkList();
    }

    @Override
    public void onGetState(Work worker) {
        super.onGetState(worker);

        // Redraws the grid cells and the car panel for the new state.
        adapter.notifyDataSetChanged();
        initCarInfo();
    }

    @Override
    public void onFocusWorkGetState() {
        // For states 2, 3 and 4, the process state is brought in line with the state before the
        // superclass handles the update. For example, state 3 with process state 2 becomes 3. Any
        // other state leaves the process state unchanged.
        switch (work.getState()) {
            case 2:
                if (work.getProcessState() != 2)
                    work.setProcessState(2);
                break;
            case 3:
                if (work.getProcessState() != 3)
                    work.setProcessState(3);
                break;
            case 4:
                if (work.getProcessState() != 4)
                    work.setProcessState(4);
                break;
        }

        super.onFocusWorkGetState();
    }

    @Override
    public void onDetailUpdate(GetWorkIdDetail.Response answer) {
        super.onDetailUpdate(answer);

        adapter.notifyDataSetChanged();
        initCarInfo();
    }

    private void findView() {
        btnHelp = (MtaxiButton) findViewById(R.id.btn_help);
        btnMenu = (MtaxiButton) findViewById(R.id.btn_personal);
        btnPay = (MtaxiButton) findViewById(R.id.btn_pay);
        btnOther = (MtaxiButton) findViewById(R.id.btn_other);
        btnHurry = (MtaxiButton) findViewById(R.id.btn_hurry);
        btnCancel = (MtaxiButton) findViewById(R.id.btn_cancel);
        textCarBrand = (TextView) findViewById(R.id.text_car_brand);
        textCarNo = (TextView) findViewById(R.id.text_car_no);
        textArriveTime = (TextView) findViewById(R.id.text_arrive_time);
        listWork = (ClickableRecyclerView) findViewById(R.id.list_work);
        btnMoreWork = (MtaxiButton) findViewById(R.id.btn_more_work);
        imgShareWidQR = (ImageView) findViewById(R.id.img_share_wid_qr);
    }

    private void setListener() {
        btnHelp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Replaces the focus with an empty Work and lets changeView pick the screen for
                // it.
                app.setFocusWork(new Work());

                changeView();
            }
        });

        btnMenu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                changePage(Page.PAGE_MENU, null, null);
            }
        });

        listWork.setOnItemClickListener(new ClickableRecyclerView.OnItemClickListener() {
            @Override
            public void onClick(View v, final int pos, int type) {
                // Type 0 is a work cell; type 1 runs callMoreCar, the same as btnMoreWork.
                if (type == 0) {
                    final Work item = adapter.getItem(pos);
                    // A state 1 work is dispatched again from its stored DispatchInfo; when there
                    // is none, callMoreCar is used instead.
                    if (item.getState() == 1) {
                        DispatchInfo temp = item.getDispatchInfo();

                        // 防禦工事
                        if (temp == null) {
                            callMoreCar();
                            return;
                        }

                        new DoDispatch(app, new OnTaskCompleted<DoDispatch.Result>() {
                            @Override
                            public void onTaskCompleted(DoDispatch.Result answer) {
                                // On completion, the focus is set to the field work, not the
                                // tapped item. The tapped work is removed by its id, polling of
                                // all works starts, and the grid is rebuilt.
                                app.setFocusWork(work);
                                removeWorkByWorkId(item.getWorkId());
                                startPollingAllWorkState();
                                setWorkList();
                            }
                        }, 1).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, temp);

                    } else {
                        app.setFocusWork(item);
                        // States 2, 3 and 4 are shown on this screen, so only the grid and car
                        // panel are refreshed; any other state goes through changeView.
                        if (app.getFocusWork().getState() == 2 || app.getFocusWork().getState() == 3 || app.getFocusWork().getState() == 4) {
                            setWorkList();
                            initCarInfo();
                        } else {
                            changeView();
                        }
                    }
                } else if (type == 1) {
                    callMoreCar();
                }
            }
        });

        btnHurry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                JDialog.showDialog(CarComingForCallCar.this, null, "是否催車", -1, new Object[]{
                        app.getString(R.string.ok), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                // Sent only after confirmation, using the field work's id; the
                                // task's answer is ignored.
                                new HurryCar(app, new OnTaskCompleted<String>() {
                                    @Override
                                    public void onTaskCompleted(String answer) {
                                    }
                                }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, work.getWorkId());
                            }
                        },
                        app.getString(R.string.cancel), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                dialogInterface.dismiss();
                            }
                        }
                });
            }
        });

        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The message depends on the time since the car was found, compared with 3 minutes
                // (180000 ms). A car found 2 minutes ago gives 120000 < 180000 and the normal
                // cancel message; one found 4 minutes ago gives the late cancel message.
                JDialog.showDialog(CarComingForCallCar.this, app.getString(R.string.slide_cancel_call), System.currentTimeMillis() - work.getDispatchState().getCarFoundTime() < 3 * 60 * 1000 ? app.getDispatchSettings().getCancelMsg() : app.getDispatchSettings().getLateCancelMsg(), -1, new Object[]{
                        app.getString(R.string.call_car_call_taxi_cancel), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                new WorkIdCancel(app, CarComingForCallCar.this, new OnTaskCompleted<WorkIdCancel.Response>() {
                                    @Override
                                    public void onTaskCompleted(WorkIdCancel.Response answer) {
                                        // Only the status "OK" counts as cancelled. The work id is
                                        // read before removeWorkByWorkId and changeView run. The
                                        // same id is then marked cancelled in the history
                                        // database, which is opened and closed around that single
                                        // write.
                                        if ("OK".equals(answer.getStatus())) {
                                            String workId = work.getWorkId();
                                            removeWorkByWorkId(workId);
                                            changeView();

                                            HistoryDb historyDb = new HistoryDb(CarComingForCallCar.this);
                                            historyDb.open();
                                            historyDb.setCancel(workId);
                                            historyDb.close();
                                        } else {
                                            // Any other status offers a call to the work's service
                                            // phone instead.
                                            JDialog.showDialog(CarComingForCallCar.this, null, "取消失敗，請直撥 " + work.getDispatchState().getServicePhone() + " 取消叫車。", -1, new Object[]{
                                                    app.getString(R.string.slide_call_cs), new DialogInterface.OnClickListener() {
                                                        @Override
                                                        public void onClick(DialogInterface dialogInterface, int i) {
                                                            // Dials only when phone permission is held;
                                                            // otherwise it asks for the permission with request
                                                            // code 902.
                                                            if (checkPhonePermission()) {
                                                                UiHelper.doDialAction(CarComingForCallCar.this, work.getDispatchState().getServicePhone(), "9");
                                                            } else {
                                                                requestPhonePermission(902);
                                                            }
                                                        }
                                                    },
                                                    app.getString(R.string.cancel), new DialogInterface.OnClickListener() {
                                                        @Override
                                                        public void onClick(DialogInterface dialogInterface, int i) {
                                                            dialogInterface.dismiss();
                                                        }
                                                    }
                                            });
                                        }
                                    }
                                }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, work.getWorkId());
                            }
                        }, app.getString(R.string.call_car_call_taxi_no_cancel), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                dialogInterface.dismiss();
                            }
                        }
                });
            }
        });

        btnMoreWork.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                callMoreCar();
            }
        });
    }

    private void init() {
        // 隱藏不使用的按鈕
        btnOther.setVisibility(View.GONE);
        btnPay.setVisibility(View.GONE);

        // WorkRecyclerAdapter
        adapter = new WorkRecyclerAdapter(this, false);
        // Three cells per row.
        listWork.setLayoutManager(new GridLayoutManager(this, 3));
        listWork.setAdapter(adapter);

        // initCarInfo may call changeView and return early, but setWorkList still runs afterwards.
        initCarInfo();
        setWorkList();
    }

    public final void initCarInfo() {
        // Hidden once the work count reaches the configured maximum: with a maximum of 3, three
        // works hide the button and two show it. This runs before the null checks below, so it
        // applies even when the screen is about to change.
        btnMoreWork.setVisibility(app.getWorkList().size() >= app.getDispatchSettings().getCallCarInfo().getMaxCar() ? View.GONE : View.VISIBLE);

        work = app.getFocusWork();
        // With no focus work, or below with no car info, the focus is cleared and changeView takes
        // over before any text is set.
        if (work == null) {
            app.setFocusWork(null);
            changeView();
            return;
        }

        CarInfo carInfo = work.getCarInfo();
        //防禦車資訊為null的狀況
        if(carInfo == null){
            app.setFocusWork(null);
            changeView();
            return;
        }

        int color = ContextCompat.getColor(this, R.color.text_normal);
        // The "plate" display shows brand with colour, then the plate id. Any other display shows
        // the taxi label with the brand, then the driver number. An empty id or number leaves the
        // second line blank.
        if ("plate".equals(carInfo.getDrvDisplay())) {
            textCarBrand.setText(String.format("%s %s", carInfo.getCarBrand(), carInfo.getCarColor()));
            textCarNo.setText(carInfo.getCarId().length() > 0 ? String.format("%s %s", app.getString(R.string.car_coming_car_no), carInfo.getCarId()) : "");
        } else {
            textCarBrand.setText(String.format("%s %s", app.getString(R.string.slide_taxi), carInfo.getCarBrand()));
            textCarNo.setText(carInfo.getCarNo5().length() > 0 ? String.format("%s %s", app.getString(R.string.car_coming_driver_mvpn), carInfo.getCarNo5()) : "");
        }

        // State 2 shows the computed arrival time, 3 the arrival notice and 4 the three-minute
        // notice, each with its own colour. Any other state keeps the normal colour and leaves the
        // arrival text unchanged.
        switch (work.getState()) {
            case 2:
                color = ContextCompat.getColor(this, R.color.work_state_found);
                setArriveTime();
                break;
            case 3:
                textArriveTime.setText("車輛已到，請上車");
                color = ContextCompat.getColor(this, R.color.work_state_arrive);
                break;
            case 4:
                textArriveTime.setText("車到3分鐘，請快上車");
                color = ContextCompat.getColor(this, R.color.work_state_hurry);
                break;
        }
        textCarBrand.setTextColor(color);
        textCarNo.setTextColor(color);
        textArriveTime.setTextColor(color);

        // Rebuilt on every refresh so the QR code follows the current focus work.
        encoderShareWidQ();
    }

    public final void setArriveTime() {
        // Minutes left until carFoundTime plus carDelay minutes, rounded up. For example, found at
        // T with delay 5 and now at T plus 150 s leaves 150000 ms, or 2.5 minutes, shown as 3.
        // Once the expected time has passed, the result is zero or negative and is raised to 1
        // below.
        int resultsMin = (int) Math.ceil((work.getDispatchState().getCarFoundTime() + (work.getDispatchState().getCarDelay() * 60 * 1000) - System.currentTimeMillis()) / 60000.0);
        if (resultsMin < 1)
            resultsMin = 1;

        // Locale.TAIWAN fixes how the number is formatted.
        textArriveTime.setText(String.format(Locale.TAIWAN, "%d分鐘到", resultsMin));
    }

    public final void setWorkList() {
        ArrayList<Work> workList = new ArrayList<>();
        if (app.getWorkList() != null) {
            // 設定上車後過期時，移除狀態為 5、6 的案件
            if (app.getDispatchSettings().getCallCarInfo() != null && app.getDispatchSettings().getCallCarInfo().isOnCarExpire()) {
                // An explicit iterator lets gen.remove drop entries from the app's work map while
                // it is being walked. removeWorkByWorkId is then also called with the same id.
                for (Iterator<Map.Entry<String, Work>> gen = app.getWorkList().entrySet().iterator(); gen.hasNext(); ) {
                    Work item = gen.next().getValue();
                    if (item.getState() == 5 || item.getState() == 6) {
                        gen.remove();
                        removeWorkByWorkId(item.getWorkId());
                    }
                }
            }

            // Grid order follows the map's iteration order; a null map leaves workList empty, so
            // the adapter gets an empty list.
            workList = new ArrayList<>(app.getWorkList().values());
        }

        adapter.setList(workList);
    }

    private void encoderShareWidQ() {
        BarcodeEncoder barcodeEncoder = new BarcodeEncoder();
        try {
            // String.replace swaps every literal "wid" in the configured share URL for the work
            // id; for example, "a?id=wid" with id W1 becomes "a?id=W1".
            String shareUrl = app.getDispatchSettings().getShareUrl().replace("wid", work.getWorkId());
            imgShareWidQR.setVisibility(View.VISIBLE);
            // Encodes a 250 by 250 pixel QR bitmap and loads it into the image with Glide. If any
            // step fails, the exception is caught and no new code is drawn.
            Bitmap bitmap = barcodeEncoder.encodeBitmap(shareUrl, BarcodeFormat.QR_CODE, 250, 250);
            Glide.with(this).load(bitmap).into(imgShareWidQR);
        } catch (Exception ex) {
        }
    }
}
