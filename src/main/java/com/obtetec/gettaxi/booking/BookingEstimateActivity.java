/*
 * Shows a booking summary built from intent extras (route points, date, contact, pay method, fees,
 * car-type prices and driver message templates) and turns it into a taxi dispatch. onCreate fills
 * the views and stores a business, condition and pay-method choice in the inherited dispatchInfo.
 * When the trip is prepaid it also requests a pre-fare, and it renders car-type and driver-message
 * checkboxes whose choices rewrite the jsonBook booking JSON. Pressing the complete button runs
 * callTaxi, a chain of account and pay-method checks where the first match wins, and then
 * doDispatch starts DoDispatch. doDispatchHandler shows the dispatch dialog, polls each returned
 * work id and arms a 250-second timeout that the lifecycle callbacks clear and re-arm.
 */
package com.obtetec.gettaxi.booking;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.app.NotificationManagerCompat;

import com.google.android.flexbox.FlexDirection;
import com.google.android.flexbox.FlexWrap;
import com.google.android.flexbox.FlexboxLayout;
import com.google.android.flexbox.JustifyContent;
import com.obtetec.gettaxi.DispatchActivity;
import com.obtetec.gettaxi.OnTaskCompleted;
import com.obtetec.gettaxi.R;
import com.obtetec.gettaxi.UiHelper;
import com.obtetec.gettaxi.asynctask.DoDispatch;
import com.obtetec.gettaxi.asynctask.GetMPointBalance;
import com.obtetec.gettaxi.asynctask.GetPreFare;
import com.obtetec.gettaxi.asynctask.GetWorkIdList;
import com.obtetec.gettaxi.asynctask.SendInviteData;
import com.obtetec.gettaxi.asynctask.SigningCheckLmtTask;
import com.obtetec.gettaxi.asynctask.WorkIdCancel;
import com.obtetec.gettaxi.bean.CarTypePriceList;
import com.obtetec.gettaxi.bean.PayCouponBean;
import com.obtetec.gettaxi.bean.PaySigningBean;
import com.obtetec.gettaxi.CallCarActivity;
import com.obtetec.gettaxi.dispatch.DispatchDialog;
import com.obtetec.gettaxi.data.Address;
import com.obtetec.gettaxi.data.BookingOtherFee;
import com.obtetec.gettaxi.data.Business;
import com.obtetec.gettaxi.data.DispatchInfo;
import com.obtetec.gettaxi.data.MPointBalance;
import com.obtetec.gettaxi.data.PayMethod;
import com.obtetec.gettaxi.data.PreFare;
import com.obtetec.gettaxi.data.Work;
import com.obtetec.gettaxi.mPoint.ActivityPointAdd;
import com.obtetec.gettaxi.menu.MenuMember;
import com.obtetec.gettaxi.pay.PayDB;
import com.obtetec.gettaxi.pay.PayNewCreditCard;
import com.obtetec.gettaxi.view.MtaxiButton;
import com.obtetec.util.JDialog;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BookingEstimateActivity extends DispatchActivity {
    public TextView textType, textDate, textFightNumber, textOrigin, textMemo, textDestination, textPassengerData,
            textCost, textCostTitle, textOriginInfo, textContact, textPaymethod, textOther, textTitle;
    public MtaxiButton btnBack, btnComplete;
    /**
     * Route stops in order: index 0 is the origin, the last index is the destination and any index
     * between is a midway stop. The list is replaced from the extras in init and copied into
     * dispatchInfo when the complete button is pressed.
     */
    public ArrayList<Address> point = new ArrayList<>();
    public LinearLayout pointLayout, layoutFight, layoutOther, layoutMemo, layoutMsg, layoutCarType;
    public PayMethod selectedPaymethod;
    /**
     * Extra booking fees from the extras; a fee with id 199 switches the screen to metered pricing
     * in setDetail.
     */
    public ArrayList<BookingOtherFee> otherFees;
    /**
     * condition holds the condition string of the car type chosen last, so the next car-type
     * selection can take it out of the Im_Condotion array before adding its own.
     */
    public String date, fightNumber, type, business, conditionCode, name, phone, condition;
    /**
     * isPrepay starts from the extras and decides whether a pre-fare is requested and which
     * condition code setBusiness uses. inDispatch is true from showDispatchDialog until the
     * dispatch dialog is dismissed, and tells onResume to re-arm the timeout.
     */
    public boolean isPrepay, inDispatch = false, isMeter = false;
    public SharedPreferences businessSetting, bankSetting, pickTeamSetting;
    public int passengers, baggage;
    public JSONObject jsonBook;
    /**
     * The handler and its runnable are created in doDispatchHandler only after a successful
     * dispatch, so both are null before that.
     */
    public Handler dispatchTimeOutHandler;
    public DispatchDialog dispatchDialog;
    public Runnable dispatchTimeOutRunnable;
    /**
     * Selected driver messages keyed by their template index; getMsg joins the values into the
     * extra message sent with the dispatch.
     */
    public HashMap<Integer, String> msgMap;
    public ArrayList<String> msgTemplate;
    public CheckBox checkBox;
    /**
     * Checkboxes built by addDriverMsg, one per message template, in template order.
     */
    public ArrayList<CheckBox> driverViews = new ArrayList<>();
    public ArrayList<CarTypePriceList> carTypePriceList;
    /**
     * Position in carTypePriceList and id of the selected car type. -1 means nothing is selected
     * yet, so the first selection finds no earlier checkbox to clear.
     */
    public int carTypeSelectedIndex = -1, carTypeSelectedId = -1;
    /**
     * Text last appended to the Memo for the chosen car type, kept so it can be stripped out
     * before the next car type's text is added.
     */
    public String cardTypeMsg;

    @Override
    public void onResume() {
        super.onResume();
        // Re-posts the full 250000 ms (250 s) timeout rather than the time left, because onPause
        // removed the pending callback. A dispatch that spans a pause therefore waits longer than
        // 250 s in total.
        if (inDispatch) {
            dispatchTimeOutHandler.postDelayed(dispatchTimeOutRunnable, 250000);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Clears every pending timeout so it cannot fire while the screen is hidden; the handler
        // stays null until a dispatch has succeeded.
        if (dispatchTimeOutHandler != null) {
            dispatchTimeOutHandler.removeCallbacksAndMessages(null);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Dismissing the dialog also runs its overridden dismiss, which clears the timeout handler
        // and resets inDispatch.
        dismissDispatchDialog();
        if (dispatchTimeOutHandler != null) {
            dispatchTimeOutHandler.removeCallbacksAndMessages(null);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without a successful login the method returns before any layout is set, so this instance
        // has no views or listeners.
        if (!app.isLoginSuccess()) {
            return;
        }
        // Views must be found before listeners are attached, and init then fills those views.
        setContentView(R.layout.activity_booking_estimate);
        findView();
        setListener();
        init();
    }

    private void findView() {
        textType = findViewById(R.id.text_type);
        textDate = findViewById(R.id.text_date);
        textFightNumber = findViewById(R.id.text_fight_number);
        textOrigin = findViewById(R.id.text_origin);
        textMemo = findViewById(R.id.text_memo);
        textDestination = findViewById(R.id.text_destination);
        textPassengerData = findViewById(R.id.text_passenger_data);
        textCost = findViewById(R.id.text_cost);
        textCostTitle = findViewById(R.id.text_title_cost);
        btnBack = findViewById(R.id.btn_back);
        pointLayout = findViewById(R.id.point_layout);
        layoutFight = findViewById(R.id.layout_fight);
        btnComplete = findViewById(R.id.btn_complete);
        textOriginInfo = findViewById(R.id.text_origin_info);
        textContact = findViewById(R.id.text_contact);
        textPaymethod = findViewById(R.id.text_paymethod);
        layoutOther = findViewById(R.id.layout_other);
        textOther = findViewById(R.id.text_other);
        textTitle = findViewById(R.id.title);
        layoutMemo = findViewById(R.id.layout_memo);
        layoutMsg = findViewById(R.id.layout_msg);
        layoutCarType = findViewById(R.id.layout_car_type);
    }

    private void setListener() {
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        btnComplete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The route is copied into dispatchInfo before callTaxi, whose checks and the
                // dispatch itself read it from there.
                dispatchInfo.setPoint(point);
                JDialog.showLoading(BookingEstimateActivity.this, app.getString(R.string.waiting));
                callTaxi();
            }
        });
    }

    private void init() {
        // Mode 0 is the private preference mode. The business and pick-team stores hold per-trip
        // flags that callTaxi, doDispatch and doDispatchHandler clear or set.
        businessSetting = getSharedPreferences("BusSetting", 0);
        bankSetting = getSharedPreferences("BankSetting", 0);
        pickTeamSetting = getSharedPreferences("PickTeam", 0);
        if (dispatchInfo == null) {
            dispatchInfo = new DispatchInfo();
        }
        bankSetting = getSharedPreferences("BankSetting", 0);
        businessSetting = getSharedPreferences("BusSetting", 0);
        // setDetail reads the length of fightNumber and name and the first element of point, so
        // these extras, and the pay extra, are required.
        Bundle bundle = getIntent().getExtras();
        date = bundle.getString("date");
        type = bundle.getString("type");
        fightNumber = bundle.getString("fightNumber");
        point = (ArrayList<Address>) bundle.getSerializable("point");
        selectedPaymethod = (PayMethod) bundle.getSerializable("pay");
        msgTemplate = (ArrayList<String>) bundle.getSerializable("msgTemplate");
        carTypePriceList = (ArrayList<CarTypePriceList>) bundle.getSerializable("carTypePriceList");
        name = bundle.getString("name");
        phone = bundle.getString("phone");
        passengers = bundle.getInt("passengers");
        baggage = bundle.getInt("baggage");
        isPrepay = bundle.getBoolean("isPrepay");
        try {
            // jsonBook is only built when a non-empty booking string was passed. A malformed
            // string is rethrown unchecked and ends onCreate with an exception.
            if (bundle.containsKey("jsonBook") && bundle.getString("jsonBook") != null && bundle.getString("jsonBook").length() > 0) {
                jsonBook = new JSONObject(bundle.getString("jsonBook"));
                dispatchInfo.setJsonBookInfo(jsonBook.toString());
            }
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
        otherFees = (ArrayList<BookingOtherFee>) bundle.getSerializable("otherFees");
        // setDetail must run before setBusiness because it can clear isPrepay when a fee with id
        // 199 is present, and both setBusiness and getPreFare read isPrepay. setBusiness must come
        // before getPreFare because the pre-fare request reads the condition and pay method it
        // stores in dispatchInfo.
        setDetail();
        setPayMethod();
        setBusiness();
        getPreFare();
        // addCarType checks the first car type, and that checkbox's listener rewrites jsonBook and
        // calls getPreFare. A prepaid booking with car types can therefore request the fare twice
        // during init.
        addCarType();
        if (msgTemplate != null && msgTemplate.size() > 0) {
            addDriverMsg();
        }
    }

    public final void setPayMethod() {
        // Pay UI 5 needs the mPoint balance, which callTaxi compares against zero and against the
        // pre-fare.
        if (selectedPaymethod.getPayUi() == 5) {
            getMPointBalance();
        }
    }

    private void setDetail() {
        // Build type "173" shows the cost title, cost and memo in green.
        if (app.getString(R.string.appTypeNew).equals("173")) {
            textCostTitle.setTextColor(getResources().getColor(R.color.green));
            textCost.setTextColor(getResources().getColor(R.color.green));
            textMemo.setTextColor(getResources().getColor(R.color.green));
        }
        setPoint(point);
        textType.setText(type);
        textDate.setText(date);
        // The contact line is the name and phone separated by a space, or just the phone when the
        // name is empty; name "A" and phone "09" give "A 09".
        StringBuilder personData = new StringBuilder().append(name);
        if ((name.toString().length() > 0)) {
            personData.append(" ");
        }
        personData.append(phone);
        textContact.setText(personData.toString());
        // An empty flight number hides the whole flight row.
        if (fightNumber.length() == 0) {
            layoutFight.setVisibility(View.GONE);
        } else {
            textFightNumber.setText(fightNumber);
        }
        // Fee names are joined with a space after each one. Any fee with id 199 turns prepay off,
        // so the booking goes out as metered.
        if (otherFees != null && otherFees.size() > 0) {
            layoutOther.setVisibility(View.VISIBLE);
            StringBuilder builder = new StringBuilder();
            for (int i = 0; i < otherFees.size(); i++) {
                builder.append(otherFees.get(i).getName()).append(" ");
                if (otherFees.get(i).getId() == 199) {
                    isPrepay = false;
                }
            }
            textOther.setText(builder.toString());
        }
        textPaymethod.setText(selectedPaymethod.getTitle());
        textPassengerData.setText(app.getString(R.string.booking_estimate_passenger).replace("@passengerNum", String.valueOf(passengers)).replace("@baggage", String.valueOf(baggage)));
        // For a metered booking the cost text and the button switch to the meter wording. When
        // booking JSON exists, its Memo gets the meter label appended and its condition is set to
        // the current condition plus ",$$A10_B".
        if (!isPrepay) {
            try {
                // The JSON is re-parsed from dispatchInfo so the edit lands in the copy sent with
                // the dispatch, while jsonBook keeps its original Memo. optString yields "" rather
                // than null, so the comma is always added: with condition still null the stored
                // value is ",$$A10_B".
                if (dispatchInfo.getJsonBookInfo() != null && jsonBook != null) {
                    JSONObject jsonBookInfo = new JSONObject(dispatchInfo.getJsonBookInfo());
                    String memo = jsonBookInfo.optString("Memo");
                    if (memo != null) {
                        jsonBookInfo.put("Memo", new StringBuilder().append(memo).append(" ").append(app.getString(R.string.booking_estimate_meter)).toString());
                        String cond = jsonBook.optString("Str_Condotion");
                        jsonBookInfo.put("condition", new StringBuilder(condition != null ? condition : "").append(cond != null ? "," : "").append("$$A10_B").toString());
                        dispatchInfo.setJsonBookInfo(jsonBookInfo.toString());
                    }
                }
            } catch (JSONException e) {
                throw new RuntimeException(e);
            }
            textCost.setText(app.getString(R.string.booking_estimate_meter));
            btnComplete.setText(app.getString(R.string.booking_estimate_meter_call_car));
        }
        // A B330 origin gets its own screen title.
        if (point.get(0).isB330()) {
            textTitle.setText(app.getString(R.string.booking_B330_title));
        } else {
            textTitle.setText(app.getString(R.string.booking_order_info));
        }
    }
    /**
     * Index 0 fills the origin, the last index fills the destination, and each index between
     * inflates one midway row into pointLayout. pointLayout is emptied first so repeated calls
     * don't duplicate rows. Each stop shows its locale display when that is non-empty, otherwise
     * its plain display. With a single point only the origin is filled, because the index-0 branch
     * wins.
     */
    private void setPoint(ArrayList<Address> data) {
        if (pointLayout != null) {
            pointLayout.removeAllViews();
        }
        for (int i = 0; i < data.size(); i++) {
            if (i == 0) {
                textOrigin.setText(data.get(i).getLocaleDisplay().length() > 0 ? data.get(i).getLocaleDisplay() : data.get(i).getDisplay());
                // Delivery bookings also show the extra origin info row.
                if (type.equals("Delivery")) {
                    textOriginInfo.setVisibility(View.VISIBLE);
                }
            }
            else if (i == data.size() - 1) {
                if (data.get(i) != null) {
                    textDestination.setText(data.get(i).getLocaleDisplay().length() > 0 ? data.get(i).getLocaleDisplay() : data.get(i).getDisplay());
                }
            }
            else {
                View view = LayoutInflater.from(this).inflate(R.layout.item_booking_info_point, null);
                ((TextView)view.findViewById(R.id.text_midway)).setText(data.get(i).getLocaleDisplay().length() > 0 ? data.get(i).getLocaleDisplay() : data.get(i).getDisplay());
                pointLayout.addView(view);
            }
        }
    }

    /**
     * An origin that is a B330 point, or whose display contains the airport address string, is
     * booked as pack-gacha with airport_b330. Every other origin uses pack-urgent with fix0_urgent
     * when prepaid or coupon_B_urgent when metered. The method reads point.get(0), so the list
     * must not be empty.
     */
    private void setBusiness() {
        if (point != null && (point.get(0).isB330() || point.get(0).getDisplay().contains(app.getString(R.string.booking_airport_address)))) {
            business = "pack-gacha";
            conditionCode = "airport_b330";
        } else {
            business = "pack-urgent";
            conditionCode = isPrepay ? "fix0_urgent" : "coupon_B_urgent";
        }
        // The indices are only resolved when the app has dispatch settings with businesses.
        // Otherwise dispatchInfo has no business, and callTaxi skips all its checks and the
        // dispatch.
        if (app.getDispatchSettings() != null && app.getDispatchSettings().getBusiness() != null) {
            ArrayList<Business> mBusiness = app.getDispatchSettings().getBusiness();
            dispatchInfo.setBusiness(mBusiness);
            // The business is looked up by code, then the condition by code within that business,
            // then the pay method by pay UI within that condition.
            int businessIndex = dispatchInfo.findBusinessIndex(business);
            int conditionIndex = dispatchInfo.findConditionIndex(dispatchInfo.getBusiness(businessIndex), conditionCode);
            dispatchInfo.setBusinessIndex(businessIndex);
            dispatchInfo.setConditionIndex(conditionIndex);
            int payIndex = dispatchInfo.findPaymethodIndex(dispatchInfo.getSelectedCondition(), selectedPaymethod.getPayUi());
            // When the condition doesn't offer this pay UI, -1 is stored through the two-argument
            // overload with true.
            if (payIndex != -1) {
                dispatchInfo.setPayMethodIndex(payIndex);
            } else {
                dispatchInfo.setPayMethodIndex(payIndex, true);
            }
        }
    }

    /**
     * Only prepaid bookings request a fare; metered ones keep the meter text set in setDetail. The
     * loading dialog opened here is closed by the callback on every outcome.
     */
    public final void getPreFare() {
        if (isPrepay) {
            JDialog.showLoading(this);
            OnTaskCompleted<PreFare> listener = new OnTaskCompleted<PreFare>(){
                @Override
                public void onTaskCompleted(PreFare result) {
                    JDialog.cancelLoading();
                    // A positive fare is accepted: it is stored in dispatchInfo for callTaxi's
                    // balance check and shown on the cost line and the button. A fare message
                    // containing "&" is split and its third part shown, so "a&b&c" displays "c";
                    // such a message must have at least three parts.
                    if (result != null && result.getFare() > 0) {
                        dispatchInfo.setPreFare(result);
                        if (result.getFareMsg().contains("&")) {
                            String[] fareMsgs = result.getFareMsg().split("&");
                            textCost.setText(fareMsgs[2]);
                        } else {
                            textCost.setText(result.getFareMsg());
                        }
                        btnComplete.setText(app.getString(R.string.booking_estimate_cost).replace("@cost", String.valueOf(result.getFare())));
                    } else {
                        // For a zero fare or a missing result, the JSON request of the pre-fare
                        // already stored, if there is one, is copied into the fix-fare request.
                        try {
                            if (dispatchInfo.getPreFare() != null && dispatchInfo.getPreFare().getJsonRequest() != null) {
                                dispatchInfo.setFixFareRequest(dispatchInfo.getPreFare().getJsonRequest());
                            }
                        } catch (JSONException e) {
                            throw new RuntimeException(e);
                        }
                        if (result != null && result.getErrorMsg() != null && result.getErrorMsg().length() > 0) {
                            // A server error message closes this screen once it is acknowledged. A
                            // missing result only shows the no-response note and keeps the screen
                            // open.
                            JDialog.showDialog(BookingEstimateActivity.this, app.getString(R.string.note), result.getErrorMsg(), -1, app.getString(R.string.ok), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    finish();
                                    dialog.dismiss();
                                }
                            });
                        } else {
                            JDialog.showDialog(BookingEstimateActivity.this, null, app.getString(R.string.no_resp), -1, app.getString(R.string.ok), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });
                        }
                    }
                }
            };
            GetPreFare task = new GetPreFare(app, listener);
            // Every request field comes from the condition and pay method that setBusiness
            // selected. The time string is the current moment formatted as yyyy/MM/dd HH:mm:ss in
            // Taiwan locale, and the booking JSON is sent as a string, or empty when absent.
            GetPreFare.Request request = task.new Request(dispatchInfo.getSelectedCondition().getPreFareMapApiType(),
                    point, dispatchInfo.getSelectedCondition().getCarClass(), dispatchInfo.getSelectedCondition().getDiscount(),
                    dispatchInfo.getSelectedCondition().isReturnTrip(), dispatchInfo.getSelectedCondition().getDynamicFlag(),
                    dispatchInfo.getSelectedCondition().getDispatchCond(), dispatchInfo.getSelectedCondition().getFareLock(),
                    dispatchInfo.getSelectedCondition().getFareCheck(), "", "", "", String.valueOf(dispatchInfo.getSelectedPayMethod().getPayUi()),
                    getSigningBillType(), new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.TAIWAN).format(new Date((System.currentTimeMillis()))),
                    "", "", dispatchInfo.getSelectedCondition().isAutoCond(), false, jsonBook != null ? jsonBook.toString() : "", 0, null, dispatchInfo.getSelectedCondition().isPreFare(), "");
            // Each call creates its own single-thread executor, so repeated requests don't queue
            // behind one another.
            task.executeOnExecutor(Executors.newSingleThreadExecutor(), request);
        }
    }

    /**
     * Returns the signing mode for pay UI 4 or 9, read from this screen's selected method. For pay
     * UI 8, read from dispatchInfo's selected method, it returns the reimbursement signing mode.
     * Otherwise, or when the matching signing is null, it returns an empty string.
     */
    public final String getSigningBillType() {
        PaySigningBean paySigningBean = null;
        if (selectedPaymethod.getPayUi() == 4 || selectedPaymethod.getPayUi() == 9) {
            paySigningBean = dispatchInfo.getSigning();
        } else if (dispatchInfo.getSelectedPayMethod().getPayUi() == 8) {
            paySigningBean = dispatchInfo.getReimburseSigning();
        }
        return paySigningBean != null ? paySigningBean.getMode() : "";
    }

    public final void callTaxi() {
        // Records whether any location provider is on, then clears the per-trip flags left from an
        // earlier dispatch before this one sets new ones.
        dispatchInfo.setGpsEnable(UiHelper.isAnyProvider(this));
        businessSetting.edit().remove("isDangerAlertShow").apply();
        businessSetting.edit().remove("isCarArriveRequest").apply();
        businessSetting.edit().remove("autoOnCarCount").apply();
        businessSetting.edit().remove("originCarLat").apply();
        businessSetting.edit().remove("originCarLng").apply();
        pickTeamSetting.edit().remove("isCallMoreCarVerify").apply();
        businessSetting.edit().remove("showBookToDispatchChat").apply();
        // Pay UI 9 is sent as 4. This changes the PayMethod object held by dispatchInfo, so the
        // checks below treat it as 4.
        if (dispatchInfo.getSelectedPayMethod().getPayUi() == 9) {
            dispatchInfo.getSelectedPayMethod().setPayUi(4);
        }
        // The loading dialog is only shown while the activity is alive, and every branch below
        // that stops the call cancels it.
        if (!isDestroy() && !isFinishing()) {
            JDialog.showLoading(this);
        }

        // The branches are tried in order and only the first match runs. Account checks come
        // before pay-method checks, and doDispatch is reached only when no earlier branch matches.
        if (dispatchInfo.getBusiness() != null) {
            // For pay UI 8 the reimbursement card number is saved before the dispatch.
            if (dispatchInfo.getSelectedPayMethod().getPayUi() == 8 && dispatchInfo.getReimburseCardBean() != null) {
                businessSetting.edit().putString("reimbursedCardNum", dispatchInfo.getReimburseCardBean().getCardNum()).apply();
            }
            // Invite data is sent before any check, so it goes out even when a branch below stops
            // the call.
            sendInviteData();
            // A condition whose call button is noRegister, or a guest member, is sent to the
            // login-later flow.
            if ("noRegister".equals(dispatchInfo.getSelectedCondition().getCallCarButton()) || app.getMemberProfile().isGuest()) {
                JDialog.cancelLoading();
                UiHelper.loginLaterAct(this, false);
            } else if ("noShow".equals(dispatchInfo.getSelectedCondition().getCallCarButton())) {
                // A noShow condition shows the condition's no-car message instead of dispatching.
                JDialog.cancelLoading();
                JDialog.showDialog(BookingEstimateActivity.this, null, dispatchInfo.getSelectedCondition().getNoCarMsg(), -1, app.getString(R.string.iknow), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
            } else if (app.getMemberProfile().isGuest()) {
                JDialog.cancelLoading();
                UiHelper.loginLaterAct(this, false);
            } else if (!app.getPhone().startsWith("0") && !app.getMemberProfile().isMailConfirm()) {
                // A phone number not starting with 0 requires a confirmed email; the dialog's
                // button opens the member screen.
                JDialog.cancelLoading();
                JDialog.showDialog(this, null, app.getString(R.string.call_car_email_check_msg), -1, app.getString(R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent(BookingEstimateActivity.this, MenuMember.class);
                        startActivity(intent);
                    }
                });
            } else if (dispatchInfo.getOrigin() != null && (dispatchInfo.getOrigin().isB330() || dispatchInfo.getOrigin().getDisplay().contains(app.getString(R.string.booking_airport_address)))
                    && !dispatchInfo.getSelectedCondition().getCode().equals("airport_b330")) {
                // An airport or B330 origin whose selected condition isn't airport_b330 just
                // closes this screen without dispatching.
                JDialog.cancelLoading();
                finish();
            } else if(dispatchInfo.getSelectedPayMethod().getPayUi() == 5 && CallCarActivity.mPointBalance.getBalance() <= 0) {
                JDialog.cancelLoading();
                showMPonitNullBalanceDialog(app.getString(R.string.mpoint_call_car_no_balance).replace("@balance", String.valueOf(CallCarActivity.mPointBalance.getBalance())));
            } else if(dispatchInfo.getSelectedCondition().isPreFare() && dispatchInfo.getPreFare() != null && dispatchInfo.getPreFare().getErrorMsg() != null && dispatchInfo.getPreFare().getErrorMsg().length() > 0) {
                // When the condition uses a pre-fare and the stored pre-fare carries an error
                // message, the stored fare is dropped and requested again instead of dispatching.
                JDialog.cancelLoading();
                dispatchInfo.setPreFare(null);
                getPreFare();
            } else if(dispatchInfo.getSelectedCondition().isPreFare() && dispatchInfo.getPreFare() != null && dispatchInfo.getPreFare().getErrorMsg() != null && dispatchInfo.getPreFare().getErrorMsg().length() > 0) {
                JDialog.cancelLoading();
                dispatchInfo.setPreFare(null);
                getPreFare();
            } else if (dispatchInfo.getSelectedCondition().isPreFare() && dispatchInfo.getPreFare() != null && dispatchInfo.getSelectedPayMethod().getPayUi() == 5 && CallCarActivity.mPointBalance.getBalance() < dispatchInfo.getPreFare().getFare()){
                JDialog.cancelLoading();
                showBalanceNotEnoughDialog(app.getString(R.string.booking_estimate_balance_not_enough).replace("@balance", String.valueOf(CallCarActivity.mPointBalance.getBalance())).replace("@fare", String.valueOf(dispatchInfo.getPreFare().getFare())));
            } else if (dispatchInfo.getSelectedPayMethod().getPayUi() == 1 && dispatchInfo.getCreditCard() != null && dispatchInfo.getCreditCard().isExpired() > 0) {
                // For pay UI 1 with an expired card, the button closes this screen, deletes the
                // card from the local pay database, clears it from dispatchInfo and opens the
                // new-card screen.
                JDialog.cancelLoading();
                JDialog.showDialog(BookingEstimateActivity.this, app.getString(R.string.note), app.getString(R.string.call_car_card_expired), -1, app.getString(R.string.call_car_card_date_change), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                        PayDB newsDB = new PayDB(BookingEstimateActivity.this);
                        newsDB.open();
                        newsDB.deleteCreditCardWhere(dispatchInfo.getCreditCard().getId());
                        newsDB.close();
                        dispatchInfo.setCreditCard(null);
                        Intent intent = new Intent(BookingEstimateActivity.this, PayNewCreditCard.class);
                        startActivity(intent);
                    }
                });
            } else if (dispatchInfo.getSelectedPayMethod().getPayUi() == 4 && dispatchInfo.getSigning() == null) {
                // Pay UI 4 requires a chosen signing before anything else is checked.
                JDialog.cancelLoading();
                JDialog.showMessage(this, app.getString(R.string.note), app.getString(R.string.esigning_not_selected));
            } else if (dispatchInfo.getSelectedPayMethod().getPayUi() == 4 && !dispatchInfo.getSigning().isRideTime()) {
                JDialog.cancelLoading();
                JDialog.showDialog(this, app.getString(R.string.note), dispatchInfo.getSigning().getRideTimeMsg(), -1, app.getString(R.string.ok));
            } else if (dispatchInfo.getSelectedPayMethod().getPayUi() == 4 && dispatchInfo.getSigning() != null && dispatchInfo.getSigning().isNewVersion() && dispatchInfo.getSigning().getSigningTask() == null && dispatchInfo.getSigning().getTask() != null && dispatchInfo.getSigning().getTask().size() > 0) {
                JDialog.cancelLoading();
                dispatchInfo.getSigning().setSigningTask(dispatchInfo.getSigning().getTask(0));
            } else if (dispatchInfo.getSelectedPayMethod().getPayUi() == 4 && dispatchInfo.getSigning() != null && dispatchInfo.getSigning().isNewVersion() && dispatchInfo.getSigning().getSigningTask() != null) {
                JDialog.cancelLoading();
                SigningCheckLmtTask checkLmtTask = new SigningCheckLmtTask(app, new OnTaskCompleted<String>() {
                    @Override
                    public void onTaskCompleted(String result) {
                        if (result != null) {
                            showErrorDialog(result);
                        } else {
                            doDispatch();
                        }
                    }
                });
                checkLmtTask.executeOnExecutor(Executors.newSingleThreadExecutor(), checkLmtTask.new Request(dispatchInfo.getSigning().getSigningNo(), dispatchInfo.getSigning().getSigningTask().getTaskId(), dispatchInfo.getSigning().getCompanyId()));
            } else {
                // Every other case dispatches directly.
                doDispatch();
            }
        }
    }

    /**
     * Turns offset off, attaches the joined driver messages, starts DoDispatch with dispatchInfo
     * and hands its result to doDispatchHandler.
     */
    public final void doDispatch() {
        dispatchInfo.setOffsetEnable(false);
        dispatchInfo.setExtraMessage(getMsg());
        PayCouponBean coupon = dispatchInfo.getCoupon();
        JSONObject cplJson = new JSONObject();
        try {
            cplJson.put("gacha", "0");
            if (coupon != null && coupon.getCoupon() != null && dispatchInfo.getSelectedCondition().isCouponAllow() &&
                    !(dispatchInfo.getSelectedPayMethod().getPayUi() == 4 || dispatchInfo.getSelectedPayMethod().getPayUi() == 9 || dispatchInfo.getSelectedPayMethod().getPayUi() == 7)) {
                if (dispatchInfo.getSelectedCondition().isAutoCond()) {
                    if (coupon.getCoupon().equals("VVIP")) {
                        cplJson.put("gacha", "1");
                    } else {
                        cplJson.put("id", coupon.getCoupon());
                        cplJson.put("callflag", coupon.getCallflag());
                        cplJson.put("amt", coupon.getAmt());
                        cplJson.put("dynamic_flag", dispatchInfo.getSelectedCondition().getDynamicFlag());
                        cplJson.put("dynamic_flag_flag", coupon.getDynamic_flag_flag());
                    }
                } else {
                    cplJson.put("id", coupon.getCoupon());
                    cplJson.put("amt", coupon.getAmt());
                    cplJson.put("callflag", coupon.getCallflag());
                    cplJson.put("receive_key", coupon.getReceive_key());
                    cplJson.put("dynamic_flag", coupon.getDynamic_flag());
                    cplJson.put("dynamic_flag_flag", coupon.getDynamic_flag_flag());
                    cplJson.put("zoneid", coupon.getZoneId());
                    cplJson.put("coupon_title", coupon.getS_txt());
                }
            } else {
                cplJson.put("id", "");
                cplJson.put("amt", "");
                cplJson.put("callflag", "");
                cplJson.put("receive_key", "");
                cplJson.put("dynamic_flag", "");
                cplJson.put("dynamic_flag_flag", "");
                cplJson.put("zoneid", "");
            }
        } catch (Exception e) {

        }
        // The loading dialog is shown again here because the signing-limit path in callTaxi
        // cancelled it before calling doDispatch.
        if (!isDestroy() && !isFinishing()) {
            JDialog.showLoading(this);
        }
        DoDispatch dispatch = new DoDispatch(app, doDispatchHandler);
        dispatch.executeOnExecutor(Executors.newSingleThreadExecutor(), dispatchInfo);
        // The pay push timestamp is reset and dispatchInfo's string form is saved as the last
        // dispatch. Both happen right after the task is started, not after it completes.
        businessSetting.edit().putString("PayPushTimeStamp", "").apply();
        pickTeamSetting.edit().putString("last_dispatch_info", dispatchInfo.toString()).apply();
    }

    public final void sendInviteData() {
        // Only members with an invite mission report it, tagged with the selected condition's
        // dynamic flag.
        if (app.getMemberProfile().isInviteMission()) {
            SendInviteData task = new SendInviteData(app);
            task.executeOnExecutor(Executors.newSingleThreadExecutor(), task.new Request(dispatchInfo.getSelectedCondition().getDynamicFlag()));
        }
    }

    /**
     * The add button opens the point top-up screen. Pay UI 5 uses mode "0" with request code 9,
     * pay UI 7 uses mode "5" with request code 12, and any other pay UI makes the button do
     * nothing.
     */
    public final void showMPonitNullBalanceDialog(String msg) {
        JDialog.showDialog(this, app.getString(R.string.note), msg, -1, app.getString(R.string.mpoint_add), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (selectedPaymethod.getPayUi()) {
                    case 5:
                        Intent intent = new Intent(BookingEstimateActivity.this, ActivityPointAdd.class);
                        Bundle bundle = new Bundle();
                        bundle.putString("mode", "0");
                        intent.putExtras(bundle);
                        startActivityForResult(intent, 9);
                        break;
                    case 7:
                        intent = new Intent(BookingEstimateActivity.this, ActivityPointAdd.class);
                        bundle = new Bundle();
                        bundle.putString("mode", "5");
                        intent.putExtras(bundle);
                        startActivityForResult(intent, 12);
                        break;
                }
            }
        });
    }

    /**
     * The fetched balance goes into CallCarActivity's static field, which other screens share. A
     * null result keeps the balance that was already there.
     */
    public final void getMPointBalance() {
        JDialog.showLoading(this);
        new GetMPointBalance(app, new OnTaskCompleted<MPointBalance>() {
            @Override
            public void onTaskCompleted(MPointBalance result) {
                JDialog.cancelLoading();
                if (result != null) {
                    CallCarActivity.mPointBalance = result;
                }
            }
        }).executeOnExecutor(Executors.newSingleThreadExecutor());
    }

    /**
     * The Object[] lists label and listener pairs. The first button only closes the dialog. The
     * second opens top-up with mode "0" and request 9 for pay UI 5, otherwise mode "5" and request
     * 12.
     */
    public final void showBalanceNotEnoughDialog(String msg) {
        JDialog.showDialog(this, app.getString(R.string.note), msg, -1, new Object[]{app.getString(R.string.understand), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        }, app.getString(R.string.call_car_balance_not_enough_add_point),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent(BookingEstimateActivity.this, ActivityPointAdd.class);
                        Bundle bundle = new Bundle();
                        bundle.putString("mode", (selectedPaymethod.getPayUi() == 5) ? "0" : "5");
                        intent.putExtras(bundle);
                        startActivityForResult(intent, selectedPaymethod.getPayUi() == 5 ?
                                9 : 12);
                    }
                }
        });
    }

    /**
     * A note dialog whose single button only closes it; it is used for the signing-limit error
     * text.
     */
    public final void showErrorDialog(String msg) {
        JDialog.showDialog(this, app.getString(R.string.note), msg, -1, app.getString(R.string.understand), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
    }

    /**
     * inDispatch is set even when the activity is finishing and no dialog is shown. The dismiss
     * override clears the timeout and inDispatch, so every way of closing the dialog stops the
     * timeout.
     */
    public final void showDispatchDialog() {
        inDispatch = true;
        if (!isDestroy() && !isFinishing()) {
            dispatchDialog = new DispatchDialog(this, app, dispatchInfo){
                @Override
                public void dismiss() {
                    super.dismiss();
                    dispatchTimeOutHandler.removeCallbacksAndMessages(null);
                    inDispatch = false;
                }
            };
            dispatchDialog.show();
        }
        NotificationManagerCompat notificationManagerCompat = NotificationManagerCompat.from(this);
        // When this app's notifications are off, a dialog offers to open its notification
        // settings. Any exception from starting that screen is ignored.
        if (!notificationManagerCompat.areNotificationsEnabled()) {
            JDialog.showDialog(BookingEstimateActivity.this, app.getString(R.string.note), app.getString(R.string.dispatch_push_msg), -1,
                    new Object[]{app.getString(R.string.dispatch_push_msg_cancel), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    }, app.getString(R.string.dispatch_push_msg_setting), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            try {
                                Intent intent = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
                                intent.putExtra(Settings.EXTRA_APP_PACKAGE, getPackageName());
                                startActivity(intent);
                            } catch (Exception e) {
                            }
                        }
                    }});
        }
    }

    /**
     * Does nothing before a dispatch dialog has been created.
     */
    public final void dismissDispatchDialog() {
        if (dispatchDialog != null) {
            dispatchDialog.dismiss();
        }
    }

    /**
     * Receives the DoDispatch result on success or failure and always closes the loading dialog at
     * the end.
     */
    public final OnTaskCompleted<DoDispatch.Result> doDispatchHandler = new OnTaskCompleted<DoDispatch.Result>() {
        @Override
        public void onTaskCompleted(DoDispatch.Result result) {
            // Success needs a successful result, at least one work id and a business in
            // dispatchInfo. The pay UI is then stored as dispatchPayIndex and two pick-team alert
            // flags are reset.
            if (result != null && result.isSuccess() && result.getWorkList() != null && result.getWorkList().size() > 0 && dispatchInfo.getBusiness() != null) {
                businessSetting.edit().putInt("dispatchPayIndex", dispatchInfo.getSelectedPayMethod().getPayUi()).apply();
                pickTeamSetting.edit().putBoolean("isShowOffCarAudio", false).apply();
                pickTeamSetting.edit().putBoolean("isShowFindCarAlert", false).apply();
                showDispatchDialog();
                // Every returned work id is polled from state "0", but the timeout below tracks
                // only the first one.
                for (String workId : result.getWorkList()) {
                    startPollingWorkState(workId, "0");
                }
                // Any earlier timeout is cleared before a new handler replaces the old one, so a
                // second dispatch can't leave an old timer running.
                if (dispatchTimeOutHandler != null) {
                    dispatchTimeOutHandler.removeCallbacksAndMessages(null);
                }
                String workId = result.getWorkList(0);
                dispatchTimeOutHandler = new Handler();
                // After 250000 ms (250 s) the first work is cancelled on the server, treated as a
                // failed search, removed locally and its dialog dismissed.
                dispatchTimeOutRunnable = new Runnable() {
                    @Override
                    public void run() {
                        new WorkIdCancel(app, BookingEstimateActivity.this, null).executeOnExecutor(Executors.newSingleThreadExecutor(), workId);
                        onFocusWorkSearchFail();
                        removeWorkByWorkId(workId);
                        dismissDispatchDialog();
                    }
                };
                dispatchTimeOutHandler.postDelayed(dispatchTimeOutRunnable, 250000);
            } else if (result != null && !result.isSuccess() && result.isRedoCallCar()) {
                // For a redo result, acknowledging refreshes the work id list. If any works exist,
                // the first becomes the focused work and the view changes to it.
                JDialog.showDialog(BookingEstimateActivity.this, app.getString(R.string.note), app.getString(R.string.call_car_redo_call_car), -1, app.getString(R.string.iknow), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        OnTaskCompleted<Boolean> listener = new OnTaskCompleted<Boolean>() {
                            @Override
                            public void onTaskCompleted(Boolean result) {
                                if (app.getWorkList() != null && app.getWorkList().size() > 0) {
                                    app.setFocusWork((Work) app.getWorkList().get(0));
                                    changeView();
                                }
                            }
                        };
                        GetWorkIdList task = new GetWorkIdList(app, listener);
                        task.executeOnExecutor(Executors.newSingleThreadExecutor());
                        dialog.dismiss();
                    }
                });
            } else if (result != null && !result.isSuccess() && result.getMsg().length() > 0) {
                // A failure with a message shows that message. For a B330 airport booking that
                // carries booking JSON, acknowledging it also closes the screen.
                JDialog.showDialog(BookingEstimateActivity.this, app.getString(R.string.note), result.getMsg(), -1, app.getString(R.string.iknow), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        if (dispatchInfo.getJsonBookInfo() != null && dispatchInfo.getOrigin() != null && dispatchInfo.getOrigin().getDph() != null
                                && dispatchInfo.getOrigin().getDph().getFleetId().equals("B330") && dispatchInfo.getSelectedCondition().getCode().equals("airport_b330")) {
                            finish();
                        }
                    }
                });
            } else {
                // Any other outcome, including a null result, shows the generic dispatch failure
                // and applies the same B330 closing rule.
                JDialog.showDialog(BookingEstimateActivity.this, app.getString(R.string.note), app.getString(R.string.call_car_dispatch_api_fail), -1, app.getString(R.string.iknow), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        if (dispatchInfo.getJsonBookInfo() != null && dispatchInfo.getOrigin() != null && dispatchInfo.getOrigin().getDph() != null
                                && dispatchInfo.getOrigin().getDph().getFleetId().equals("B330") && dispatchInfo.getSelectedCondition().getCode().equals("airport_b330")) {
                            finish();
                        }
                    }
                });
            }
            JDialog.cancelLoading();
        }
    };

    /**
     * Builds one checkbox per car type in a wrapping FlexboxLayout that replaces whatever
     * layoutCarType held before. Nothing is built when the list is null or empty.
     */
    public final void addCarType() {
        if (carTypePriceList != null && carTypePriceList.size() > 0) {
            try {
                CheckBox item;
                // Density is truncated to an int, so 2.75 becomes 2 and the 15-unit right margin
                // is laid out as 30 px.
                int density = (int) this.getResources().getDisplayMetrics().density;
                layoutCarType.removeAllViews();
                FlexboxLayout flexboxLayout = new FlexboxLayout(this);
                flexboxLayout.setLayoutParams(new LinearLayout.LayoutParams(FlexboxLayout.LayoutParams.MATCH_PARENT, FlexboxLayout.LayoutParams.WRAP_CONTENT));
                flexboxLayout.setFlexDirection(FlexDirection.ROW);
                flexboxLayout.setFlexWrap(FlexWrap.WRAP);  //一行顯示不下就換行
                flexboxLayout.setJustifyContent(JustifyContent.FLEX_START);
                // One params object is shared by every item, with 15 units on the right and 12
                // below.
                LinearLayout.MarginLayoutParams params = new FlexboxLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                params.setMargins(0, 0, density * 15, density * 12);
                for (int i = 0; i < carTypePriceList.size(); i++) {
                    // Each car type becomes a checkbox inflated from the msg layout, showing its
                    // name with its total price on a second line.
                    item = (CheckBox) LayoutInflater.from(this).inflate(R.layout.msg, null, false);
                    item.setLayoutParams(params);
                    item.setText(new StringBuilder().append(carTypePriceList.get(i).getName()).append("\n").
                            append(app.getString(R.string.booking_price).replace("@cost", String.valueOf(carTypePriceList.get(i).getTotalPrice()))));
                    item.setTextSize(16);
                    item.setTextColor(getResources().getColor(R.color.mesg_word));
                    item.setPadding(density * 12, density * 5, density * 12, density * 5);
                    item.setSingleLine(false);
                    final int index = i;
                    // The checkboxes act as a single choice. Checking another item updates the
                    // selection before unchecking the old one, so the old item's listener sees it
                    // is no longer selected and doesn't check itself again.
                    item.setOnCheckedChangeListener((button, isChecked) -> {
                        if (isChecked) {
                            if (carTypeSelectedIndex != index) {
                                // The previous item is looked up before the index changes; with no
                                // earlier selection the index is -1 and getChildAt returns null.
                                CheckBox cb = (CheckBox)flexboxLayout.getChildAt(carTypeSelectedIndex);
                                carTypeSelectedIndex = index;
                                carTypeSelectedId = carTypePriceList.get(carTypeSelectedIndex).getId();
                                button.setTextColor(getResources().getColor(R.color.Light_Red));
                                btnComplete.setText(app.getString(R.string.booking_estimate_cost).replace("@cost", String.valueOf(carTypePriceList.get(index).getTotalPrice())));
                                if (cb != null) {
                                    cb.setChecked(false);
                                    cb.setTextColor(getResources().getColor(R.color.mesg_word));
                                }
                            }
                            // Each check, including a re-check of the current item, clears the
                            // stored pre-fare and writes the price into both Cash and cash. It
                            // also swaps the car-type text in Memo and the car-type condition in
                            // Im_Condotion, stores the JSON in dispatchInfo and requests a new
                            // pre-fare.
                            try {
                                dispatchInfo.setPreFare(null);
                                jsonBook.put("Cash", carTypePriceList.get(index).getTotalPrice());
                                jsonBook.put("cash", carTypePriceList.get(index).getTotalPrice());
                                String memo = jsonBook.optString("Memo");
                                // Example: Memo "M" and car "X" with an add fee of 100 give "M X "
                                // followed by the fee text. Switching to "Y" with no fee strips
                                // that text and gives "M Y ".
                                if (cardTypeMsg != null && cardTypeMsg.length() > 0) {
                                    memo = memo.replace(cardTypeMsg, "");
                                }
                                cardTypeMsg = new StringBuilder().append(" ").append(carTypePriceList.get(index).getName()).append(" ")
                                        .append(carTypePriceList.get(index).getLuxuryAddFee() > 0 ?
                                                getString(R.string.booking_estimate_memo_luxury_add_fee).
                                                        replace("@luxuryAddFee", String.valueOf(carTypePriceList.get(index).getLuxuryAddFee())) : "").toString();
                                jsonBook.put("Memo", memo + cardTypeMsg);
                                textMemo.setText(jsonBook.optString("Memo"));
                                JSONArray imCondotion = jsonBook.optJSONArray("Im_Condotion");
                                if (imCondotion == null) {
                                    imCondotion = new JSONArray();
                                }
                                // The previous car type's condition is taken out of the array
                                // before the new one is added.
                                if (condition != null && condition.length() > 0 && imCondotion != null && imCondotion.length() > 0) {
                                    for (int j = 0; j < imCondotion.length(); j++) {
                                        if (imCondotion.get(j).equals(condition)) {
                                            imCondotion.remove(j);
                                            condition = "";
                                        }
                                    }
                                }
                                // An empty condition for the new car type adds nothing to the
                                // array.
                                condition = carTypePriceList.get(index).getCondition();
                                if (condition.length() > 0) {
                                    imCondotion.put(condition);
                                    jsonBook.put("Im_Condotion", imCondotion);
                                }
                                dispatchInfo.setJsonBookInfo(jsonBook.toString());
                                getPreFare();
                            } catch (JSONException e) {
                                throw new RuntimeException(e);
                            }
                            btnComplete.setText(app.getString(R.string.booking_estimate_cost).replace("@cost", String.valueOf(carTypePriceList.get(index).getTotalPrice())));
                        } else {
                            // Unchecking the selected item checks it again, so one item stays
                            // chosen. That re-check fires the listener and repeats the update
                            // above.
                            if (carTypeSelectedIndex == index) {
                                CheckBox cb = (CheckBox) flexboxLayout.getChildAt(carTypeSelectedIndex);
                                if (cb != null) {
                                    cb.setChecked(true);
                                    cb.setTextColor(getResources().getColor(R.color.Light_Red));
                                }
                            }
                        }
                    });
                    // The first car type is checked by default. The listener is already attached,
                    // so this runs the full selection update, and it does so before the item is
                    // added to the layout.
                    if (i == 0) {
                        item.setChecked(true);
                        carTypeSelectedIndex = 0;
                        carTypeSelectedId = carTypePriceList.get(carTypeSelectedIndex).getId();
                        item.setTextColor(getResources().getColor(R.color.Light_Red));
                        btnComplete.setText(app.getString(R.string.booking_estimate_cost).replace("@cost", String.valueOf(carTypePriceList.get(index).getTotalPrice())));
                    }
                    flexboxLayout.addView(item);
                }
                layoutCarType.addView(flexboxLayout);
            } catch (Exception e) {
                // A failure while building, including one from the first item's selection update,
                // is printed and stops the remaining items from being added.
                e.printStackTrace();
            }
        }
    }

    /**
     * Creates one weighted checkbox per message template and wraps each in its own LinearLayout
     * inside layoutMsg. msgMap is recreated empty, so every box starts unchecked and selections
     * are recorded only by the listener.
     */
    public final void addDriverMsg() {
        try {
            int density = (int) this.getResources().getDisplayMetrics().density;
            layoutMsg.removeAllViews();
            LinearLayout.LayoutParams paramsDriver = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
            paramsDriver.setMargins(density * 5, 0, density * 12, 0);
            msgMap = new HashMap<>();
            for (int i = 0; i < msgTemplate.size(); i++) {
                String msg = msgTemplate.get(i);
                checkBox = new CheckBox(this);
                checkBox.setLayoutParams(paramsDriver);
                checkBox.setText(msg);
                checkBox.setPadding(density * 5, density * 5, 0, density * 5);
                checkBox.setButtonDrawable(R.drawable.checkbox_red_circle);//自訂圖片
                checkBox.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.driver_msg_text_size));
                checkBox.setTextColor(getResources().getColor(R.color.dark_gray));
                int finalI = i;
                checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        // A checked box turns red and stores its text under its template index;
                        // unchecking turns it grey and removes that index.
                        if (isChecked) {
                            buttonView.setTextColor(getResources().getColor(R.color.Light_Red));
                            msgMap.put(finalI, msg);
                        } else {
                            buttonView.setTextColor(getResources().getColor(R.color.dark_gray));
                            msgMap.remove(finalI);
                        }
                    }
                });
                if (msgMap.containsKey(i)) {
                    checkBox.setChecked(true);
                } else {
                    checkBox.setChecked(false);
                }
                driverViews.add(checkBox);
            }
            // Each checkbox gets its own wrap-content LinearLayout before being added to
            // layoutMsg.
            for (int i = 0; i < driverViews.size(); i++) {
                LinearLayout linearLayout = new LinearLayout(this);
                linearLayout.setLayoutParams(
                        new LinearLayout.LayoutParams(android.view.ViewGroup.LayoutParams.WRAP_CONTENT, android.view.ViewGroup.LayoutParams.WRAP_CONTENT));
                linearLayout.addView(driverViews.get(i));
                layoutMsg.addView(linearLayout);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Joins the selected messages with single spaces, so "A" and "B" give "A B". The order follows
     * HashMap iteration, not the order of selection, and no selection gives an empty string.
     */
    public final String getMsg() {
        if (msgMap != null && msgMap.size() > 0) {
            Iterator<Map.Entry<Integer, String>> it = msgMap.entrySet().iterator();
            StringBuilder msgBuilder = new StringBuilder();
            while (it.hasNext()) {
                if (msgBuilder.toString().length() > 0) {
                    msgBuilder.append(" ");
                }
                msgBuilder.append(it.next().getValue());
            }
            return msgBuilder.toString();
        } else {
            return "";
        }
    }
}
