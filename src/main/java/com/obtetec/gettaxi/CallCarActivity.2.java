package com.obtetec.GetTaxi;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationListener;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import com.google.android.material.tabs.TabLayout;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.obtetec.GetTaxi.asynctask.GetDirection;
import com.obtetec.GetTaxi.asynctask.GetPreFare;
import com.obtetec.GetTaxi.asynctask.StopMissionGet;
import com.obtetec.GetTaxi.bean.DirectionBean;
import com.obtetec.GetTaxi.bean.PayCardBean;
import com.obtetec.GetTaxi.bean.PayCouponBean;
import com.obtetec.GetTaxi.bean.PaySigningBean;
import com.obtetec.GetTaxi.bean.PpeNegoMsgBean;
import com.obtetec.GetTaxi.data.ActivityInfo;
import com.obtetec.GetTaxi.data.Address;
import com.obtetec.GetTaxi.data.Business;
import com.obtetec.GetTaxi.data.Condition;
import com.obtetec.GetTaxi.data.CouponSwitch;
import com.obtetec.GetTaxi.data.CustomInfo;
import com.obtetec.GetTaxi.data.PreFare;
import com.obtetec.GetTaxi.data.PrePayBalance;
import com.obtetec.GetTaxi.view.MtaxiButton;
import com.obtetec.util.JDialog;
import com.obtetec.util.Triple;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;

public class CallCarActivity extends DispatchActivity {
    private boolean inDispatch = false;
    private SharedPreferences businessSetting;
    private SharedPreferences bankSetting;
    private Handler dispatchTimeOutHandler;//逾時失敗倒數計時器
    private Runnable dispatchTimeOutRunnable;
    private StopMissionGet getStopMission;
    private ActivityInfo activityInfo;
    private boolean isChangePayMethod; //目前有沒有改付費方式和優惠卷  決定是否要重算預估 Pre
    private HashMap<String, String> estimateFareList;//預估報價底線
    //定價底線
    private HashMap<String, Triple<PreFare, Long, String>> fixFarehashMap = new HashMap<>();
    private MtaxiButton btnCoupon;
    private LinearLayout btnDest;
    private DirectionBean normalDirection;
    private DirectionBean prefareDirection;
    private TabLayout tabBusiness;
    private TextView textSigningBalance;

    /**
     * 計算整段路費+起跳價的Direction
     */
    private GetDirection getDirection;

    /**
     * 取得定價路線、預估里程&時間
     */
    private GetPreFare getPreFare;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without a login the activity stops right after super.onCreate, so no layout is set and
        // findView, setListener and init never run; the view fields and handlers stay null.
        if (!app.isLoginSuccess())
            return;
        setContentView(R.layout.activity_call_car);
        findView();
        setListener();
        init();
    }

    @Override
    protected void onResume() {
        super.onResume();
        registerLocationListener(locationListener);
        // Each resume restarts the full 250 s (250 * 1000 ms) dispatch countdown, because onPause
        // drops every pending callback instead of keeping the time left.
        if (inDispatch)
            dispatchTimeOutHandler.postDelayed(dispatchTimeOutRunnable, 250 * 1000);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // A null token removes every callback and message posted to this handler, not only the
        // timeout.
        if (dispatchTimeOutHandler != null)
            dispatchTimeOutHandler.removeCallbacksAndMessages(null);
    }

    @Override
    protected void onStart() {
        // If super.onStart or starting the timer throws, setBackup is called.
        try {
            super.onStart();
            startCallcarTimer();
        } catch (Exception e) {
            setBackup();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        stopCallcarTimer();
        unregisterLocationListener(locationListener);
        //call car 頁面關閉, 中斷定價
        if (getPreFare != null && getPreFare.getStatus() == AsyncTask.Status.RUNNING)
            getPreFare.cancel(true);
        //call car 頁面關閉, 中斷載點查詢
        if (getStopMission != null && getStopMission.getStatus() == AsyncTask.Status.RUNNING)
            getStopMission.cancel(true);
        //call car 頁面關閉, 中斷計算路費+起跳價
        if (getDirection != null && getDirection.getStatus() == AsyncTask.Status.RUNNING)
            getDirection.cancel(true);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        dismissDispatchDialog();
        if (dispatchTimeOutHandler != null)
            dispatchTimeOutHandler.removeCallbacksAndMessages(null);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 1:
                // Selecting the tab applies the business index that was just returned.
                if (resultCode == RESULT_OK && data.hasExtra("businessIndex")) {
                    dispatchInfo.setBusinessIndex(data.getIntExtra("businessIndex", 0));
                    tabBusiness.getTabAt(dispatchInfo.getBusinessIndex()).select();
                }
                break;
            case 2:
                if (resultCode == RESULT_OK) {
                    dispatchInfo.setPayMethodIndex(data.getIntExtra("paymethod", 0));
                    // The card is saved under "<bfleetId>_<conditionCode>_<payUi>", using the
                    // payUi of the pay method set just above; for example fleet "A", condition "B"
                    // and payUi 3 give "A_B_3".
                    if (data.hasExtra("card_id"))
                        businessSetting.edit()
                                .putString(String.format(Locale.TAIWAN, "%s_%s_%d", dispatchInfo.getSelectedBusiness().getBfleetId(), dispatchInfo.getSelectedCondition().getCode(), dispatchInfo.getSelectedPayMethod().getPayUi()), data.getStringExtra("card_id"))
                                .apply();

                    // This flag is set only for pre-fare conditions, because only those need their
                    // fare estimate worked out again after a pay method change.
                    if (dispatchInfo.getSelectedCondition().isPreFare()) {
                        isChangePayMethod = true;
                    }
                    removeSchemePay();
                    setPaymethod();
                }
                break;
            case 3:
                if (resultCode == RESULT_OK && data.hasExtra("signing") && data.hasExtra("nego")) {
                    PaySigningBean signingBean = (PaySigningBean) data.getSerializableExtra("signing");
                    PpeNegoMsgBean ppeNegoMsgBean = (PpeNegoMsgBean) data.getSerializableExtra("nego");
                    PayCardBean payCardBean = (PayCardBean) data.getSerializableExtra("card_bean");
                    dispatchInfo.setSigning(signingBean);
                    bankSetting.edit().putString("signing_company_id", signingBean.getCompanyId()).apply();
                    dispatchInfo.setNego(ppeNegoMsgBean);
                    // The card bean is kept only for signing mode "3", and only when one was
                    // returned.
                    if (signingBean.getMode().equals("3") && payCardBean != null)
                        dispatchInfo.setCreditCard(payCardBean);
                    setSigning();
                }
                break;
            case 5:
                try {
                    // The result code is never checked here; any return that carries a "coupon"
                    // extra is applied. Any exception in this case is only recorded to
                    // Crashlytics.
                    if (data != null && data.hasExtra("coupon")) {
                        final PayCouponBean couPayCouponBeanponBean = (PayCouponBean) data.getSerializableExtra("coupon");
                        // "noUse" means no coupon. That value is still saved to bankSetting, and
                        // the pre-fare is fetched again straight away.
                        if (!"noUse".equals(couPayCouponBeanponBean.getCoupon())) {
                            // The coupon applies only if the current condition's coupon types
                            // include its callflag; otherwise the switch set up for that callflag
                            // is offered.
                            if (dispatchInfo.getSelectedCondition().getCouponType().contains(couPayCouponBeanponBean.getCallflag())) {
                                bankSetting.edit().putString("coupon", couPayCouponBeanponBean.getCoupon()).apply();
                                dispatchInfo.setCoupon(couPayCouponBeanponBean);
                            } else {
                                final CouponSwitch couponSwitch = (CouponSwitch) app.getDispatchSettings().getCouponSwitch().get(couPayCouponBeanponBean.getCallflag());//如果沒有取到couponSwitch是不會成功的

                                if (couponSwitch != null) {
                                    JDialog.showDialog(this, getString(R.string.note), couponSwitch.getMessage(), getString(R.string.iknow),
                                            getString(R.string.to_edit),
                                            new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    dialog.dismiss();
                                                }
                                            }, true, new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    try {
                                                        final int businessIndex = dispatchInfo.findBusinessIndex(couponSwitch.getSwitchBusiness());
                                                        String alertMsg;

                                                        if (businessIndex >= 0 && businessIndex < dispatchInfo.getBusiness().size()) {
                                                            Business business = dispatchInfo.getBusiness(businessIndex);

                                                            int conditionIndex = dispatchInfo.findConditionIndex(business, couponSwitch.getSwitchCondition());

                                                            if (conditionIndex >= 0 && conditionIndex < dispatchInfo.getBusiness(businessIndex).getCondition().size()) {
                                                                Condition condition = business.getCondition(conditionIndex);

                                                                int paymethodIndex = dispatchInfo.findPaymethodIndex(condition, couponSwitch.getSwitchPaymethod());

                                                                int lastPayMethod;
                                                                if (paymethodIndex >= 0 && paymethodIndex < condition.getPayMethod().size())
                                                                    lastPayMethod = paymethodIndex;
                                                                else//如果付費方式無法成功轉換
                                                                    lastPayMethod = businessSetting.getInt(String.format("%s_%s", business.getBfleetId(), condition.getCode()), -1);

                                                                // Whether it came from the switch or from the saved
                                                                // choice, the pay method is clamped into range, and
                                                                // 0 is used when neither is valid; with 3 pay
                                                                // methods, an index of -1 or 5 becomes 0.
                                                                lastPayMethod = lastPayMethod >= 0 && lastPayMethod < condition.getPayMethod().size() ? lastPayMethod : 0;

                                                                dispatchInfo.setBusinessIndex(businessIndex);
                                                                dispatchInfo.setConditionIndex(conditionIndex);
                                                                dispatchInfo.setPayMethodIndex(lastPayMethod);

                                                                // The new selection is saved before the tab is
                                                                // selected. The return skips the failure alert
                                                                // below.
                                                                writeSelection();
                                                                bankSetting.edit().putString("coupon", couPayCouponBeanponBean.getCoupon()).apply();
                                                                tabBusiness.getTabAt(businessIndex).select();
                                                                return;
                                                            }
                                                            // Test users also see the target business and
                                                            // condition names after the alert text.
                                                            alertMsg = getString(R.string.call_car_switch_condition_fail) + (app.getMemberProfile().isTestUser() ? couponSwitch.getSwitchBusiness() + " > "+ couponSwitch.getSwitchCondition() : "");
                                                        } else {
                                                            alertMsg = getString(R.string.call_car_switch_business_fail) + (app.getMemberProfile().isTestUser() ?  couponSwitch.getSwitchBusiness() : "");
                                                        }
                                                        JDialog.showDialog(CallCarActivity.this, getString(R.string.note), alertMsg, -1,
                                                                new Object[]{getString(R.string.iknow), new DialogInterface.OnClickListener() {
                                                                    @Override
                                                                    public void onClick(DialogInterface alertDialog, int alertWhich) {
                                                                        alertDialog.dismiss();
                                                                    }
                                                                }});
                                                    } catch (Exception e) {
                                                        showCouponDisableAlert(couponSwitch.getFailMessage());
                                                    }
                                                }
                                            }, -1);
                                } else {
                                    showCouponDisableAlert(getString(R.string.call_car_callflag_coupon_disable));
                                }
                            }
                            // This runs as soon as the switch dialog is shown, before the user
                            // answers it; in that branch the coupon has not been put on
                            // dispatchInfo.
                            setCoupon();
                        } else {
                            bankSetting.edit().putString("coupon", couPayCouponBeanponBean.getCoupon()).apply();
                            dispatchInfo.setCoupon(null);
                            btnCoupon.setText(getString(R.string.esigning_bill_select_coupon_no_use));
                            if (dispatchInfo.getSelectedCondition().isPreFare())
                                getPreFare();
                        }
                    }
                } catch (Exception e) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                }
                break;
            case 6:
                if (resultCode == RESULT_OK) {
                    if (data.hasExtra("ps"))
                        dispatchInfo.setExtraMessage(data.getStringExtra("ps"));
                    if (data.hasExtra("driverCannedMessage"))
                        dispatchInfo.setDriverText((HashMap) data.getSerializableExtra("driverCannedMessage"));
                    setDriverMessage();
                }
                break;
            case 7:
                if (resultCode == RESULT_OK) {
                    if (data.hasExtra("point"))
                        dispatchInfo.setPoint((ArrayList<Address>) data.getSerializableExtra("point"));
                    if (data.hasExtra("disp_msg"))
                        dispatchInfo.setDriverText((HashMap) data.getSerializableExtra("disp_msg"));
                    if (data.hasExtra("addr_desc"))
                        dispatchInfo.setExtraMessage(data.getStringExtra("addr_desc"));

                    // New stops make the cached routes and both fare maps stale, so they are
                    // cleared before setBusiness and getArriveTime build them again.
                    normalDirection = null;
                    prefareDirection = null;
                    estimateFareList = null;
                    fixFarehashMap.clear();
                    if (dispatchInfo.getDestination() == null)
                        btnDest.setVisibility(View.GONE);
                    setBusiness();
                    setSlideBottomLayoutHeight();
                    getArriveTime();
                    setDriverMessage();
                } else {
                    // On cancel, null placeholders left in the stop list are removed so that only
                    // real addresses remain.
                    for (Iterator<Address> iterator = dispatchInfo.getPoint().iterator(); iterator.hasNext();) {
                        Address address = iterator.next();
                        if (address == null) {
                            iterator.remove();
                        }
                    }
                }
                break;
            case 9:
                getMPointBalance();
                break;
            case 10:
                if (dispatchInfo.getBusiness() != null) {
                    // payUi 5 refreshes the MPoint balance; payUi 7 refreshes the discount balance
                    // only when a discount signing exists.
                    if (dispatchInfo.getSelectedPayMethod().getPayUi() == 5)
                        getMPointBalance();
                    else if(dispatchInfo.getSelectedPayMethod().getPayUi() == 7 && dispatchInfo.getDiscountSigning() != null)
                        getDiscountBalance();
                    setPaymethod();
                }
                break;
            case 11:
                // Unlike case 2, the result code is not checked, and data is read directly.
                dispatchInfo.setPayMethodIndex(data.getIntExtra("paymethod", 0));
                if (data.hasExtra("card_id"))
                    businessSetting.edit()
                            .putString(String.format(Locale.TAIWAN, "%s_%s_%d", dispatchInfo.getSelectedBusiness().getBfleetId(), dispatchInfo.getSelectedCondition().getCode(), dispatchInfo.getSelectedPayMethod().getPayUi()), data.getStringExtra("card_id"))
                            .apply();
                setPaymethod();
                break;
            case 12:
                // A payUi 7 without a discount signing first fetches the signing list of type "5".
                if (dispatchInfo.getSelectedPayMethod().getPayUi() == 7 && dispatchInfo.getDiscountSigning() == null)
                    getSigningListV2("5");
                getDiscountBalance();
                break;
            case 13:
                if (dispatchInfo != null && dispatchInfo.getIsCarCallAgent() != null)
                    setCallCarAgent();
                break;
            case 14:
                // Reimbursement (payUi 8): with no signing yet, the list of type "4" is fetched;
                // otherwise the returned signing and card replace the current ones only on
                // RESULT_OK, and only when they are non-null.
                if (dispatchInfo.getSelectedPayMethod().getPayUi() == 8) {
                    if (dispatchInfo.getReimburseSigning() == null) {
                        getSigningListV2("4");
                    } else {
                        if (resultCode == RESULT_OK) {
                            PaySigningBean paySigningBean = (PaySigningBean) data.getSerializableExtra("signing");
                            PayCardBean payCardBean = (PayCardBean) data.getSerializableExtra("card_bean");

                            if (paySigningBean != null)
                                dispatchInfo.setReimburseSigning(paySigningBean);
                            if (payCardBean != null)
                                dispatchInfo.setCreditCard(payCardBean);
                        }
                    }
                }
                break;
        }
    }

    @Override
    public void onBackPressed() {
        // Back returns the edited dispatchInfo with RESULT_CANCELED, so the caller can keep the
        // changes made here.
        Intent intent = new Intent();
        Bundle bundle = new Bundle();
        bundle.putSerializable("dispatchInfo", dispatchInfo);
        intent.putExtras(bundle);
        setResult(RESULT_CANCELED, intent);
        super.onBackPressed();
    }

    /**
     * 折扣餘額
     */
    public static PrePayBalance discountBalance = new PrePayBalance();
    public static long lastTimeGetDiscountBalance = 0L;

    /**
     * 取得折扣餘額，付款方式為 7 時顯示餘額
     */
    private final OnTaskCompleted<PrePayBalance> getDiscountBalanceHandler = new OnTaskCompleted<PrePayBalance>() {
        @Override
        public void onTaskCompleted(PrePayBalance balance) {
            if (balance != null) {
                // The timestamp and cached balance change only on a non-null result, so a failed
                // fetch keeps the previous values.
                lastTimeGetDiscountBalance = System.currentTimeMillis();
                discountBalance = balance;
                // The balance is shown only if payUi is still 7 when the result arrives;
                // "@balance" in the string is replaced with the number.
                if (dispatchInfo.getSelectedPayMethod().getPayUi() == 7) {
                    textSigningBalance.setText(getString(R.string.mpoint_balance_note).replace("@balance", String.valueOf(discountBalance.getBalance())));
                    textSigningBalance.setVisibility(View.VISIBLE);
                }
            }
        }
    };

    /**
     * 依客戶類型設定代叫車提示
     */
    private final OnTaskCompleted<CustomInfo> getCustomInfoHandler = new OnTaskCompleted<CustomInfo>() {
        @Override
        public void onTaskCompleted(CustomInfo bean) {
            // Only the "normal" and "shop" customer types set the agent alert, and other types are
            // ignored. With several matching entries, each one calls setCallCarAgentAlert in turn.
            if (bean != null && bean.typeList != null && bean.typeList.size() > 0) {
                for (CustomInfo.CustomTypeList typeList : bean.typeList) {
                    switch (typeList.getCustType()) {
                        case "normal":
                        case "shop":
                            setCallCarAgentAlert(typeList);
                            break;
                    }
                }
            }
        }
    };

    /**
     * 取得活動訊息
     */
    private final OnTaskCompleted<ActivityInfo> getActivityInfoHandler = new OnTaskCompleted<ActivityInfo>() {
        @Override
        public void onTaskCompleted(ActivityInfo activityInfo) {
            CallCarActivity.this.activityInfo = activityInfo == null ? null : activityInfo;
        }
    };

    /**
     * reimburse 客戶保轉址
     */
    private final OnTaskCompleted<String> getPaymentRedirectionHandler = new OnTaskCompleted<String>() {
        @Override
        public void onTaskCompleted(String redirectUrl) {
            // The loading dialog is closed whatever the result.
            JDialog.cancelLoading();
            //只有在付款方式為 8 且尚無報帳簽單時，才儲存轉址
            if (redirectUrl != null && redirectUrl.length() > 0 && dispatchInfo.getSelectedPayMethod().getPayUi() == 8 && dispatchInfo.getReimburseSigning() == null)
                app.getMemberProfile().setReimburseUrl(redirectUrl);
        }
    };

    /**
     * Every callback ignores its event. The listener is registered in onResume and removed in
     * onStop.
     */
    private LocationListener locationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {

        }

        @Override
        public void onProviderEnabled(String provider) {

        }

        @Override
        public void onProviderDisabled(String provider) {

        }
    };

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        //每次手指按到螢幕關閉舊的叫車timer，並開啟新的timer
        stopCallcarTimer();
        startCallcarTimer();
        return super.onTouchEvent(event);
    }
}
