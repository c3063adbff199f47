/*
 * Shows the trip fare before and after the route changed and lets the rider accept the new fare or
 * back out. onCreate binds views, wires the buttons and calls init. init starts a balance lookup
 * picked by pay method, reads the points and old fare from the Intent, shows the old fare from a
 * background thread, and requests the new fare, first refilling the old fare's details if any are
 * empty. The fare callback stores newFare and enables OK; OK checks the balance against it and
 * returns the new fare and points. A short balance opens a dialog that either starts a top-up,
 * whose return triggers a fresh balance lookup, or keeps the change by sending two HurryCar
 * messages in turn and then opening PayagreeConfirmActivity.
 */
package com.obtetec.gettaxi.pay;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.google.android.gms.maps.model.LatLng;
import com.obtetec.gettaxi.OnTaskCompleted;
import com.obtetec.gettaxi.R;
import com.obtetec.gettaxi.UiHelper;
import com.obtetec.gettaxi.asynctask.GetDiscountBalance;
import com.obtetec.gettaxi.asynctask.GetDiscountTicketByID;
import com.obtetec.gettaxi.asynctask.GetMPointBalance;
import com.obtetec.gettaxi.asynctask.GetPreFare;
import com.obtetec.gettaxi.asynctask.GetPreFareDirection;
import com.obtetec.gettaxi.asynctask.GetPreFareInfo;
import com.obtetec.gettaxi.asynctask.GetPrePayBalanceP2;
import com.obtetec.gettaxi.asynctask.HurryCar;
import com.obtetec.gettaxi.bean.DirectionBean;
import com.obtetec.gettaxi.bean.PrePayBalanceP2;
import com.obtetec.gettaxi.data.Address;
import com.obtetec.gettaxi.data.CarInfo;
import com.obtetec.gettaxi.data.DispatchState;
import com.obtetec.gettaxi.data.MPointBalance;
import com.obtetec.gettaxi.data.PreFare;
import com.obtetec.gettaxi.mPoint.ActivityPointAdd;
import com.obtetec.gettaxi.view.MtaxiActivity;
import com.obtetec.gettaxi.view.MtaxiButton;
import com.obtetec.util.CrashUtil;
import com.obtetec.util.JDialog;

import java.util.ArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;

public class PayagreeActivity extends MtaxiActivity {
    public TextView textOrigin, textAfter;
    public LinearLayout addView;
    /**
     * Route points from the Intent extra "point"; drawn into addView and copied into tmpPoint by
     * doPreFare.
     */
    public ArrayList<Address> point;
    /**
     * Copy of point built in doPreFare, possibly with the car's location inserted; it is sent in
     * the fare request, returned by OK and read for the address message. Null until doPreFare
     * runs.
     */
    public ArrayList<Address> tmpPoint;
    public MtaxiButton btnBack, btnCancel, btnOk;
    /**
     * oldFare comes from the Intent and is replaced wholesale if GetPreFareInfo returns a fare;
     * newFare stays null until GetPreFare answers without an error.
     */
    public PreFare oldFare, newFare;
    /**
     * Holds the latest HurryCar task; reassigned inside the first task's callback when the second
     * message is sent.
     */
    public HurryCar hurryCar;

    /**
     * Static, so the values outlive this screen and are shared across launches. The handlers
     * replace them only on a non-null result, so a failed or not-yet-finished lookup leaves the
     * earlier value, or this initial object, in place for the OK check and the messages.
     */
    public static MPointBalance mPointBalance = new MPointBalance();
    public static PrePayBalanceP2 discountBalance = new PrePayBalanceP2();
    public static PrePayBalanceP2 prePayBalanceP2 = new PrePayBalanceP2();

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            case 0:
                // No result is set, so the caller gets the default RESULT_CANCELED with no data.
                finish();
                break;
            case 9:
                getMPointBalance();
                break;
            case 12:
                getDiscountBalance();
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_payagree);
        // findView must run first because setListener and init dereference the buttons and text
        // views it assigns.
        findView();
        setListener();
        init();
    }

    private void findView() {
        textOrigin = (TextView) findViewById(R.id.text_origin);
        textAfter = (TextView) findViewById(R.id.text_after);
        btnBack = (MtaxiButton) findViewById(R.id.btn_back);
        btnCancel = (MtaxiButton) findViewById(R.id.btn_cancel);
        btnOk = (MtaxiButton) findViewById(R.id.btn_ok);
        addView = (LinearLayout) findViewById(R.id.addView);

    }

    private void setListener() {
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // Back and cancel both return RESULT_CANCELED without data, so the caller keeps
                // its own fare and points.
                setResult(RESULT_CANCELED);
                finish();
            }
        });

        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                setResult(RESULT_CANCELED);
                finish();
            }
        });

        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // The balance checks run only for a positive new fare; a fare of 0 or less goes
                // straight to the result. Pay methods other than 7 and 5 are never checked here.
                if (newFare.getFare() > 0) {
                    //餘額儲值卡或優惠券不足
                    if (app.getFocusWork().getPayState().getPaymethod() == 7
                            && discountBalance != null
                            && discountBalance.getBalance() < newFare.getFare()) {
                        // With a selected ticket id the ticket message is used. Example: balance
                        // 200, new fare 350, old fare 300 gives @difference 50. The return keeps
                        // the screen open while the dialog is shown.
                        showErrorDialog(app.getString(app.getFocusWork().getPayState().getSelectedTicketId().length() > 0 ?
                                R.string.pay_agree_not_enough_ticket : R.string.pay_agree_not_enough)
                                .replace("@balance", String.valueOf(discountBalance.getBalance()))
                                .replace("@fare", String.valueOf(newFare.getFare()))
                                .replace("@oldfare", String.valueOf(oldFare.getFare()))
                                .replace("@difference", String.valueOf(newFare.getFare() - oldFare.getFare())));
                        return;
                    } else if (app.getFocusWork().getPayState().getPaymethod() == 5
                            && mPointBalance != null
                            && mPointBalance.getBalance() < newFare.getFare()) {
                        // Pay method 5 compares against the point balance and always uses the
                        // plain not-enough message with the same placeholders.
                        showErrorDialog(app.getString(R.string.pay_agree_not_enough)
                                .replace("@balance", String.valueOf(mPointBalance.getBalance()))
                                .replace("@fare", String.valueOf(newFare.getFare()))
                                .replace("@oldfare", String.valueOf(oldFare.getFare()))
                                .replace("@difference", String.valueOf(newFare.getFare() - oldFare.getFare())));
                        return;
                    }
                }

                // The result uses the same keys, "pre_fare" and "point", that this screen reads
                // from its Intent, so the caller can read it back the same way.
                Bundle bundle = new Bundle();
                bundle.putSerializable("pre_fare", newFare);
                bundle.putSerializable("point", tmpPoint);
                Intent intent = new Intent();
                intent.putExtras(bundle);
                setResult(RESULT_OK, intent);
                finish();
            }
        });

    }

    /**
     * The balance lookups run alongside the fare request and nothing waits for them; OK compares
     * against whatever value the static fields hold when it is tapped.
     */
    private void init() {
        //先取用戶的餘額
        if (app.getFocusWork().getPayState().getPaymethod() == 7) {
            // With a selected ticket only that ticket's balance is fetched; otherwise the general
            // discount balance is fetched by phone. Both write discountBalance.
            if (app.getFocusWork().getPayState().getSelectedTicketId().length() > 0)
                getDiscountTicketByID();
            else
                getDiscountBalance();
        } else if (app.getFocusWork().getPayState().getPaymethod() == 5) {
            getMPointBalance();
        } else if (app.getFocusWork().getPayState().getPaymethod() == 4) {
            // Pay method 4 fills prePayBalanceP2, which is used only in the HurryCar and confirm
            // message text, not in the OK check.
            getPrePayBalance();
        }

        Intent intent = getIntent();
        // Unchecked casts: the Intent must carry "point" and "pre_fare", or the later calls on
        // point and oldFare fail.
        point = (ArrayList<Address>) intent.getSerializableExtra("point");
        oldFare = (PreFare) intent.getSerializableExtra("pre_fare");
        // OK stays disabled until setEstimateFare runs, which happens only after newFare is
        // assigned.
        setBtnOkValid(false);
        UiHelper.setLayoutPoint(addView, point, false, null);

        //計算原本預估價
        setOriginFare();
        // This loading dialog is closed by setEstimateFare on success, by showErrorAlert on a fare
        // error, or by the null branch in getPreFareInfo.
        JDialog.showLoading(this);
        //取GetPreFareInfo
        if (oldFare.getCarClass().length() == 0 ||
                oldFare.getDiscountMode().length() == 0 ||
                oldFare.getReturnTrip().length() == 0 ||
                oldFare.getDynamicFlag().length() == 0 ||
                oldFare.getDynamicFlagFlag().length() == 0 ||
                oldFare.getDispatchCond().length() == 0 ||
                oldFare.getDispatchCondFlag().length() == 0 ||
                oldFare.getFareLock().length() == 0 ||
                oldFare.getFareCheck().length() == 0 ||
                oldFare.getNeedTime().length() == 0) {
            // Any empty detail field means oldFare cannot feed the fare request, so the full fare
            // is fetched by its uuid first; doPreFare then runs from the callback.
            getPreFareInfo();
        } else {
            doPreFare();
        }
    }

    /**
     * Each async task in this class runs on a new single-thread executor created for that call.
     */
    public final void getPreFareInfo() {
        new GetPreFareInfo(app, new OnTaskCompleted<PreFare>() {
            @Override
            public void onTaskCompleted(PreFare preFare) {
                // On no response OK stays disabled and the screen stays open; the user can leave
                // only with back or cancel.
                if (preFare == null) {
                    JDialog.showDialog(PayagreeActivity.this, app.getString(R.string.note),
                            app.getString(R.string.no_resp), -1,
                            app.getString(R.string.iknow), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });
                    JDialog.cancelLoading();
                    return;
                }

                // The fetched fare replaces oldFare entirely, so doPreFare and the confirm
                // messages use its fields and fare.
                oldFare = preFare;
                doPreFare();
            }
        }).executeOnExecutor(Executors.newSingleThreadExecutor(), oldFare.getUuid());
    }

    /**
     * Builds tmpPoint and requests the fare for it; the callback runs setEstimateFare and copies
     * fields from oldFare into newFare.
     */
    public final void doPreFare() {
        tmpPoint = new ArrayList<Address>(point);
        DispatchState dispatchState = app.getFocusWork().getDispatchState();
        CarInfo carInfo = app.getFocusWork().getCarInfo();

        // Index of the arrival point in tmpPoint, clamped to 0; getArrivePoint() 2 reads
        // tmpPoint.get(1). That index must lie inside tmpPoint.
        int size = dispatchState.getArrivePoint() > 0 ? dispatchState.getArrivePoint() - 1 : 0;
        LatLng arrivePoint = tmpPoint.get(size).getLocation();
        // Insertion index for the car location starts at getArrivePoint(). If the dispatch state
        // holds more points than tmpPoint it drops by one; otherwise it drops by one for each
        // invisible dispatch point. Example: arrive point 2, three dispatch points with one
        // invisible, three in tmpPoint, gives index 1.
        size = dispatchState.getArrivePoint();
        if (dispatchState.getPoint().size() > tmpPoint.size()) {
            size -= 1;
        } else {
            for (Address address : dispatchState.getPoint()) {
                if (!address.isVisible())
                    size -= 1;
            }
        }

        // Only in dispatch state 5, and only when the car is not already at the arrival point, is
        // the car's location added, with an empty address and a false flag, so the fare is priced
        // through it.
        if (dispatchState.getState() == 5
                && !arrivePoint.equals(carInfo.getLocation()))
            tmpPoint.add(size, new Address("", carInfo.getLocation(), false));

        // A non-empty error message or a null result shows an alert that closes the screen,
        // leaving OK disabled.
        GetPreFare preFare = new GetPreFare(app, new OnTaskCompleted<PreFare>() {
            @Override
            public void onTaskCompleted(PreFare fares) {
                if (fares != null) {
                    if (fares.getErrorMsg() != null && fares.getErrorMsg().length() > 0) {
                        showErrorAlert(fares.getErrorMsg());
                        return;
                    }
                    // newFare is assigned before setEstimateFare enables OK, so the OK handler
                    // always sees a non-null fare.
                    newFare = fares;
                    setEstimateFare(fares);
                    // These fields come from oldFare, or are blanked, after the text is shown, so
                    // they affect only the fare returned by OK and not the displayed values.
                    newFare.setCarClass(oldFare.getCarClass());
                    newFare.setDiscountMode(oldFare.getDiscountMode());
                    newFare.setNeedTime(oldFare.getNeedTime());
                    newFare.setReturnTrip("");
                    newFare.setDiscountFormula("");
                    newFare.setRouteMin("");

                    // callflag, amt and dynamicFlagFlag move as a group: all three are copied when
                    // oldFare has a callflag, otherwise all three are blank.
                    if (oldFare.getCallflag() != null) {
                        newFare.setCallflag(oldFare.getCallflag());
                        newFare.setAmt(oldFare.getAmt());
                        newFare.setDynamicFlagFlag(oldFare.getDynamicFlagFlag());
                    } else {
                        newFare.setCallflag("");
                        newFare.setAmt("");
                        newFare.setDynamicFlagFlag("");
                    }
                } else {
                    showErrorAlert(app.getString(R.string.no_resp));
                }
            }
        });

        // For a meter call-car request the car class is "normal", the dynamic flag and coupon flag
        // come from the dispatch or pay state, and the dispatch condition and two flags are empty;
        // otherwise oldFare's values and "Y" are used. Boolean.parseBoolean gives true only for
        // "true" in any case. A gacha value of "1" sends "VVIP" and true. A tip of 0 or less, or
        // no pay state, sends 0.
        preFare.executeOnExecutor(Executors.newSingleThreadExecutor(),
                preFare.new Request(oldFare.getRouteApi(),
                        tmpPoint,
                        dispatchState.isMeterCallCar() ? "normal" : oldFare.getCarClass(),
                        oldFare.getDiscountMode(),
                        Boolean.parseBoolean(oldFare.getReturnTrip()),
                        dispatchState.isMeterCallCar() ? dispatchState.getDynamicFlag() : oldFare.getDynamicFlag(),
                        dispatchState.isMeterCallCar() ? "" : oldFare.getDispatchCond(),
                        dispatchState.isMeterCallCar() ? "" : "Y",
                        dispatchState.isMeterCallCar() ? "" : "Y",
                        oldFare.getCallflag(),
                        oldFare.getAmt(),
                        dispatchState.isMeterCallCar() ? app.getFocusWork().getPayState().getCoupon_dynamic_flag_flag() : oldFare.getDynamicFlagFlag(),
                        app.getFocusWork().getPayState() != null ? String.valueOf(app.getFocusWork().getPayState().getPaymethod()) : "",
                        "",
                        oldFare.getNeedTime(),
                        PreFare.PRE_FARE_MODE_SHORT,
                        (app.getFocusWork().getPayState() != null && app.getFocusWork().getPayState().getGacha() != null )? ((
                                app.getFocusWork().getPayState().getGacha().equals("1")) ? "VVIP" : "") : "",
                        app.getFocusWork().getPayState() != null && app.getFocusWork().getPayState().getGacha() != null
                                && app.getFocusWork().getPayState().getGacha().equals("1"),
                        carInfo.getMeter().equals(CarInfo.METER_NONE),
                        null,
                        (app.getFocusWork() != null && app.getFocusWork().getPayState() != null) ?  app.getFocusWork().getPayState().getTip() > 0 ? app.getFocusWork().getPayState().getTip() : 0 : 0,
                        dispatchState.getFareMultiple(),dispatchState.isMeterCallCar(),""));
    }

    /**
     * Runs on a plain thread because it may block on the latch while the direction is fetched,
     * which keeps that wait off the UI thread.
     */
    public final void setOriginFare() {

        new Thread() {
            @Override
            public void run() {
                super.run();

                final int fare = oldFare.getFare();
                int distance;
                int duration;

                // The latch makes the thread wait for GetPreFareDirection to store the direction
                // on oldFare before reading it.
                if (oldFare.getDirection() == null) {
                    final CountDownLatch countDownLatch = new CountDownLatch(1);

                    new GetPreFareDirection(app, new OnTaskCompleted<DirectionBean>() {
                        @Override
                        public void onTaskCompleted(DirectionBean directionBean) {
                            oldFare.setDirection(directionBean);
                            countDownLatch.countDown();
                        }
                    }).executeOnExecutor(Executors.newSingleThreadExecutor(), oldFare.getUuid());
                    try {
                        // If the wait is interrupted the exception is logged and the code goes on
                        // with whatever direction is set.
                        countDownLatch.await();
                    } catch (Exception e) {
                        CrashUtil.logException(e);
                    }
                }

                // If the direction is still null, for example because the callback returned null,
                // textOrigin is left unchanged.
                if (oldFare.getDirection() != null) {
                    distance = oldFare.getDirection().getDistanceInKm();
                    duration = oldFare.getDirection().getDurationInMin();
                    // Example: 135 minutes gives hour 2 and minute 15, shown as
                    // "2"+hour+"15"+minute; 60 minutes shows only the hour part, and 0 gives an
                    // empty duration. Final copies let the Runnable capture the values.
                    final int hour = duration / 60;
                    final int minute = duration % 60;
                    final int finalDistance = distance;
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            textOrigin.setText(app.getString(R.string.pay_agree_origin_fare)
                                    .replace("@price", String.valueOf(fare))
                                    .replace("@distance", finalDistance + app.getString(R.string.km))
                                    .replace("@duration", (hour > 0 ? hour + app.getString(R.string.hour) : "") +
                                            (minute > 0 ? minute + app.getString(R.string.minute) : "")));
                        }
                    });
                }
            }
        }.start();

    }

    /**
     * fares.getDirection() must be non-null here, as the distance and duration are read without a
     * check.
     */
    private void setEstimateFare(@NonNull PreFare fares) {
        int fare = fares.getFare();
        int distance = fares.getDirection().getDistanceInKm();
        int duration = fares.getDirection().getDurationInMin();
        int hour = duration / 60;
        int minute = duration % 60;

        textAfter.setText(app.getString(R.string.pay_agree_after_fare)
                .replace("@price", String.valueOf(fare))
                .replace("@distance", distance + app.getString(R.string.km))
                .replace("@duration", (hour > 0 ? hour + app.getString(R.string.hour) : "") +
                        (minute > 0 ? minute + app.getString(R.string.minute) : "")));

        // This is the success end of the loading dialog started in init, and the point where OK
        // becomes usable.
        setBtnOkValid(true);
        JDialog.cancelLoading();
    }

    /**
     * A disabled button is also dimmed to 30% opacity.
     */
    public final void setBtnOkValid(boolean valid) {
        if (valid) {
            btnOk.setEnabled(true);
            btnOk.setAlpha(1.0f);
        } else {
            btnOk.setEnabled(false);
            btnOk.setAlpha(0.3f);
        }
    }

    /**
     * Dismissing the alert finishes the screen without a result, so the caller gets
     * RESULT_CANCELED.
     */
    private void showErrorAlert(String Message) {
        JDialog.showDialog(PayagreeActivity.this, null,
                Message, -1,
                app.getString(R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        finish();
                    }
                });
        JDialog.cancelLoading();
    }

    /**
     * Looks up the discount balance for the user's phone; called from init and after a code-12
     * top-up.
     */
    private void getDiscountBalance() {
        new GetDiscountBalance(app, getDiscountBalanceHandler).executeOnExecutor(
                Executors.newSingleThreadExecutor(), app.getPhone());
    }

    /**
     * A null result keeps the previous discountBalance; the same rule holds in the other balance
     * handlers.
     */
    public final OnTaskCompleted<PrePayBalanceP2> getDiscountBalanceHandler = new OnTaskCompleted<PrePayBalanceP2>() {
        @Override
        public void onTaskCompleted(PrePayBalanceP2 preBalance) {
            if (preBalance != null) {
                discountBalance = preBalance;
            }
        }
    };

    /**
     * Fetches the balance of the one selected ticket; the result is stored in discountBalance like
     * the general discount balance.
     */
    private void getDiscountTicketByID() {
        GetDiscountTicketByID ticketTask = new GetDiscountTicketByID(app, getDiscountTicketByIDHandler);
        ticketTask.executeOnExecutor(Executors.newSingleThreadExecutor(),
                ticketTask.new Request(app.getFocusWork().getPayState().getSelectedTicketId()));
    }

    public OnTaskCompleted<PrePayBalanceP2> getDiscountTicketByIDHandler = new OnTaskCompleted<PrePayBalanceP2>() {
        @Override
        public void onTaskCompleted(PrePayBalanceP2 prepayBalance) {
            if (prepayBalance != null) {
                discountBalance = prepayBalance;
            }
        }
    };

    /**
     * Shows its own loading dialog, closed by getMPointBalanceHandler; called from init and after
     * a code-9 top-up.
     */
    private void getMPointBalance() {
        JDialog.showLoading(PayagreeActivity.this);
        new GetMPointBalance(app, getMPointBalanceHandler).executeOnExecutor(Executors.newSingleThreadExecutor());
    }

    public final OnTaskCompleted<MPointBalance> getMPointBalanceHandler = new OnTaskCompleted<MPointBalance>() {
        @Override
        public void onTaskCompleted(MPointBalance mPointDatas) {
            JDialog.cancelLoading();
            if (mPointDatas != null) {
                mPointBalance = mPointDatas;
            }
        }
    };

    /**
     * The balance is looked up by the company id of the pay state's signing.
     */
    private void getPrePayBalance() {
        JDialog.showLoading(this);
        GetPrePayBalanceP2 balanceTask = new GetPrePayBalanceP2(app, getPrePayBalanceP2Handler);
        balanceTask.executeOnExecutor(
                Executors.newSingleThreadExecutor(),
                balanceTask.new Request(
                        app.getFocusWork().getPayState().getSigning().getCompanyId()));
    }

    public final OnTaskCompleted<PrePayBalanceP2> getPrePayBalanceP2Handler = new OnTaskCompleted<PrePayBalanceP2>() {
        @Override
        public void onTaskCompleted(PrePayBalanceP2 prePayBalance) {
            JDialog.cancelLoading();
            if (prePayBalance != null)
                prePayBalanceP2 = prePayBalance;
        }
    };


    /**
     * The first button reads cancel when pay method 7 has a selected ticket, since a ticket cannot
     * be topped up; otherwise it offers a top-up.
     */
    private void showErrorDialog(String message) {
        JDialog.showDialog(PayagreeActivity.this, app.getString(R.string.note), message,
                -1,
                app.getFocusWork().getPayState().getPaymethod() == 7 &&
                        app.getFocusWork().getPayState().getSelectedTicketId().length() > 0 ?
                        app.getString(R.string.cancel) :
                        app.getString(R.string.call_car_balance_not_enough_add_point), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        //加值,回來後重新取消費金額
                        if (app.getFocusWork().getPayState().getPaymethod() == 5) {
                            // Pay method 5 opens the top-up in mode "0" with code 9; pay method 7
                            // without a ticket uses mode "5" with code 12. onActivityResult then
                            // fetches the balance again. Other pay methods do nothing here.
                            Intent intent;
                            intent = new Intent(PayagreeActivity.this,ActivityPointAdd.class);
                            Bundle bundle = new Bundle();
                            bundle.putString("mode","0");
                            intent.putExtras(bundle);
                            startActivityForResult(intent, 9);
                        } else if (app.getFocusWork().getPayState().getPaymethod() == 7) {
                            if (app.getFocusWork().getPayState().getSelectedTicketId().length() > 0) {
                                dialog.dismiss();
                            } else {
                                Intent intent;
                                intent = new Intent(PayagreeActivity.this,ActivityPointAdd.class);
                                Bundle bundle = new Bundle();
                                bundle.putString("mode","5");
                                intent.putExtras(bundle);
                                startActivityForResult(intent, 12);

                            }
                        }
                    }
                }, app.getString(R.string.pay_agree_not_change), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, int which) {
                        // Lists every point after the origin that has an address: middle points
                        // get the midway title, the last point the destination title. For points
                        // A, B, C the text is midway：B then destination：C, one per line. An
                        // inserted car location has an empty address and is skipped.
                        final StringBuilder addressMsg = new StringBuilder();
                        for (int i = 0; i < tmpPoint.size(); i++) {
                            if (i != 0 && i != tmpPoint.size() - 1 &&
                                    tmpPoint.get(i).getAddress().length() > 0) {
                                addressMsg.append(app.getString(R.string.booking_title_midway));
                                addressMsg.append("：");
                                addressMsg.append(tmpPoint.get(i).getAddress());
                                addressMsg.append('\n');
                            } else if (i == tmpPoint.size() - 1 &&
                                    tmpPoint.get(i).getAddress().length() > 0) {
                                addressMsg.append(app.getString(R.string.booking_title_destination));
                                addressMsg.append("：");
                                addressMsg.append(tmpPoint.get(i).getAddress());
                                addressMsg.append('\n');
                            }
                        }

                        // The first message sends the address list for the work id; only a
                        // non-null reply sends the second message with the fare details.
                        hurryCar = new HurryCar(app, new OnTaskCompleted<String>() {
                            @Override
                            public void onTaskCompleted(String s) {
                                JDialog.cancelLoading();
                                if (s != null) {
                                    // Only a non-null reply to this second message dismisses the
                                    // dialog and opens the confirm screen; a null reply at either
                                    // step leaves the dialog open.
                                    hurryCar = new HurryCar(app, new OnTaskCompleted<String>() {
                                        @Override
                                        public void onTaskCompleted(String s) {
                                            JDialog.cancelLoading();
                                            if (s != null) {
                                                dialog.dismiss();
                                                Intent intent = new Intent(PayagreeActivity.this,
                                                        PayagreeConfirmActivity.class);
                                                Bundle bundle = new Bundle();
                                                bundle.putString("addressMsg", addressMsg.toString());
                                                // The @balance value follows the pay method: 7
                                                // discount, 5 points, 4 prepay, otherwise empty.
                                                // Example: old 300, new 350 gives @difference 50.
                                                bundle.putString("fareMsg", app.getString(R.string.pay_agree_confirm_msg)
                                                        .replace("@balance", app.getFocusWork().getPayState().getPaymethod() == 7 ? String.valueOf(discountBalance.getBalance()) :
                                                                app.getFocusWork().getPayState().getPaymethod() == 5 ? String.valueOf(mPointBalance.getBalance()) :
                                                                        app.getFocusWork().getPayState().getPaymethod() == 4 ? String.valueOf(prePayBalanceP2.getBalance()) : "")
                                                        .replace("@fare", String.valueOf(newFare.getFare()))
                                                        .replace("@oldfare", String.valueOf(oldFare.getFare()))
                                                        .replace("@difference", String.valueOf(newFare.getFare() - oldFare.getFare())));
                                                intent.putExtras(bundle);
                                                // Request code 0, so this screen finishes when the
                                                // confirm screen returns.
                                                startActivityForResult(intent, 0);
                                            }
                                        }
                                    });
                                    // The driver message uses the same balance, fare and
                                    // difference values as the confirm text.
                                    hurryCar.executeOnExecutor(Executors.newSingleThreadExecutor(),
                                            app.getFocusWork().getWorkId(),
                                            app.getString(R.string.pay_agree_mdt_driver_msg)
                                                    .replace("@balance", app.getFocusWork().getPayState().getPaymethod() == 7 ? String.valueOf(discountBalance.getBalance()) :
                                                            app.getFocusWork().getPayState().getPaymethod() == 5 ? String.valueOf(mPointBalance.getBalance()) :
                                                                    app.getFocusWork().getPayState().getPaymethod() == 4 ? String.valueOf(prePayBalanceP2.getBalance()) : "")
                                                    .replace("@fare", String.valueOf(newFare.getFare()))
                                                    .replace("@oldfare", String.valueOf(oldFare.getFare()))
                                                    .replace("@difference", String.valueOf(newFare.getFare() - oldFare.getFare())));
                                }
                            }
                        });
                        hurryCar.executeOnExecutor(Executors.newSingleThreadExecutor(),
                                app.getFocusWork().getWorkId(),
                                addressMsg.toString());

                    }
                });
    }
}
