package com.obtetec.GetTaxi;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.material.tabs.TabLayout;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.obtetec.GetTaxi.asynctask.ChkLatLngBusy;
import com.obtetec.GetTaxi.asynctask.DoDispatch;
import com.obtetec.GetTaxi.asynctask.GetCouponV6;
import com.obtetec.GetTaxi.asynctask.GetSigningListV2;
import com.obtetec.GetTaxi.asynctask.SigningListGet;
import com.obtetec.GetTaxi.bean.DirectionBean;
import com.obtetec.GetTaxi.data.Business;
import com.obtetec.GetTaxi.data.BusySwitch;
import com.obtetec.GetTaxi.data.Condition;
import com.obtetec.GetTaxi.data.PreFare;
import com.obtetec.GetTaxi.data.Work;
import com.obtetec.GetTaxi.discount.ActivityDiscountMain;
import com.obtetec.GetTaxi.dispatch.DispatchDialog;
import com.obtetec.GetTaxi.dispatch.PlaceActivity;
import com.obtetec.GetTaxi.mPoint.ActivityPointAdd;
import com.obtetec.GetTaxi.pay.PayNewEZPay;
import com.obtetec.GetTaxi.pay.PaySelectPaymethod;
import com.obtetec.util.JDialog;
import com.obtetec.util.Triple;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.Executors;

/**
 * Call-car screen: sends the dispatch request, shows the dispatch progress dialog, and on a failed
 * search offers the configured busy switch; also raises the destination and payment dialogs.
 */
public class CallCarActivity extends DispatchActivity {

    private Handler dispatchTimeOutHandler;
    private TabLayout tabBusiness;
    private boolean inDispatch = false;

    private SharedPreferences pickTeamSetting;
    private SharedPreferences businessSetting;

    private SupportMapFragment mapFragment;
    private LinearLayout viewSlide;

    private DispatchDialog dispatchDialog;

    /**
     * Replaced as a whole by each non-null busy check result; lastTimeGetBusyBusiness records when
     * that happened.
     */
    private ArrayList<String> busyBusiness = new ArrayList<>();
    private long lastTimeGetBusyBusiness;

    private long lastTimeShowEditDestAlert;

    private DirectionBean prefareDirection;

    /**
     * Cleared on a failed search when the selected condition uses pre-fare in auto discount mode.
     */
    private HashMap<String, Triple<PreFare, Long, String>> fixFarehashMap = new HashMap<>();

    /**
     * The pre-fare is stored first; a route is drawn only when it carries a direction, and
     * prefareDirection becomes null otherwise.
     */
    private void setPreFare(PreFare preFare) {
        dispatchInfo.setPreFare(preFare);

        prefareDirection = preFare.getDirection();
        if (prefareDirection != null) {
            doDirection(prefareDirection);
        }

        setEstimateFare(preFare);

        setCallCarButton();
    }

    private GetCouponV6 getCouponV6;
    private void getCouponV6() {
        // A still-running earlier coupon request is cancelled before being replaced, so the field
        // only ever holds the latest task.
        if (getCouponV6 != null) {
            if (getCouponV6.getStatus() == AsyncTask.Status.RUNNING) {
                getCouponV6.cancel(true);
            }
        }

        getCouponV6 = new GetCouponV6(app, getCouponV6Handler);
        // Each call gets its own executor, so this task does not wait behind other AsyncTasks on
        // the default serial executor.
        getCouponV6.executeOnExecutor(Executors.newSingleThreadExecutor(), getCouponV6.new Request("", "D", "0"));
    }
    private void getSigningList() {
        SigningListGet signingListGet = new SigningListGet(app, getSigningListHandler);
        signingListGet.executeOnExecutor(Executors.newSingleThreadExecutor());
    }

    private void getSigningListV2(String code) {
        GetSigningListV2 getSigningListV2 = new GetSigningListV2(app, getSigningListV2Handler);
        getSigningListV2.executeOnExecutor(Executors.newSingleThreadExecutor(), getSigningListV2.new Request(code, ""));
    }

    private void doCheckBusy() {
        // The busy check needs an origin location; without one nothing is requested.
        if (dispatchInfo == null || dispatchInfo.getOrigin() == null) {
            return;
        }

        ChkLatLngBusy chkLatLngBusy = new ChkLatLngBusy(app, new OnTaskCompleted<ArrayList<String>>() {
            @Override
            public void onTaskCompleted(ArrayList<String> result) {
                // A null result keeps the previous busy list and its timestamp unchanged.
                if (result != null) {
                    busyBusiness = result;
                    lastTimeGetBusyBusiness = System.currentTimeMillis();
                    setBusiness();
                }
            }
        });
        chkLatLngBusy.executeOnExecutor(Executors.newSingleThreadExecutor(), dispatchInfo.getOrigin().getLocation());
    }

    private void showBusySwitchDialog() {
        // The busy switch is looked up by the selected condition's busy-jump key; with no entry
        // the condition's no-car message is shown instead.
        final BusySwitch busySwitch = app.getDispatchSettings().getBusySwitch().get(dispatchInfo.getSelectedCondition().getBusyJump());

        if (busySwitch != null) {
            try {
                JDialog.showDialog(this, getString(R.string.note),
                        busySwitch.getMessage(), getString(R.string.iknow), getString(R.string.call_car_busy_switch_switch), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        }, true, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Any exception while switching shows the busy switch's own fail
                                // message instead of the step-by-step failures.
                                try {
                                    int switchBusinessIndex = dispatchInfo.findBusinessIndex(busySwitch.getSwitchBusiness());
                                    String devInfo = "";
                                    String errorMsg;
                                    // A negative or too-large index means the switch business was
                                    // not found, which gives the switch-business failure message
                                    // below.
                                    if (switchBusinessIndex >= 0 && switchBusinessIndex < dispatchInfo.getBusiness().size()) {
                                        Business switchBusiness = dispatchInfo.getBusiness(switchBusinessIndex);
                                        int switchConditionIndex = dispatchInfo.findConditionIndex(switchBusiness, busySwitch.getSwitchCondition());

                                        // Same check for the condition inside the switch business;
                                        // failing it gives the switch-condition failure message.
                                        if (switchConditionIndex >= 0 && switchConditionIndex < dispatchInfo.getBusiness(switchBusinessIndex).getCondition().size()) {
                                            Condition switchCondition = switchBusiness.getCondition(switchConditionIndex);
                                            int switchPayMethodIndex = dispatchInfo.findPaymethodIndex(switchCondition, busySwitch.getSwitchPaymethod());
                                            // An in-range configured pay method is kept as is;
                                            // only otherwise is the saved per-business choice
                                            // tried.
                                            if (switchPayMethodIndex >= 0 && switchPayMethodIndex < switchCondition.getPayMethod().size()) {

                                            } else {
                                                // fall back to the last pay method saved for this business and condition
                                                switchPayMethodIndex = businessSetting.getInt(
                                                        String.format("%s_%s", switchBusiness.getBfleetId(), switchCondition.getCode()), -1);
                                            }


                                            // Clamps the index to a usable pay method. A saved
                                            // value of -1 (nothing stored) or one beyond the list,
                                            // say 4 with 3 methods, becomes 0, the first method.
                                            switchPayMethodIndex = switchPayMethodIndex >= 0 && switchPayMethodIndex < switchCondition.getPayMethod().size() ? switchPayMethodIndex : 0;

                                            // Business, condition and pay method indices are all
                                            // set before writeSelection and the tab change run.
                                            dispatchInfo.setBusinessIndex(switchBusinessIndex);
                                            dispatchInfo.setConditionIndex(switchConditionIndex);
                                            dispatchInfo.setPayMethodIndex(switchPayMethodIndex);

                                            writeSelection();
                                            tabBusiness.getTabAt(switchBusinessIndex).select();
                                        } else {
                                            // Only test users see the configured business and
                                            // condition codes appended to the failure text.
                                            if (app.getMemberProfile().isTestUser()) {
                                                devInfo = busySwitch.getSwitchBusiness() + " > " + busySwitch.getSwitchCondition();
                                            }
                                            errorMsg = getString(R.string.call_car_switch_condition_fail) + devInfo;

                                            JDialog.showDialog(CallCarActivity.this, getString(R.string.note),
                                                    errorMsg, -1, new Object[]{CallCarActivity.this.getString(R.string.iknow), new DialogInterface.OnClickListener() {
                                                        @Override
                                                        public void onClick(DialogInterface dialog, int which) {
                                                            dialog.dismiss();
                                                        }
                                                    }
                                                    });
                                        }
                                    } else {
                                        if (app.getMemberProfile().isTestUser()) {
                                            devInfo = busySwitch.getSwitchBusiness();
                                        }
                                        errorMsg = getString(R.string.call_car_switch_business_fail) + devInfo;

                                        JDialog.showDialog(CallCarActivity.this, getString(R.string.note),
                                                errorMsg, -1, new Object[]{CallCarActivity.this.getString(R.string.iknow), new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialog, int which) {
                                                        dialog.dismiss();
                                                    }
                                                }
                                                });
                                    }
                                } catch (Exception e) {
                                    JDialog.showDialog(CallCarActivity.this, getString(R.string.note),
                                            busySwitch.getFailMessage(),getString(R.string.iknow), null, new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    dialog.dismiss();
                                                }
                                            }, false, null, -1);
                                }
                            }
                        }, -1);
            } catch (Exception e) {
                FirebaseCrashlytics.getInstance().recordException(e);
            }
        } else {
            JDialog.showDialog(this, getString(R.string.note),
                    dispatchInfo.getSelectedCondition().getNoCarMsg(), -1,
                    new Object[]{getString(R.string.ok), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    }
                    });
        }
    }

    private void showStopNoOffAddrDialog() {
        JDialog.showDialog(this, getString(R.string.note), getString(R.string.call_car_no_destination_msg),
                getString(R.string.iknow), getString(R.string.to_edit), new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }, true, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // When scheme data supplies both origin and destination as address-only,
                        // the edit button returns without opening the place picker.
                        if (app.getSchemeData() != null && app.getSchemeData().getSerializable("origin_address_only") != null && app.getSchemeData().getSerializable("destination_address_only") != null) {
                            return;
                        }

                        // Appends a null entry at the end of dispatchInfo's own point list before
                        // it is handed to PlaceActivity; the list grows by one on every tap.
                        dispatchInfo.getPoint().add(dispatchInfo.getPoint().size(), null);

                        Intent intent = new Intent(CallCarActivity.this, PlaceActivity.class);
                        Bundle bundle = new Bundle();
                        bundle.putSerializable("point", dispatchInfo.getPoint());
                        bundle.putInt("target", 1);
                        bundle.putSerializable("disp_msg", dispatchInfo.getDriverText());
                        bundle.putString("addr_desc", dispatchInfo.getExtraMessage());
                        intent.putExtras(bundle);
                        // The picked place comes back with request code 7.
                        startActivityForResult(intent, 7);
                    }
                }, -1);
    }

    private void showEditDestDialog() {
        // The time is stored before the alert is shown, whichever button the user then picks.
        lastTimeShowEditDestAlert = System.currentTimeMillis();
        JDialog.showDialog(this, getString(R.string.note), getString(R.string.call_car_edit_destination_msg),
                getString(R.string.iknow), getString(R.string.to_edit), new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }, true, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // When scheme data supplies both origin and destination as address-only,
                        // the edit button returns without opening the place picker.
                        if (app.getSchemeData() != null && app.getSchemeData().getSerializable("origin_address_only") != null && app.getSchemeData().getSerializable("destination_address_only") != null) {
                            return;
                        }

                        // Appends a null entry at the end of dispatchInfo's own point list before
                        // it is handed to PlaceActivity; the list grows by one on every tap.
                        dispatchInfo.getPoint().add(dispatchInfo.getPoint().size(), null);

                        Intent intent = new Intent(CallCarActivity.this, PlaceActivity.class);
                        Bundle bundle = new Bundle();
                        bundle.putSerializable("point", dispatchInfo.getPoint());
                        bundle.putInt("target", 1);
                        bundle.putSerializable("disp_msg", dispatchInfo.getDriverText());
                        bundle.putString("addr_desc", dispatchInfo.getExtraMessage());
                        intent.putExtras(bundle);
                        startActivityForResult(intent, 7);
                    }
                }, -1);
    }

    private void doDispatch() {
        // The call-car timer is stopped before the request goes out.
        stopCallcarTimer();

        // The loading indicator is skipped once the activity is going away, but the dispatch
        // request is still sent.
        if (!isDestroy() && !isFinishing()) {
            JDialog.showLoading(this);
        }
        DoDispatch doDispatch = new DoDispatch(app, doDispatchHandler);
        doDispatch.executeOnExecutor(Executors.newSingleThreadExecutor(), dispatchInfo);
        // The stored timestamp is reset to an empty string, not removed.
        businessSetting.edit().putString("PayPushTimeStamp", "").apply();

        // The request is kept as dispatchInfo's string form under last_dispatch_info.
        pickTeamSetting.edit().putString("last_dispatch_info", dispatchInfo.toString()).apply();
    }

    private void showDispatchDialog() {
        // inDispatch is set even when the activity is finishing and no dialog is shown; only the
        // dialog's dismiss clears it.
        inDispatch = true;

        if (!isDestroy() && !isFinishing()) {
            dispatchDialog = new DispatchDialog(CallCarActivity.this, app, dispatchInfo) {
                @Override
                public void dismiss() {
                    super.dismiss();

                    // Closing the dispatch dialog drops every pending callback on the timeout
                    // handler, so no timeout fires after it is gone, and clears inDispatch.
                    dispatchTimeOutHandler.removeCallbacksAndMessages(null);
                    inDispatch = false;
                }
            };

            dispatchDialog.show();
        }
    }

    private void dismissDispatchDialog() {
        // Null until showDispatchDialog has created a dialog.
        if (dispatchDialog != null) {
            dispatchDialog.dismiss();
        }
    }

    @Override
    protected void onFocusWorkGetState() {
        // State 2 clears the member's cached coupon list before the base class handles the state.
        if (app.getFocusWork().getState() == 2) {
            //reset coupon list
            app.getMemberProfile().setCoupon(null);
        }

        super.onFocusWorkGetState();
    }

    @Override
    protected void onFocusWorkSearchFail() {
        // Records when the last search found no car.
        pickTeamSetting.edit().putLong("last_no_car", System.currentTimeMillis()).apply();

        // The work is removed using the focus work's id before the focus work is replaced with an
        // empty Work; reversing these would use the new Work's id.
        removeWorkByWorkId(app.getFocusWork().getWorkId());
        app.setFocusWork(new Work());

        // Cached fixed fares are dropped only for pre-fare conditions in auto discount mode.
        if (dispatchInfo.getSelectedCondition().isPreFare() && dispatchInfo.getPreFare().getDiscountMode().equals("auto")) {
            fixFarehashMap.clear();
        }

        // The busy switch dialog is raised before the dispatch dialog is dismissed.
        showBusySwitchDialog();
        dismissDispatchDialog();

        setTip();

        // Refreshes the busy business list for the current origin after a failed search.
        doCheckBusy();
    }

    private void setSlideBottomLayoutHeight() {
        // Map height is the screen height minus the slide panel plus the pay method bar; for
        // example 2000 - 800 + 150 = 1350.
        int topHeight = findViewById(R.id.constraint).getHeight() - viewSlide.getHeight() + findViewById(R.id.view_paymethod).getHeight();

        // The fragment has no view before it is created or after it is destroyed; the height is
        // then left unchanged.
        if (mapFragment.getView() != null) {

            ViewGroup.LayoutParams params = mapFragment.getView().getLayoutParams();
            params.height = topHeight;
            mapFragment.getView().setLayoutParams(params);
        }
    }

    /**
     * Offers changing the pay method (request code 2) or topping up: pay UI 5 opens point top-up
     * (code 9), pay UI 7 opens the discount screen (code 12), and any other pay UI makes the
     * top-up button do nothing.
     */
    private void showMPonitNullBalanceDialog(String msg) {
        JDialog.showDialog(this, getString(R.string.note),
                msg, -1, new Object[]{getString(R.string.mpoint_change_paymethod), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent(CallCarActivity.this, PaySelectPaymethod.class);
                        Bundle bundle = new Bundle();
                        bundle.putSerializable("paymethod", dispatchInfo.getSelectedCondition().getPayMethod());
                        bundle.putInt("selected_paymethod", dispatchInfo.getPayMethodIndex());
                        if (dispatchInfo.getSelectedPayMethod().getPayUi() == 1) {
                            // Only pay UI 1 passes a card id, an empty string when no card is
                            // selected.
                            bundle.putString("selected_card_id", dispatchInfo.getCreditCard() == null ? "" : dispatchInfo.getCreditCard().getId());
                        }
                        bundle.putSerializable("originAddr", dispatchInfo.getOrigin());
                        intent.putExtras(bundle);
                        CallCarActivity.this.startActivityForResult(intent, 2);
                    }
                }, getString(R.string.mpoint_add), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (dispatchInfo.getSelectedPayMethod().getPayUi() == 5) {
                            Intent intent = new Intent(CallCarActivity.this, ActivityPointAdd.class);
                            Bundle bundle = new Bundle();
                            bundle.putString("mode", "0");
                            intent.putExtras(bundle);
                            CallCarActivity.this.startActivityForResult(intent, 9);
                        } else if (dispatchInfo.getSelectedPayMethod().getPayUi() == 7) {
                            Intent intent = new Intent(CallCarActivity.this, ActivityDiscountMain.class);
                            Bundle bundle = new Bundle();
                            bundle.putString("mode", "5");
                            bundle.putSerializable("signing", dispatchInfo.getDiscountSigning());
                            intent.putExtras(bundle);
                            CallCarActivity.this.startActivityForResult(intent, 12);
                        }
                    }
                }
                });
    }

    /**
     * Adding an EZPay card uses startActivity, so no result returns to this screen; changing the
     * pay method returns with request code 2.
     */
    private void showEditEZPayDialog() {
        JDialog.showDialog(this, getString(R.string.note), getString(R.string.mpay_ez_pay_binding_msg), -1,
                new Object[]{getString(R.string.mpoint_change_paymethod), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        Intent intent = new Intent(CallCarActivity.this, PaySelectPaymethod.class);
                        Bundle bundle = new Bundle();
                        bundle.putSerializable("paymethod", dispatchInfo.getSelectedCondition().getPayMethod());
                        bundle.putInt("selected_paymethod", dispatchInfo.getPayMethodIndex());
                        if (dispatchInfo.getSelectedPayMethod().getPayUi() == 1) {
                            bundle.putString("selected_card_id", dispatchInfo.getCreditCard() == null ? "" : dispatchInfo.getCreditCard().getId());
                        }
                        bundle.putSerializable("originAddr", dispatchInfo.getOrigin());
                        intent.putExtras(bundle);
                        CallCarActivity.this.startActivityForResult(intent, 2);
                    }
                }, getString(R.string.mpay_ez_pay_add), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        Intent intent = new Intent(CallCarActivity.this, PayNewEZPay.class);
                        Bundle bundle = new Bundle();
                        bundle.putString("page", "paymethod");
                        bundle.putSerializable("originAddr", dispatchInfo.getOrigin());
                        intent.putExtras(bundle);
                        CallCarActivity.this.startActivity(intent);
                    }
                }
                });
    }

    private void showErrorDialog(String msg) {
        JDialog.showDialog(this, getString(R.string.note),
                msg, -1, new Object[]{getString(R.string.understand), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }
                });
    }

    /**
     * Three choices: switch condition through setBusySwitch, top up (pay UI 5 or 7 only, codes 9
     * and 12), or change the pay method (code 2).
     */
    private void showBalanceNotEnoughDialog(String msg) {
        JDialog.showDialog(this, getString(R.string.note),
                msg, -1, getString(R.string.call_car_balance_not_enough_change_condition), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        setBusySwitch();
                    }
                }, getString(R.string.call_car_balance_not_enough_add_point), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (dispatchInfo.getSelectedPayMethod().getPayUi() == 5) {
                            Intent intent = new Intent(CallCarActivity.this, ActivityPointAdd.class);
                            Bundle bundle = new Bundle();
                            bundle.putString("mode", "0");
                            intent.putExtras(bundle);
                            CallCarActivity.this.startActivityForResult(intent, 9);
                        } else if (dispatchInfo.getSelectedPayMethod().getPayUi() == 7) {
                            Intent intent = new Intent(CallCarActivity.this, ActivityDiscountMain.class);
                            Bundle bundle = new Bundle();
                            bundle.putString("mode", "5");
                            bundle.putSerializable("signing", dispatchInfo.getDiscountSigning());
                            intent.putExtras(bundle);
                            CallCarActivity.this.startActivityForResult(intent, 12);
                        }
                    }
                }, getString(R.string.call_car_balance_not_enough_change_paymethod), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent(CallCarActivity.this, PaySelectPaymethod.class);
                        Bundle bundle = new Bundle();
                        bundle.putSerializable("paymethod", dispatchInfo.getSelectedCondition().getPayMethod());
                        bundle.putInt("selected_paymethod", dispatchInfo.getPayMethodIndex());
                        if (dispatchInfo.getSelectedPayMethod().getPayUi() == 1) {
                            bundle.putString("selected_card_id", dispatchInfo.getCreditCard() == null ? "" : dispatchInfo.getCreditCard().getId());
                        }
                        bundle.putSerializable("originAddr", dispatchInfo.getOrigin());
                        intent.putExtras(bundle);
                        CallCarActivity.this.startActivityForResult(intent, 2);
                    }
                }
                );
    }
}
