package com.obtetec.GetTaxi;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import com.google.android.gms.maps.model.Marker;
import com.google.android.material.tabs.TabLayout;
import com.obtetec.GetTaxi.Signing.EditSigning;
import com.obtetec.GetTaxi.asynctask.GetActivityInfo;
import com.obtetec.GetTaxi.asynctask.GetCustomInfo;
import com.obtetec.GetTaxi.asynctask.GetPaymentRedirection;
import com.obtetec.GetTaxi.asynctask.SendInviteData;
import com.obtetec.GetTaxi.asynctask.SetActivity;
import com.obtetec.GetTaxi.bean.PaySigningBean;
import com.obtetec.GetTaxi.data.ActivityInfo;
import com.obtetec.GetTaxi.data.Address;
import com.obtetec.GetTaxi.data.Business;
import com.obtetec.GetTaxi.data.BusySwitch;
import com.obtetec.GetTaxi.data.Condition;
import com.obtetec.GetTaxi.data.CustomButton;
import com.obtetec.GetTaxi.data.CustomInfo;
import com.obtetec.GetTaxi.data.PayMethod;
import com.obtetec.GetTaxi.data.PrePayBalance;
import com.obtetec.GetTaxi.mPoint.ActivityPointAdd;
import com.obtetec.GetTaxi.view.MtaxiButton;
import com.obtetec.util.DrawableUtil;
import com.obtetec.util.JDialog;
import java.util.ArrayList;
import java.util.concurrent.Executors;

public class CallCarActivity extends DispatchActivity {
    private TabLayout tabBusiness;
    // 起訖按鈕
    private LinearLayout btnDest;
    private SharedPreferences bankSetting;
    private ActivityInfo activityInfo;
    private String arriveTime="0";
    private MtaxiButton btnCallCarAgent;
    private MtaxiButton btnPayMethod;
    private boolean isCallCarAgentEnable;
    private TextView titleSigning;
    private TextView textSigningBalance;
    /**
     * Static, so one balance is shared by every instance of this screen.
     */
    public static PrePayBalance discountBalance = new PrePayBalance();

    private CountDownTimer callcarTimer;
    private ConstraintLayout constraintLayout;
    /**
     * The result may be null, and showActivityAlert then shows nothing.
     */
    private final OnTaskCompleted<ActivityInfo> getActivityInfoHandler = new OnTaskCompleted<ActivityInfo>() {
        @Override
        public void onTaskCompleted(ActivityInfo activityInfo) {

            CallCarActivity.this.activityInfo = activityInfo == null ? null : activityInfo;

        }
    };
    // 叫車draw
    private Marker markerOrigin;

    // camera toolkit
    private com.google.android.gms.maps.GoogleMap mapView;
    private com.google.android.gms.maps.CameraUpdate cameraUpdate;
    // 目的地
    private String textDestination;
    private TextView textDestAddr;

    /**
     * The second button opens signing editing with request code 3 and carpool_mode 0, passing the
     * current signing and nego.
     */
    private void showCreditSigningNoCreditCardDialog() {
        JDialog.showDialog(this, getString(R.string.note)
                , getString(R.string.esigning_creditpay_not_selected), -1
                , new Object[] {
                        getString(R.string.iknow),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        },
                        getString(R.string.esigning_creditpay_selected_title),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Intent intent = new Intent(CallCarActivity.this, EditSigning.class);
                                Bundle bl = new Bundle();
                                bl.putSerializable("signing", dispatchInfo.getSigning());
                                bl.putSerializable("nego", dispatchInfo.getNego());
                                bl.putInt("carpool_mode", 0);
                                intent.putExtras(bl);
                                startActivityForResult(intent, 3);
                            }
                        }
                });
    }

    /**
     * 上下車重新對齊
     */
    private void setConstraints() {
        // Uses the first and last points as origin and destination, so at least one point is
        // needed. With a single point both latitudes match and the else branch applies.
        double latOrigin = ((Address) dispatchInfo.getPoint().get(0)).getLocation().latitude;
        double latDest = ((Address) dispatchInfo.getPoint().get(dispatchInfo.getPoint().size() - 1)).getLocation().latitude;

        ConstraintSet set = new ConstraintSet();
        set.clone(constraintLayout);

        // tags return to default
        set.clear(R.id.btn_dest,ConstraintSet.TOP);
        set.clear(R.id.btn_dest,ConstraintSet.BOTTOM);

        // If the origin is north of the destination, the destination button sits above the slide
        // menu, with its bottom 10 on the menu's top. Otherwise its top is aligned 10 below the
        // menu's top. Both cases keep a left margin of 15.
        if (latOrigin > latDest) {
            set.connect(R.id.btn_dest
                    , ConstraintSet.BOTTOM
                    , R.id.view_slide_menu
                    , ConstraintSet.TOP
                    , 10);
            set.connect(R.id.btn_dest
                    , ConstraintSet.LEFT
                    , R.id.view_slide_menu
                    , ConstraintSet.LEFT
                    , 15);
        } else {
            set.connect(R.id.btn_dest
                    , ConstraintSet.TOP
                    , R.id.view_slide_menu
                    , ConstraintSet.TOP
                    , 10);
            set.connect(R.id.btn_dest
                    , ConstraintSet.LEFT
                    , R.id.view_slide_menu
                    , ConstraintSet.LEFT
                    , 15);
        }
        set.applyTo(constraintLayout);
    }

    private void startCallcarTimer() {
        // The call-car timer runs only in the package com.obtetec.callcar. Elsewhere both start and
        // stop do nothing.
        if (!"com.obtetec.callcar".equals(getPackageName())) {
            return;
        }
        if (callcarTimer == null) {
            // The timeout is in seconds, so 30 gives 30000 ms. Ticks are ignored and the screen
            // closes when it ends. The timer is built once, and each start() restarts the same
            // countdown.
            callcarTimer = new CountDownTimer(app.getDispatchSettings().getCallCarInfo().getTimeout() * 1000, 1000) {
                @Override
                public void onTick(long millisUntilFinished) {
                }

                @Override
                public void onFinish() {
                    CallCarActivity.this.finish();
                }
            };
        }

        callcarTimer.start();
    }

    private void stopCallcarTimer() {
        if (!"com.obtetec.callcar".equals(getPackageName())) {
            return;
        }
        if (callcarTimer != null) {
            callcarTimer.cancel();
        }
    }

    private void mapClear() {
        if (mapView == null) {
            return;
        }
        mapView.clear();
    }

    private void moveCamera(com.google.android.gms.maps.CameraUpdate update) {
        if (mapView == null) {
            return;
        }
        // On API 24 and up, the camera is not moved in multi-window mode, and move errors are
        // swallowed. Older APIs call moveCamera directly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            if (isInMultiWindowMode()) {
                return;
            }
            try {
                mapView.moveCamera(update);
            } catch (Exception e) {
            }
        } else {
            mapView.moveCamera(update);
        }
    }

    private void sendInviteData() {
        // Invite data is sent only when the member profile has an invite mission.
        if (this.app.getMemberProfile().isInviteMission()) {
            SendInviteData task = new SendInviteData(this.app);
            SendInviteData.Request request = task.new Request(dispatchInfo.getSelectedCondition().getDynamicFlag());
            // Each request gets its own new single-thread executor, so requests do not queue
            // behind each other.
            task.executeOnExecutor(Executors.newSingleThreadExecutor(), request);

        }
    }

    /**
     * The message text comes from dispatch settings. Adding value opens point top-up in mode "0"
     * with request code 9.
     */
    private void showPurseCheckDialog() {
        JDialog.showDialog(this, getString(R.string.note)
                , app.getDispatchSettings().getPurseMinusMsg(), -1
                , new Object[] {getString(R.string.skip), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }, getString(R.string.call_car_purse_check_add_value), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent(CallCarActivity.this, ActivityPointAdd.class);
                        Bundle b = new Bundle();
                        b.putString("mode", "0");
                        intent.putExtras(b);

                        startActivityForResult(intent, 9);
                    }
                }});
    }

    /**
     * Switches to the business, condition and pay method named by the busy-switch entry for the
     * selected condition's busy-jump key. If the business or condition is not found or is out of
     * range, it returns with nothing changed.
     */
    private void setBusySwitch() {
        BusySwitch switchBS = (BusySwitch) app.getDispatchSettings().getBusySwitch()
                .get(dispatchInfo.getSelectedCondition().getBusyJump());
        int switchTabIndex = dispatchInfo.findBusinessIndex(switchBS.getSwitchBusiness());
        if (switchTabIndex < 0 || switchTabIndex >= dispatchInfo.getBusiness().size()) {
            return;
        }
        Business business = dispatchInfo.getBusiness(switchTabIndex);
        int switchCondIndex = dispatchInfo.findConditionIndex(business, switchBS.getSwitchCondition());
        if (switchCondIndex < 0 || switchCondIndex >= dispatchInfo.getBusiness(switchTabIndex).getCondition().size()) {
            return;
        }

        Condition condition = business.getCondition(switchCondIndex);
        int switchPayMethodIndex = dispatchInfo.findPaymethodIndex(condition, switchBS.getSwitchPaymethod());

        PayMethod selectedPayMethod = dispatchInfo.getSelectedPayMethod();
        // This overrides the configured pay method with one of the same payUi as the current
        // selection, so the user keeps the same kind of payment. The loop does not break, so the
        // last match wins.
        for (int i = 0; i < dispatchInfo.getBusiness(switchTabIndex).getCondition(switchCondIndex).getPayMethod().size(); i++) {
            PayMethod payMethod = dispatchInfo.getBusiness(switchTabIndex).getCondition(switchCondIndex).getPayMethod().get(i);
            if (selectedPayMethod.getPayUi() == payMethod.getPayUi()) {
                switchPayMethodIndex = i;
            }
        }
        // If neither the config nor the payUi match gives a valid index, the first pay method is
        // used.
        if (switchPayMethodIndex < 0 || switchPayMethodIndex >= condition.getPayMethod().size()) {
            switchPayMethodIndex = 0;
        }

        dispatchInfo.setBusinessIndex(switchTabIndex);
        dispatchInfo.setConditionIndex(switchCondIndex);
        dispatchInfo.setPayMethodIndex(switchPayMethodIndex);
       writeSelection();
       // 切換付款方式要重選使用票券
       tabBusiness.getTabAt(switchTabIndex).select();
       // An empty saved coupon makes setCoupon start with no coupon under the new selection.
       bankSetting.edit().putString("coupon", "").apply();
       setCoupon();
    }

    private ArrayList<PaySigningBean> filterSigning(ArrayList<PaySigningBean> signList) {
        // 排除 mode 4、5
        ArrayList<PaySigningBean> filterList = new ArrayList<>();
        // Always returns a new list and never null. Null or empty input gives an empty list, and
        // the input list is not changed.
        if (signList != null && signList.size() > 0) {
            for (PaySigningBean bean : signList) {
                if (bean.getMode().equals("5") || bean.getMode().equals("4")) {
                    continue;
                }
                filterList.add(bean);
            }
        }

        return filterList;
    }

    /*** 優惠車隊 ***/
    private void showDiscountView() {
        titleSigning.setVisibility(View.GONE);
        textSigningBalance.setVisibility(View.VISIBLE);
        // The "@balance" placeholder in the note string is replaced by the discount balance, e.g.
        // 120 gives the note with 120 in place.
        textSigningBalance.setText(this.getString(R.string.mpoint_balance_note).replace("@balance", String.valueOf(discountBalance.getBalance())));
     }

     private void setCallCarAgent() {
        // INVISIBLE rather than GONE keeps the button's layout space when hidden.
        btnCallCarAgent
                .setVisibility(
                        isCallCarAgentEnable && dispatchInfo.getSelectedCondition().isShowCallCarAgent()
                                ? View.VISIBLE
                                : View.INVISIBLE);

        // When agent calling is on ("1"), the pay method button is locked and the pay method is
        // re-applied. Otherwise the button is clickable again.
        if (dispatchInfo.getSelectedCondition().isShowCallCarAgent() && dispatchInfo.getIsCarCallAgent().equals("1")) {
            btnCallCarAgent.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_box_check, 0, R.drawable.ic_arrow_down_small_red, 0);

            btnPayMethod.setClickable(false);
            setPaymethod();
        } else {
            btnPayMethod.setClickable(true);
            btnCallCarAgent.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_box_no_check, 0, R.drawable.ic_arrow_down_small_red, 0);
        }
    }

    private void getCustomInfo(String flag) {
        GetCustomInfo task = new GetCustomInfo(app, getCustomInfoHandler);
        GetCustomInfo.Request request = task.new Request(flag);
        task.executeOnExecutor(Executors.newSingleThreadExecutor(), request);
    }
    private void getActivityInfo_2() {
        GetActivityInfo task = new GetActivityInfo(app, getActivityInfoHandler);
        task.executeOnExecutor(Executors.newSingleThreadExecutor(), new String[0]);
    }
    private void getPaymentRedirection() {
        // The loading dialog is shown before the redirection request for the selected payUi
        // starts.
        JDialog.showLoading(this);
        GetPaymentRedirection task = new GetPaymentRedirection(app, getPaymentRedirectionHandler);
        GetPaymentRedirection.Request request = task.new Request(dispatchInfo.getSelectedPayMethod().getPayUi());
        task.executeOnExecutor(Executors.newSingleThreadExecutor(), request);

    }

    private void setActivity(String url) {
        SetActivity task = new SetActivity(app);
        SetActivity.Request request = task.new Request(url);
        task.executeOnExecutor(Executors.newSingleThreadExecutor(), request);

    }

    private void showPreFareMarker() {
        // Needs both a map and a destination. The map is cleared first so only the new origin
        // marker remains, and its snippet is arriveTime, which starts as "0".
        if (mapView == null || dispatchInfo.getDestination() == null) return;
        mapClear();
        markerOrigin = mapView
                .addMarker(
                        new com.google.android.gms.maps.model.MarkerOptions().icon(DrawableUtil.bitmapDescriptorFromVector(this, R.drawable.marker_origin))
                                .title(dispatchInfo.getOrigin().getDisplay())
                                .snippet(arriveTime)
                                .position(dispatchInfo.getOrigin().getLocation()));
        markerOrigin.showInfoWindow();
        // Centres on the origin at zoom 14.
        cameraUpdate = com.google.android.gms.maps.CameraUpdateFactory
                .newLatLngZoom(dispatchInfo.getOrigin().getLocation(), 14);
        moveCamera(cameraUpdate);
        textDestination = dispatchInfo.getDestination().getAddress();

        btnDest.setVisibility(View.VISIBLE);
        textDestAddr.setText(textDestination);

    }

    private String getSigningBillType() {
        PaySigningBean signingBean = null;
        // payUi 4 reads the signing, 7 the discount signing and 8 the reimburse signing. Any other
        // payUi, or a missing bean, gives "".
        if (dispatchInfo.getSelectedPayMethod().getPayUi() == 4) {
            signingBean = dispatchInfo.getSigning();
        } else if (dispatchInfo.getSelectedPayMethod().getPayUi() == 7) {
            signingBean = dispatchInfo.getDiscountSigning();
        } else if (dispatchInfo.getSelectedPayMethod().getPayUi() == 8) {
            signingBean = dispatchInfo.getReimburseSigning();
        }
        return signingBean != null ? signingBean.getMode() : "";
    }

    private void showCouponDisableAlert(String msg) {
        // 跳出dialog 告知coupon 失效原因
        JDialog.showDialog(
        		this,
                getString(R.string.note),
                msg,
                getString(R.string.iknow),
                null,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                },
                false,
                null,
                -1
        );
    }
    private void setCallCarAgentAlert(final CustomInfo.CustomTypeList list) {
        // The agent option is enabled whatever the message says. An empty message shows no dialog.
        isCallCarAgentEnable = true;
        if (list.getMsg().length() > 0) {
            // A non-empty next-button text adds a second button that asks for custom info again
            // with "updateShop".
            if (list.getNextBtn() != null && list.getNextBtn().length() > 0) {
                JDialog.showDialog(this, getString(R.string.note)
                        , list.getMsg(), -1
                        , new Object[]{
                                getString(R.string.iknow),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                },
                                list.getNextBtn(),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        getCustomInfo("updateShop");
                                    }
                                }
                        });
            } else {
                JDialog.showDialog(this, getString(R.string.note)
                        , list.getMsg(), -1
                        , new Object[]{
                                getString(R.string.iknow),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                },
                        });
            }
        }

    }

    private void showActivityAlert() {
        if(activityInfo != null) {
            // With no pop buttons no dialog is shown, since each button gets its own CustomButton
            // entry.
            if(activityInfo.getPopButtons() != null && activityInfo.getPopButtons().size() > 0) {
                ArrayList<CustomButton> list = new ArrayList<>();
                for(ActivityInfo.PopButtons popButtons : activityInfo.getPopButtons()) {
                    CustomButton customButton = new CustomButton(popButtons.getButtonText(), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Only a "saveDB" button with a non-empty event value posts that
                            // value. Any button clears activityInfo, so the same alert is not
                            // shown again until new info arrives.
                            if (popButtons.getActivity().equals("saveDB") && popButtons.getEventValue().length() > 0) {
                                setActivity(popButtons.getEventValue());
                            }
                            activityInfo = null;
                            dialog.dismiss();
                        }
                    });
                    list.add(customButton);
                }

                Object[] li = list.toArray();
                JDialog.showActivityDialog(this, activityInfo.getTitle(), activityInfo.getContent(), activityInfo.getSecondTitle(), activityInfo.getTips(), -1, li);

            }
        }
    }
}
