/*
 * Lets the user pick one of their signing bills, fill in its billing details, and hand the choice
 * back through an activity result and an optional Callback. init reads the fragment arguments,
 * then either loads the signing list with SigningListGetV3 or uses the list it was given, filters
 * that list by mode, and passes one bean to setSigning. setSigning lays out the screen for that
 * signing's mode, its tasks or quotas, its carpool settings and its nego (fixed price) options.
 * Background AsyncTasks report to handler fields, which write shared fields such as
 * selectedSigning, selectedTask, quota, method, carpoolList and point; screens opened with
 * startActivityForResult answer through onActivityResult by request code. The complete button
 * checks the inputs in a fixed order before it builds the result bundle, and with carpoolMode 1
 * the edit area is hidden and a carpool QR code is shown instead.
 */
package com.obtetec.gettaxi.Signing;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.bumptech.glide.Glide;
import com.google.android.gms.maps.model.LatLng;
import com.google.zxing.BarcodeFormat;
import com.journeyapps.barcodescanner.BarcodeEncoder;
import com.obtetec.gettaxi.ActivityTutorialGallery;
import com.obtetec.gettaxi.BaseFragment;
import com.obtetec.gettaxi.OnTaskCompleted;
import com.obtetec.gettaxi.R;
import com.obtetec.gettaxi.UiHelper;
import com.obtetec.gettaxi.adapter.ReasonAdapter;
import com.obtetec.gettaxi.adapter.SigningAmountLimitAdapter;
import com.obtetec.gettaxi.adapter.SigningProjectIdAutocompleteAdapter;
import com.obtetec.gettaxi.adapter.SigningTaskAdapter;
import com.obtetec.gettaxi.asynctask.Geocoding;
import com.obtetec.gettaxi.asynctask.GetPrePayBalanceP2;
import com.obtetec.gettaxi.asynctask.GetTutorialCarPool;
import com.obtetec.gettaxi.asynctask.SigningCarpoolAdd;
import com.obtetec.gettaxi.asynctask.SigningCarpoolDelete;
import com.obtetec.gettaxi.asynctask.SigningCarpoolGet;
import com.obtetec.gettaxi.asynctask.SigningCarpoolQrcodeGet;
import com.obtetec.gettaxi.asynctask.SigningFareCodeGet;
import com.obtetec.gettaxi.asynctask.SigningInfoUpdate;
import com.obtetec.gettaxi.asynctask.SigningListGetV3;
import com.obtetec.gettaxi.asynctask.SigningNegoCheck;
import com.obtetec.gettaxi.asynctask.SigningNegoGet;
import com.obtetec.gettaxi.asynctask.UpdataUnusedSigning;
import com.obtetec.gettaxi.bean.PayCardBean;
import com.obtetec.gettaxi.bean.PaySigningBean;
import com.obtetec.gettaxi.bean.PpeNegoMsgBean;
import com.obtetec.gettaxi.bean.PrePayBalanceP2;
import com.obtetec.gettaxi.bean.SigningFareCode;
import com.obtetec.gettaxi.bean.SigningTask;
import com.obtetec.gettaxi.callcar.PlaceActivity;
import com.obtetec.gettaxi.data.Address;
import com.obtetec.gettaxi.data.PayMethod;
import com.obtetec.gettaxi.data.ReverseGeocoding;
import com.obtetec.gettaxi.data.TutorialGallery;
import com.obtetec.gettaxi.data.Work;
import com.obtetec.gettaxi.mPoint.ActivityPointAdd;
import com.obtetec.gettaxi.pay.PayDB;
import com.obtetec.gettaxi.pay.ReimburseActivity;
import com.obtetec.gettaxi.pay.select.PaySelectActivity;
import com.obtetec.gettaxi.view.MtaxiButton;
import com.obtetec.util.ClickableRecyclerView;
import com.obtetec.util.CrashUtil;
import com.obtetec.util.JDialog;
import com.obtetec.util.PermissionTool;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * Fields are public and shared by the listeners, the AsyncTask handlers and the set* methods
 * below, so the order in which those write them matters. activity, app and finish are not declared
 * here and are inherited from BaseFragment.
 */
public class EditSigningFragment extends BaseFragment {
    // 必須輸入專案代碼
    public static final ArrayList<String> requiredProjectList = new ArrayList<>(Arrays.asList("27571045"));
    /**
     * 已提醒使用者閱讀支援服務資訊
     */
    public static ArrayList<String> checkedHelpMsg = new ArrayList<>();

    /**
     * Layout inflated in onCreateView. findView looks up every widget from it, so findView must
     * not run before the inflation.
     */
    public View root;
    /**
     * Signing beans the user can switch between, already passed through filterSigning. btnSigning
     * opens the picker only when this holds two or more entries, and the list is passed as is to
     * ActivityPointAdd.
     */
    public ArrayList<PaySigningBean> signingList;
    /**
     * The signing being edited. Most methods use it without a null check, so init or setSigning
     * must set it before any listener fires. It is also the bean returned in the result bundle,
     * after completion has written the form values into it with setSigning(...).
     */
    public PaySigningBean selectedSigning;
    /**
     * Kept in a field so onStop can cancel the list request while it is still running.
     */
    public SigningListGetV3 signingListGetV3;
    /**
     * Kept in a field so onStop can cancel a carpool sync that is still running.
     */
    public SigningCarpoolGet getCarpool;
    /**
     * Phone numbers of the riders added to the carpool. setSigning starts it as an empty list, and
     * it is replaced by each successful carpool get, add or delete response and by the delete
     * screen's result. setTextCarpool shows the last four characters of each number.
     */
    public ArrayList<String> carpoolList;

    /**
     * Filled by initTmpCreditpay with a temporary credit-card method. The list is sent to
     * PaySelectActivity with index 0 preselected.
     */
    public ArrayList<PayMethod> payMethodList = new ArrayList<>();
    public ArrayList<String> creditLock = new ArrayList<>();
    /**
     * Route stops. Index 0 is the origin and the last index is the destination. When an address is
     * required, setAddress and the destination button pad the list with nulls to at least two
     * slots; a null entry means that stop is not chosen yet.
     */
    public ArrayList<Address> point = new ArrayList<>();
    /**
     * The "BankSetting" preferences. setPaymethod stores the first matching card id under "id",
     * and completion stores the chosen company id under "signing_company_id".
     */
    public SharedPreferences bankSetting;
    /**
     * Pay method whose credit lock filters the PayDB card query; initTmpCreditpay sets it to the
     * first entry of payMethodList.
     */
    public PayMethod selectedPaymethod;
    /**
     * Card used by mode "3" signings. Completion refuses to continue while it is null.
     * setPaymethod fills it with the first matching card from PayDB when none has been picked, and
     * the card picker's result replaces it.
     */
    public PayCardBean selectedPayCardBean;
    /**
     * Optional listener. It receives the same bundle that is set as the activity result.
     */
    public Callback callback;

    /**
     * Last dialog stored by the help button or by setTaskHandler. setTaskHandler checks it so a
     * second error dialog is not stacked on one that is still showing.
     */
    public Dialog dialog;

    public MtaxiButton btnClose;
    public MtaxiButton btnComplete;
    public MtaxiButton btnSigning;
    public MtaxiButton btnNego;
    public TextView btnDestination;
    public TextView btnOrigin;
    public CheckBox btnMethodMeter;
    public CheckBox btnMethodFixed;
    public TextView textCarpool;
    public MtaxiButton btnCarpoolScan;
    public MtaxiButton btnCarpoolDelete;
    public MtaxiButton btnCarpoolHelp;
    public EditText editDepartment;
    public MtaxiButton btnHelp;
    public MtaxiButton btnTaskLimit;
    public LinearLayout viewAmtLimit;
    public LinearLayout viewCarpool;
    public LinearLayout viewEdit;
    public LinearLayout viewMethod;
    public TextView textStep;
    public TextView textSigningTitle;
    public TextView textTitle;
    public TextView textPrepayBalance;
    public LinearLayout viewPrepayBalance;
    public MtaxiButton btnPrepayAdd;
    public TextView textMsg;
    public ImageView imgQrcode;
    public MtaxiButton btnQrRefresh;
    public TextView textQuota;
    public TextView textAmtLimitTitle;
    public LinearLayout viewPaymethod;
    public MtaxiButton btnPayMethod;
    public EditText editComment;
    public TextView textProjectRequired;
    public MtaxiButton btnRefresh;
    public MtaxiButton btnFareCode;
    public LinearLayout viewMethodFix;
    public TextView textProject;
    /**
     * Created on the first tap of btnTaskLimit, sized to that button's width, and then reused. Its
     * list's adapter and item listener are replaced on every open, because the same popup serves
     * both task mode and quota mode.
     */
    public PopupWindow dropAmtLimit;
    public ClickableRecyclerView listAmtLimit;
    public LinearLayout layoutReason;
    public EditText editReason;
    public SigningCarpoolDelete deleteCarpool;
    public SigningCarpoolAdd addCarpool;
    public SigningCarpoolAdd addSelfCarpool;
    /**
     * Created on the first quota-mode open of the dropdown and reused after that; it keeps its
     * last list when the signing has no quota map.
     */
    public SigningAmountLimitAdapter amountLimitAdapter;
    public LinearLayout layoutProject;
    public MtaxiButton btnProjectMode;
    public AutoCompleteTextView editFareCode;
    /**
     * Fare codes for the current list-mode task. It is null when the last fetch returned nothing,
     * and in that case btnFareCode does not open the picker.
     */
    public ArrayList<SigningFareCode> signingFareCodeList;
    public MtaxiButton btnFareCodeClose;
    public LinearLayout layoutName;
    public LinearLayout layoutEmCode;
    public EditText editName;
    public EditText editEmCode;
    public TextView textEmCodeTitle;
    public LinearLayout layoutEnableNoneMeter;
    public CheckBox checkboxEnableNoneMeter;

    /**
     * QR編定
     */
    public boolean isQRSigning;
    /**
     * 預約
     */
    public boolean isBooking;
    /**
     * When the arguments set this, taps on the origin field do not open PlaceActivity. The flag is
     * also forwarded to PlaceActivity.
     */
    public boolean isOriginLock;
    /**
     * When the arguments set this, taps on the destination field do not open PlaceActivity. The
     * flag is also forwarded to PlaceActivity.
     */
    public boolean isDestLock;
    /**
     * The enable-none-meter checkbox appears when the meter option is checked, but only if this is
     * set and neither isPreFare nor isBooking is.
     */
    public boolean isDispatchCallCar;
    /**
     * Message from the last failed task carpool add. setSigning resets it to "", and a non-empty
     * value blocks completion and is shown to the user. Completion calls isEmpty on it, so
     * setSigning must have run before the complete button is used.
     */
    public String addTaskErrorMsg;
    public ConstraintLayout titleBar;
    public LinearLayout layoutAddress;
    /**
     * With carpoolMode 0, decides whether the title bar and the complete button are shown.
     * textStep is shown only when this is false.
     */
    public boolean isShowTitleBar;
    public TextView textLine;
    public ClickableRecyclerView listReason;
    public PopupWindow dropReason;
    public ReasonAdapter reasonAdapter;

    /**
     * 0 is the normal edit screen. With 1, setCarpoolMode hides the edit area and the complete
     * button, and setSigning or setQuota request a join QR code.
     */
    public int carpoolMode;
    /**
     * Chosen fixed-price entry. It is put into the result only when method is 1.
     */
    public PpeNegoMsgBean selectedNego;
    /**
     * Fixed-price options from SigningNegoGet. It is null when setSigning did not fetch them.
     * btnMethodFixed falls back to the first entry when nothing is selected.
     */
    public ArrayList<PpeNegoMsgBean> negoList;
    /**
     * Pricing method, set only by setNego: 1 when a nego is applied and 0 for the meter or in
     * prefare mode. Every carpool add request sends it.
     */
    public int method;
    /**
     * Key of the chosen amount limit, or -1 when a task is used or no limit list exists. Carpool
     * add requests send it only when the signing is not in task mode and method is 0; otherwise
     * they send "-1".
     */
    public int quota;
    public SigningTaskAdapter signingTaskAdapter;
    /**
     * Nego serial number returned by SigningNegoCheck for QR paper signings. It is set back to -1
     * once a matching entry is found, so a value other than -1 after the search means no entry
     * matched.
     */
    public int assignNego;
    /**
     * Set once SigningNegoCheck has named a nego. setSigning clears it for each new signing.
     */
    public boolean isAssignNego;
    /**
     * String form of the chosen quota key. setSigning sets it to null for task mode. btnQrRefresh
     * passes it as the task argument of the QR request.
     */
    public String selectQuota;
    /**
     * Read from the arguments with a default of -1 and returned unchanged in the result bundle.
     */
    public int paymethod;
    /**
     * When true, setNego forces the meter method and dims the fixed option, whatever nego it is
     * given.
     */
    public boolean isPreFare;
    /**
     * Taken from the "lock" argument. When set, init shows the given signing without loading the
     * list and disables the signing and pricing controls, and completion may send edited text
     * fields to UpdataUnusedSigning.
     */
    public boolean locked;
    public GetPrePayBalanceP2 getPrePayBalanceP2;
    public SigningNegoGet getNego;
    public SigningCarpoolQrcodeGet getQrcode;
    /**
     * Task chosen for a task-mode signing. setTask sets it and setQuota clears it. Carpool add
     * requests send its id.
     */
    public SigningTask selectedTask;

    /**
     * Handles results by the request code each screen was started with: 0 is the carpool delete
     * screen, 1 point top-up, 2 the card picker, 3 the fare code picker, 4 the place picker, and
     * 201 the QR scanner. A resultCode of -1 is Activity.RESULT_OK. Case 1 does not check the
     * result code, and case 4 checks only that data is non-null.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 0:
                if (resultCode == -1) {
                    carpoolList = (ArrayList<String>) data.getSerializableExtra("list");
                    // Redraws the rider text, then updates the quota text. When the result has no
                    // "quota" extra, the fallback is the selected task's passenger quota for
                    // new-version signings or its task quota otherwise. With no task the fallback
                    // is -2, which setQuotaCount ignores.
                    setTextCarpool();
                    // -2 表示不更新額度顯示
                    setQuotaCount(data.getIntExtra(
                            "quota",
                            selectedTask == null ? -2 :
                                    (selectedSigning.isNewVersion() ? selectedTask.getShPaxQuote() : selectedTask.getTaskQuota())
                    ));
                }
                break;
            case 1:
                // The balance is fetched again whatever the result code, so the shown balance
                // reflects any top-up made on that screen.
                getPrepayBalance(selectedSigning.getCompanyId());
                break;
            case 2:
                if (resultCode == -1) {
                    // Card chosen in PaySelectActivity. Because it is now non-null, setPaymethod
                    // only redraws btnPayMethod and skips the PayDB lookup.
                    selectedPayCardBean = (PayCardBean) data.getSerializableExtra("selectedCreditCard");
                    setPaymethod();
                }
                break;
            case 3:
                // The keyboard is hidden for any result code, including a cancelled picker.
                activity.hideKeyboard();
                if (resultCode == -1) {
                    SigningFareCode fareCode = (SigningFareCode) data.getSerializableExtra("selectFareCode");
                    // The picked code, which may be null, is stored on the signing's current task.
                    // Completion later reads the code back from btnFareCode's text.
                    selectedSigning.getSigningTask().setSigningFareCode(fareCode);
                    btnFareCode.setText(fareCode != null ? fareCode.getName() : "");
                    // A non-empty label shows the clear button and removes the arrow. An empty
                    // label hides the clear button and restores the arrow icon.
                    if (btnFareCode.getText().length() > 0) {
                        btnFareCodeClose.setVisibility(View.VISIBLE);
                        btnFareCode.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                    } else {
                        btnFareCodeClose.setVisibility(View.GONE);
                        btnFareCode.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_arrow_down_small_light_gray, 0);
                    }
                }
                break;
            case 4:
                if (data != null) {
                    // Edited stop list from PlaceActivity. It replaces point, so later writes go
                    // to the list PlaceActivity returned.
                    ArrayList<Address> points = (ArrayList<Address>) data.getSerializableExtra("point");
                    // A list with fewer than two entries gets a null appended, so that get(0) and
                    // get(size - 1) can refer to different slots. A single origin, for example,
                    // becomes [origin, null].
                    if (points.size() < 2) {
                        points.add(null);
                    }
                    point = points;
                    Address origin = points.get(0);
                    // Origin coordinates are saved to the "PickTeam" preferences only when the
                    // latitude is above 0.0. setAddress reverse-geocodes these saved values the
                    // next time the origin slot is empty.
                    if (origin != null && origin.getLocation() != null && origin.getLocation().latitude > 0.0) {
                        app.getSharedPreferences("PickTeam", Context.MODE_PRIVATE).edit()
                                .putString("ebill_on_addr_latitude", String.valueOf(origin.getLocation().latitude))
                                .apply();
                        app.getSharedPreferences("PickTeam", Context.MODE_PRIVATE).edit()
                                .putString("ebill_on_addr_longitude", String.valueOf(origin.getLocation().longitude))
                                .apply();
                    }
                    // The last entry is the destination. With exactly two entries it is
                    // points.get(1).
                    Address destination = points.get(points.size() - 1);
                    // Destination coordinates are saved under the ebill_off keys with the same
                    // latitude test that the origin uses.
                    if (destination != null && destination.getLocation() != null && destination.getLocation().latitude > 0.0) {
                        app.getSharedPreferences("PickTeam", Context.MODE_PRIVATE).edit()
                                .putString("ebill_off_addr_latitude", String.valueOf(destination.getLocation().latitude))
                                .apply();
                        app.getSharedPreferences("PickTeam", Context.MODE_PRIVATE).edit()
                                .putString("ebill_off_addr_longitude", String.valueOf(destination.getLocation().longitude))
                                .apply();
                    }
                    // Redraws both address buttons from the new list.
                    setAddress();
                }
                break;
            case 201:
                if (resultCode == -1) {
                    try {
                        // The scanned QR text is parsed as JSON, and its "RiderTel" string is used
                        // as the rider's phone. A parse failure or a missing key goes to the catch
                        // below.
                        final String qrcode = data.getStringExtra("qrcode");
                        final String riderTel = new JSONObject(qrcode).getString("RiderTel");
                        // A phone that is already in carpoolList triggers an offer to remove it
                        // through SigningCarpoolDelete. Any other phone is added by sending the
                        // whole scanned text to SigningCarpoolAdd.
                        if (carpoolList.contains(riderTel)) {
                            JDialog.showDialog(
                                    activity,
                                    null,
                                    app.getString(R.string.esigning_bill_carpool_in_list),
                                    -1,
                                    app.getString(R.string.esigning_bill_carpool_in_list_remove),
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            // The loading indicator stays up until
                                            // deleteCarpoolHandler cancels it.
                                            JDialog.showLoading(activity);
                                            deleteCarpool = new SigningCarpoolDelete(app, deleteCarpoolHandler);
                                            deleteCarpool.executeOnExecutor(
                                                    Executors.newSingleThreadExecutor(),
                                                    selectedSigning.getCompanyId(),
                                                    selectedSigning.getSigningNo(),
                                                    riderTel,
                                                    String.valueOf(selectedSigning.isNewVersion())
                                            );
                                        }
                                    },
                                    app.getString(R.string.iknow),
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                        }
                                    }
                            );
                        } else {
                            JDialog.showLoading(activity);
                            addCarpool = new SigningCarpoolAdd(app, addCarpoolHandler);
                            // Arguments in order: company id, signing number, quota, scanned text,
                            // task id, method and version flag. The quota is the chosen key only
                            // outside task mode with method 0, otherwise "-1". The task id is sent
                            // only in task mode with a task chosen. For example, a quota-mode
                            // signing with quota key 3 on the meter sends "3", and the same
                            // signing with a fixed price sends "-1".
                            addCarpool.executeOnExecutor(
                                    Executors.newSingleThreadExecutor(),
                                    selectedSigning.getCompanyId(),
                                    selectedSigning.getSigningNo(),
                                    (!selectedSigning.isTaskMode() && method == 0 ? String.valueOf(quota) : "-1"),
                                    qrcode,
                                    (selectedSigning.isTaskMode() && selectedTask != null ? String.valueOf(selectedTask.getTaskId()) : null),
                                    String.valueOf(method),
                                    String.valueOf(selectedSigning.isNewVersion())
                            );
                        }
                    } catch (Exception e) {
                        // The exception is only logged. No dialog is shown, and the scan result is
                        // dropped.
                        CrashUtil.logException(e);
                    }
                }
                break;
        }
    }

    /**
     * Cancels any of the kept requests that are still running. AsyncTask.cancel(true) also stops
     * onPostExecute from running, so their handlers do not touch the views after the fragment
     * stops. Only tasks held in these seven fields are cancelled.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (signingListGetV3 != null && signingListGetV3.getStatus() == AsyncTask.Status.RUNNING) {
            signingListGetV3.cancel(true);
        }
        if (getNego != null && getNego.getStatus() == AsyncTask.Status.RUNNING) {
            getNego.cancel(true);
        }
        if (getQrcode != null && getQrcode.getStatus() == AsyncTask.Status.RUNNING) {
            getQrcode.cancel(true);
        }
        if (getCarpool != null && getCarpool.getStatus() == AsyncTask.Status.RUNNING) {
            getCarpool.cancel(true);
        }
        if (addCarpool != null && addCarpool.getStatus() == AsyncTask.Status.RUNNING) {
            addCarpool.cancel(true);
        }
        if (deleteCarpool != null && deleteCarpool.getStatus() == AsyncTask.Status.RUNNING) {
            deleteCarpool.cancel(true);
        }
        if (getPrePayBalanceP2 != null && getPrePayBalanceP2.getStatus() == AsyncTask.Status.RUNNING) {
            getPrePayBalanceP2.cancel(true);
        }
    }

    /**
     * The order matters. findView fills the widget fields, setListener and init both dereference
     * those fields, and init reads the arguments and starts the first load.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        root = inflater.inflate(R.layout.view_edit_signing, container, false);
        findView();
        setListener();
        init();
        return root;
    }

    /**
     * Looks up each widget from root. It must run before setListener or init, because both use
     * these fields.
     */
    private void findView() {
        btnClose = root.findViewById(R.id.btn_close);
        btnComplete = root.findViewById(R.id.btn_complete);
        textStep = root.findViewById(R.id.text_step);
        textSigningTitle = root.findViewById(R.id.text_signing_title);
        btnHelp = root.findViewById(R.id.btn_help);
        btnSigning = root.findViewById(R.id.btn_signing);
        btnNego = root.findViewById(R.id.btn_nego);
        btnMethodMeter = root.findViewById(R.id.btn_method_meter);
        btnMethodFixed = root.findViewById(R.id.btn_method_fixed);
        textCarpool = root.findViewById(R.id.text_rider);
        btnCarpoolScan = root.findViewById(R.id.btn_scan);
        btnCarpoolDelete = root.findViewById(R.id.btn_carpool_delete);
        btnCarpoolHelp = root.findViewById(R.id.btn_carpool_help);
        editDepartment = root.findViewById(R.id.edit_department);
        editFareCode = root.findViewById(R.id.edit_fare_code);
        editComment = root.findViewById(R.id.edit_comment);
        layoutReason = root.findViewById(R.id.layout_reason);
        editReason = root.findViewById(R.id.edit_reason);
        btnTaskLimit = root.findViewById(R.id.drop_task_limit);
        viewAmtLimit = root.findViewById(R.id.view_amount_limit);
        viewCarpool = root.findViewById(R.id.view_carpool);
        viewEdit = root.findViewById(R.id.view_edit);
        viewMethod = root.findViewById(R.id.view_method);
        textTitle = root.findViewById(R.id.title);
        textPrepayBalance = root.findViewById(R.id.text_prepay_balance);
        viewPrepayBalance = root.findViewById(R.id.view_prepay_balance);
        btnPrepayAdd = root.findViewById(R.id.btn_prepay_add);
        textMsg = root.findViewById(R.id.text_msg);
        imgQrcode = root.findViewById(R.id.img_qrcode);
        btnQrRefresh = root.findViewById(R.id.btn_qr_refresh);
        textQuota = root.findViewById(R.id.text_quota);
        textAmtLimitTitle = root.findViewById(R.id.text_task_title);
        viewPaymethod = root.findViewById(R.id.layout_paymethod);
        btnPayMethod = root.findViewById(R.id.btn_paymethod);
        viewMethodFix = root.findViewById(R.id.view_method_fix);
        textProject = root.findViewById(R.id.text_project);
        textProjectRequired = root.findViewById(R.id.text_project_required);
        btnRefresh = root.findViewById(R.id.btn_refresh);
        btnFareCode = root.findViewById(R.id.btn_fare_code);
        layoutProject = root.findViewById(R.id.layout_project);
        btnProjectMode = root.findViewById(R.id.btn_project_mode);
        btnFareCodeClose = root.findViewById(R.id.btn_fare_code_close);
        layoutName = root.findViewById(R.id.layout_name);
        layoutEmCode = root.findViewById(R.id.layout_em_code);
        textEmCodeTitle = root.findViewById(R.id.text_em_code_title);
        editName = root.findViewById(R.id.edit_name);
        editEmCode = root.findViewById(R.id.edit_em_code);
        layoutEnableNoneMeter = root.findViewById(R.id.layout_enable_none_meter);
        checkboxEnableNoneMeter = root.findViewById(R.id.checkbox_enable_none_meter);

        titleBar = root.findViewById(R.id.title_bar);
        layoutAddress = root.findViewById(R.id.layout_address);
        btnOrigin = root.findViewById(R.id.btn_origin);
        btnDestination = root.findViewById(R.id.btn_destination);
        textLine = root.findViewById(R.id.text_line);
    }

    /**
     * Registers the click and text listeners. It runs from onCreateView and again from
     * setEditEnable(true), where it puts back the real handlers that setEditEnable(false) replaced
     * with notRiderTimeClickListener.
     */
    private void setListener() {
        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        btnSigning.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The picker opens only when there are at least two signings to choose from. With
                // fewer, the tap does nothing.
                if (signingList != null && signingList.size() >= 2) {
                    final SelectSigning fragment = new SelectSigning();
                    Bundle bundle = new Bundle();
                    bundle.putSerializable("signing_list", signingList);
                    bundle.putSerializable("signing", selectedSigning);
                    fragment.setArguments(bundle);
                    activity.startFragment(fragment, "select_signing", true);
                    fragment.setCallback(new SelectSigning.Callback() {
                        @Override
                        public void callback(PaySigningBean signing) {
                            // The loading indicator shown here is cancelled later by setSigning's
                            // nego step or by getNegoHandler. Clearing selectedNego first means
                            // the initNego call that follows the nego load starts from the meter
                            // method and does not keep the previous signing's nego.
                            JDialog.showLoading(activity);
                            //清除之前選的nego
                            selectedNego = null;
                            setSigning(signing);
                        }
                    });
                }
            }
        });
        btnNego.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Whatever entry the user chooses in SelectNego switches pricing to fixed through
                // setNego.
                SelectNego selectNego = new SelectNego();
                Bundle bundle = new Bundle();
                bundle.putSerializable("nego", negoList);
                selectNego.setArguments(bundle);
                activity.startFragment(selectNego, "select_signing", true);
                selectNego.setCallback(new SelectNego.Callback() {
                    @Override
                    public void callback(PpeNegoMsgBean nego) {
                        setNego(nego);
                    }
                });
            }
        });
        btnMethodMeter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // setNego(null) sets method to 0, checks the meter option and hides btnNego.
                setNego(null);
            }
        });
        btnMethodMeter.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The none-meter checkbox is offered only for a dispatch call with the meter
                // checked that is neither a prefare nor a booking ride. setNego changes the
                // checked state from code, so this listener also runs on those changes.
                if (isChecked && !isPreFare && !isBooking && isDispatchCallCar) {
                    layoutEnableNoneMeter.setVisibility(View.VISIBLE);
                } else {
                    layoutEnableNoneMeter.setVisibility(View.GONE);
                }
            }
        });
        btnMethodFixed.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // When no nego is chosen yet, the first entry of negoList is used, which requires
                // the list to be non-empty when it is not null. A null negoList leads to
                // setNego(null), which goes back to the meter.
                if (selectedNego == null && negoList != null) {
                    selectedNego = negoList.get(0);
                }
                setNego(selectedNego);

                // viewMethodFix is dimmed to 0.4 only by setNego in prefare mode. An alpha other
                // than 1 therefore means fixed pricing is blocked, and the user is told why.
                if (viewMethodFix.getAlpha() != 1) {
                    JDialog.showDialog(
                            activity,
                            app.getString(R.string.note),
                            app.getString(R.string.call_car_esigning_bill_nego_pre_fare_msg),
                            -1,
                            app.getString(R.string.understand),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            }
                    );
                }
            }
        });
        // Completion. It stops at the first failed check with a dialog: pending task error, card
        // for mode "3", required memo, origin, destination, required project code, name, employee
        // code, cost id. The self carpool add and the locked-signing update are sent before those
        // checks, so they run even when a later check stops completion. Only after every check
        // passes are the bean and the result bundle written.
        btnComplete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A non-empty message from setTaskHandler means the server refused the chosen
                // task. Completion stays blocked until a later task add succeeds or setSigning
                // resets the message.
                if (!addTaskErrorMsg.isEmpty()) {
                    JDialog.showDialog(
                            activity,
                            app.getString(R.string.note),
                            addTaskErrorMsg,
                            -1,
                            app.getString(R.string.understand),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            }
                    );

                    return;
                }

                // Sends a carpool add with no QR text and no result handler when the signing
                // returns rider info, is a carpool signing, has a non-empty quota map, or is in
                // task mode. The quota and task arguments follow the same rule as the scan add.
                if (selectedSigning.isReturnRiderInfo() ||
                        (
                                selectedSigning.isCarpool() ||
                                        (selectedSigning.getQuota() != null && selectedSigning.getQuota().size() > 0) ||
                                        selectedSigning.isTaskMode()
                        )
                ) {
                    addSelfCarpool = new SigningCarpoolAdd(app, null);
                    addSelfCarpool.executeOnExecutor(
                            Executors.newSingleThreadExecutor(),
                            selectedSigning.getCompanyId(),
                            selectedSigning.getSigningNo(),
                            (!selectedSigning.isTaskMode() && method == 0 ? String.valueOf(quota) : "-1"),
                            null,
                            (selectedSigning.isTaskMode() && selectedTask != null ? String.valueOf(selectedTask.getTaskId()) : null),
                            String.valueOf(method),
                            String.valueOf(selectedSigning.isNewVersion())
                    );
                }

                // For a locked signing opened with a "work" argument, the four text fields are
                // compared with the bean. UpdataUnusedSigning is sent only if any of them differs,
                // and its result is not handled.
                if (locked) {
                    if (getArguments().containsKey("work")) {
                        if (
                                !editDepartment.getText().toString().equals(selectedSigning.getDepartment()) ||
                                        !editFareCode.getText().toString().equals(selectedSigning.getProjectId()) ||
                                        !editReason.getText().toString().equals(selectedSigning.getReason()) ||
                                        !editComment.getText().toString().equals(selectedSigning.getMemo())
                        ) {
                            Work work = (Work) getArguments().getSerializable("work");
                            new UpdataUnusedSigning(app, null).executeOnExecutor(
                                    Executors.newSingleThreadExecutor(),
                                    work.getWorkId(),
                                    work.getPayState().getSigningString(),
                                    editDepartment.getText().toString(),
                                    editFareCode.getText().toString(),
                                    editReason.getText().toString(),
                                    editComment.getText().toString()
                            );
                        }
                    }
                }

                // Mode "3" signings need a card. The dialog's second button opens the card picker
                // through selectedCreditCard, so the user can pick one and then tap complete
                // again.
                if (selectedSigning.getMode().equals("3")) {
                    if (selectedPayCardBean == null) {
                        JDialog.showDialog(
                                activity,
                                app.getString(R.string.note),
                                app.getString(R.string.esigning_creditpay_not_selected),
                                -1,
                                app.getString(R.string.iknow),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                },
                                app.getString(R.string.esigning_creditpay_selected_title),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        selectedCreditCard();
                                    }
                                }
                        );
                        return;
                    }
                }

                // A memo is required when a new-version signing has its memo flag set, or when an
                // old-version signing belongs to the one company id compared here.
                if (
                        (selectedSigning.isNewVersion() && selectedSigning.isMemoFlag()) ||
                                (!selectedSigning.isNewVersion() && selectedSigning.getCompanyId().equals("16446274"))
                ) {
                    if (editComment.getText().toString().length() == 0) {
                        JDialog.showDialog(
                                activity,
                                app.getString(R.string.note),
                                app.getString(R.string.esigning_need_memo_msg),
                                -1,
                                app.getString(R.string.understand),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                }
                        );
                        return;
                    }
                }

                // When an address is required, the origin slot must be filled. point.get(0) relies
                // on setAddress having padded the list, which it does when carpoolMode is 0.
                if (selectedSigning.isAddrMust()) {
                    if (point.get(0) == null) {
                        JDialog.showDialog(
                                activity,
                                app.getString(R.string.note),
                                app.getString(R.string.esigning_bill_origin_call_car_hint),
                                -1,
                                app.getString(R.string.understand),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                }
                        );
                        return;
                    }
                }
                // When an address is required, this fires if there are fewer than two slots or the
                // last slot (the destination) is empty.
                if (selectedSigning.isAddrMust() && (point.size() < 2 || point.get(point.size() - 1) == null)) {
                    JDialog.showDialog(
                            activity,
                            app.getString(R.string.note),
                            app.getString(R.string.esigning_bill_destination_call_car_hint),
                            -1,
                            app.getString(R.string.understand),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            }
                    );
                    return;
                }

                // projectId is read from one of two widgets, depending on the task's fare-code
                // mode. In "list" mode with the toggle showing the key label, btnFareCode's text
                // is used unless it is the not-found label, and isFromList is set; otherwise the
                // typed text is used and any picked code on the task is cleared. "none" leaves
                // projectId empty, and without a task the typed text is used.
                String projectId = "";
                boolean isFromList = false;
                if (selectedTask != null) {
                    switch (selectedTask.getFareCodeMode()) {
                        default:
                            projectId = editFareCode.getText().toString();
                            break;
                        case "list":
                            if (
                                    btnProjectMode.getText().toString().equals(
                                            app.getString(R.string.esigning_bill_fare_code_key)
                                    )
                            ) {
                                if (
                                        !btnFareCode.getText().toString().equals(
                                                app.getString(R.string.data_not_found)
                                        )
                                ) {
                                    projectId = btnFareCode.getText().toString();
                                }
                                isFromList = true;
                            } else {
                                projectId = editFareCode.getText().toString();
                                selectedSigning.getSigningTask().setSigningFareCode(null);
                            }
                            break;
                        case "none":
                            break;
                    }
                } else {
                    if (editFareCode.getText().length() > 0) {
                        projectId = editFareCode.getText().toString();
                    }
                }

                // Companies in requiredProjectList must supply a project code. An empty projectId
                // stops completion here, including the empty one that "none" mode produces.
                if (requiredProjectList.contains(selectedSigning.getCompanyId()) && projectId.length() == 0) {
                    JDialog.showDialog(
                            activity,
                            app.getString(R.string.note),
                            app.getString(R.string.esigning_need_project_msg),
                            -1,
                            app.getString(R.string.understand),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            }
                    );
                    return;
                }

                // Only empty text fails this check; the name is not checked in any other way.
                if (selectedSigning.isMemNameRequired() && editName.getText().toString().length() == 0) {
                    JDialog.showDialog(
                            activity,
                            app.getString(R.string.note),
                            app.getString(R.string.esigning_need_name_msg),
                            -1,
                            app.getString(R.string.understand),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            }
                    );
                    return;
                }

                // Only empty text fails this check; the employee code is not checked in any other
                // way.
                if (selectedSigning.isEmCodeRequired() && editEmCode.getText().toString().length() == 0) {
                    JDialog.showDialog(
                            activity,
                            app.getString(R.string.note),
                            app.getString(R.string.esigning_need_em_code_msg),
                            -1,
                            app.getString(R.string.understand),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            }
                    );
                    return;
                }

                // Unlike the project check above, this one reads the typed field, not projectId.
                // For new-version signings, the message swaps the generic project-id label for the
                // signing's own cost-id label.
                if (selectedSigning.isAppCostidRequired() && editFareCode.getText().toString().length() == 0) {
                    JDialog.showDialog(
                            activity,
                            app.getString(R.string.note),
                            app.getString(R.string.esigning_need_project_msg).replace(
                                    app.getString(R.string.esigning_bill_project_id),
                                    selectedSigning.isNewVersion() ? selectedSigning.getAppCostid() : app.getString(R.string.esigning_bill_project_id)
                            ),
                            -1,
                            app.getString(R.string.understand),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            }
                    );
                    return;
                }

                // For QR paper signings, the name and employee code are sent to the server when
                // either differs from the bean.
                if (selectedSigning.isQRPaper()) {
                    updateSigningInfo();
                }

                // Remembers the none-meter choice. init reads it back with a default of true.
                activity.getSharedPreferences("PickTeam", 0).edit()
                    .putBoolean("enableNoneMeter", checkboxEnableNoneMeter.isChecked())
                    .apply();

                // Writes the form values into the bean before it is serialized into the bundle, so
                // the caller receives the edited values.
                selectedSigning.setSigning(
                    editDepartment.getText().toString(),
                    projectId,
                    editComment.getText().toString(),
                    editReason.getText().toString(),
                    isFromList,
                    editName.getText().toString(),
                    editEmCode.getText().toString()
                );
                final Intent intent = new Intent();
                Bundle bundle = new Bundle();
                bundle.putInt("paymethod", paymethod);
                bundle.putSerializable("signing", selectedSigning);
                // The nego is returned only with the fixed method. A nego left selected while the
                // meter is checked is not returned.
                bundle.putSerializable("nego", method == 1 ? selectedNego : null);
                bundle.putSerializable("card_bean", selectedPayCardBean);
                // point is returned only when addresses are required and the list has at least one
                // slot.
                if (selectedSigning.isAddrMust() && point != null && point.size() > 0) {
                    bundle.putSerializable("point",point);
                }
                intent.putExtras(bundle);
                // The result is set on the host activity, and the same bundle is passed to the
                // callback, so a host may use either one.
                activity.setResult(Activity.RESULT_OK, intent);

                if (callback != null) {
                    callback.callback(bundle);
                }

                finish();

                // The chosen company id is saved after finish is called. This class only writes
                // the key and never reads it back.
                bankSetting.edit()
                        .putString("signing_company_id", selectedSigning.getCompanyId())
                        .apply();
            }
        });

        btnCarpoolScan.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Without camera permission, the permission is requested with code 101, and
                // onRequestPermissionsResult opens the scanner once it is granted. The scanner
                // returns on request code 201.
                if (checkCameraPermission()) {
                    Intent intent = new Intent(activity, SigningCarpoolScanQrcode.class);
                    startActivityForResult(intent, 201);
                } else {
                    PermissionTool.requestCameraPermission(activity, 101);
                }
            }
        });

        btnCarpoolHelp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The second button loads tutorial images with GetTutorialCarPool.
                // ActivityTutorialGallery opens only when that list is non-empty.
                JDialog.showDialog(
                        activity,
                        app.getString(R.string.note),
                        selectedSigning.getCarpoolHelpMsg(),
                        app.getString(R.string.iknow),
                        app.getString(R.string.esigning_bill_carpool_help_gallery),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        },
                        true,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                GetTutorialCarPool getTutorial = new GetTutorialCarPool(
                                        app,
                                        new OnTaskCompleted<ArrayList<TutorialGallery>>() {
                                            @Override
                                            public void onTaskCompleted(ArrayList<TutorialGallery> list) {
                                                if (list != null && list.size() > 0) {

                                                    Intent intent = new Intent(activity, ActivityTutorialGallery.class);
                                                    Bundle bundle = new Bundle();
                                                    bundle.putSerializable("help_gallery", list);
                                                    intent.putExtras(bundle);
                                                    startActivity(intent);
                                                }

                                            }
                                        }
                                );
                                getTutorial.executeOnExecutor(
                                        Executors.newSingleThreadExecutor(),
                                        getTutorial.new Request(app.getString(R.string.appTypeNew))
                                );
                            }
                        },
                        -1
                );
            }
        });
        // The dropdown lists tasks for task-mode signings and amount limits otherwise. The adapter
        // and item listener are set on every open because one popup serves both modes.
        btnTaskLimit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Built once from the amount-limit layout, with the width of the view that was
                // tapped first.
                if (dropAmtLimit == null) {
                    dropAmtLimit = new PopupWindow(activity);
                    dropAmtLimit.setWidth(v.getWidth());
                    dropAmtLimit.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
                    View dropView = getLayoutInflater().inflate(R.layout.view_drop_signing_amount_limit, null, false);
                    listAmtLimit = dropView.findViewById(R.id.list_amount_limit);

                    dropAmtLimit.setContentView(dropView);
                    dropAmtLimit.setBackgroundDrawable(null);
                    dropAmtLimit.setOutsideTouchable(true);
                }

                if (selectedSigning.isTaskMode()) {
                    if (signingTaskAdapter == null) {
                        signingTaskAdapter = new SigningTaskAdapter(activity);
                    }

                    listAmtLimit.setOnItemClickListener(new ClickableRecyclerView.OnItemClickListener() {
                        @Override
                        public void onClick(View itemView, int position, int id) {
                            SigningTask task = signingTaskAdapter.getItem(position);

                            // Choosing a task enables completion before setTask runs. setTask's
                            // carpool add can disable completion again through setTaskHandler.
                            btnComplete.setEnabled(true);
                            btnComplete.setAlpha(1.0F);
                            setTask(task);
                            dropAmtLimit.dismiss();
                        }
                    });
                    listAmtLimit.setAdapter(signingTaskAdapter);
                    signingTaskAdapter.setList(selectedSigning.getTask());
                } else {
                    if (amountLimitAdapter == null) {
                        amountLimitAdapter = new SigningAmountLimitAdapter(activity);
                    }

                    listAmtLimit.setOnItemClickListener(new ClickableRecyclerView.OnItemClickListener() {
                        @Override
                        public void onClick(View itemView, int position, int id) {
                            // Each item is a (label, key) pair. setQuota shows the label and
                            // stores the key.
                            Pair<String, Integer> quotaBean = amountLimitAdapter.getItem(position);
                            setQuota(quotaBean);
                            dropAmtLimit.dismiss();
                        }
                    });
                    listAmtLimit.setAdapter(amountLimitAdapter);
                    // With no quota map, the adapter keeps whatever list it held before.
                    if (selectedSigning.getQuota() != null) {
                        amountLimitAdapter.setList(selectedSigning.getQuota());
                    }
                }

                dropAmtLimit.showAsDropDown(v);
            }
        });

        btnFareCode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The picker opens only for list mode with a loaded, non-empty list. The signing's
                // task must be set here.
                if (
                        selectedSigning.getSigningTask().getFareCodeMode().equals("list") &&
                        signingFareCodeList != null &&
                        signingFareCodeList.size() > 0
                ) {
                    // The current code and the full list are passed so the picker can show the
                    // selection. The picker's result comes back on request code 3.
                    Intent intent = new Intent(activity, SelectSigningFareCode.class);
                    Bundle bundle = new Bundle();
                    bundle.putInt("selectTaskId", selectedSigning.getSigningTask().getTaskId());
                    bundle.putSerializable("selectFareCode", selectedSigning.getSigningTask().getSigningFareCode());
                    bundle.putSerializable("signingFareCodeList", signingFareCodeList);
                    intent.putExtras(bundle);
                    startActivityForResult(intent, 3);
                }
            }
        });

        // Switches between picking a code and typing one. When the label is the list string, the
        // tap shows btnFareCode and changes the label to the key string; completion treats the key
        // label as meaning the picked code is in use. Otherwise the typed field is shown and
        // cleared.
        btnProjectMode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.hideKeyboard();
                if (
                        btnProjectMode.getText().toString().equals(
                            app.getString(R.string.esigning_bill_fare_code_list)
                        )
                ) {
                    btnProjectMode.setText(app.getString(R.string.esigning_bill_fare_code_key));
                    btnFareCode.setVisibility(View.VISIBLE);
                    if (btnFareCode.getText().length() > 0) {
                        btnFareCodeClose.setVisibility(View.VISIBLE);
                        btnFareCode.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                    } else {
                        btnFareCodeClose.setVisibility(View.GONE);
                        btnFareCode.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_arrow_down_small_light_gray, 0);
                    }
                    editFareCode.setVisibility(View.GONE);
                } else {
                    btnProjectMode.setText(app.getString(R.string.esigning_bill_fare_code_list));
                    btnFareCode.setVisibility(View.GONE);
                    btnFareCodeClose.setVisibility(View.GONE);
                    editFareCode.setVisibility(View.VISIBLE);
                    editFareCode.setText("");
                }
            }
        });

        btnHelp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The help dialog is stored in dialog so that setTaskHandler can tell whether a
                // dialog is still showing.
                if (selectedSigning.getHelpMsg().length() > 0) {
                    dialog = JDialog.showDialog(
                            activity,
                            null,
                            selectedSigning.getHelpMsg(),
                            -1
                    );
                }
            }
        });
        btnPayMethod.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectedCreditCard();
            }
        });
        btnCarpoolDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no riders, a fixed message is shown instead of opening the delete screen.
                // carpoolList must already be set by setSigning or by a carpool response.
                if (carpoolList.size() == 0) {
                    JDialog.showDialog(activity, null, "未加入共乘人。", -1, app.getString(R.string.ok), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    return;
                }
                Intent intent = new Intent(activity, SigningCarpoolDeleteActivity.class);
                Bundle bundle = new Bundle();
                bundle.putSerializable("list", carpoolList);
                bundle.putString("company_id", selectedSigning.getCompanyId());
                bundle.putString("signing_no", selectedSigning.getSigningNo());
                bundle.putBoolean("isNewVersion", selectedSigning.isNewVersion());
                intent.putExtras(bundle);
                startActivityForResult(intent, 0);
            }
        });
        btnPrepayAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the point top-up screen in mode "2" with the signing list. Any return from
                // it triggers a balance fetch through request code 1.
                Intent intent = new Intent(activity, ActivityPointAdd.class);
                Bundle bundle = new Bundle();
                bundle.putString("mode", "2");
                bundle.putSerializable("signingList", signingList);
                bundle.putSerializable("signing", selectedSigning);
                intent.putExtras(bundle);
                startActivityForResult(intent, 1);
            }
        });
        btnQrRefresh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (selectedSigning != null && selectedSigning.getCompanyId() != null) {
                    // Refreshing reuses selectQuota, which is null in task mode.
                    getQrcode(selectedSigning.getCompanyId(), selectQuota);
                }
            }
        });
        btnRefresh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reloads the whole list. setSigningList then keeps the current signing if its
                // number is still in the list.
                getSigningListV3();
            }
        });
        btnFareCodeClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clears the shown code and the code stored on the task. Completion then reads the
                // empty button text, so projectId becomes "".
                btnFareCode.setText("");
                selectedSigning.getSigningTask().setSigningFareCode(null);
            }
        });
        editComment.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // For the one company id compared here, tapping the memo opens a popup of two
                // fixed phrases. setEditEnable makes the memo unfocusable for that company, so its
                // text comes only from this popup.
                if (selectedSigning.getCompanyId().equals("16446274")) {
                    if (dropReason == null) {
                        dropReason = new PopupWindow(activity);
                        dropReason.setWidth(v.getWidth());
                        dropReason.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
                        View dropView = getLayoutInflater().inflate(R.layout.view_drop_signing_amount_limit, null, false);
                        listReason = dropView.findViewById(R.id.list_amount_limit);

                        dropReason.setContentView(dropView);
                        dropReason.setBackgroundDrawable(null);
                        dropReason.setOutsideTouchable(true);
                    }
                    if (reasonAdapter == null) {
                        // The two phrases are fixed, and the adapter is created once and reused.
                        ArrayList<String> reasons = new ArrayList<>(Arrays.asList("上班接駁", "下班接駁"));
                        reasonAdapter = new ReasonAdapter(activity, reasons);
                    }

                    listReason.setOnItemClickListener(new ClickableRecyclerView.OnItemClickListener() {
                        @Override
                        public void onClick(View itemView, int position, int id) {
                            editComment.setText(reasonAdapter.getItem(position));
                            dropReason.dismiss();
                        }
                    });
                    listReason.setAdapter(reasonAdapter);
                    dropReason.showAsDropDown(v);
                }
            }
        });
        btnOrigin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Origin edits go to slot 0 of point through PlaceActivity, unless the origin is
                // locked.
                if (!isOriginLock) {
                    toPlaceActivity(0);
                }
            }
        });
        btnOrigin.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // A filled field gets the solid background and an empty one the stroked
                // background. setAddress uses the same rule when it draws.
                if (s.length() > 0) {
                    btnOrigin.setBackground(getResources().getDrawable(R.drawable.edit_text_dialog));
                } else {
                    btnOrigin.setBackground(getResources().getDrawable(R.drawable.edit_text_dialog_stroke));
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        btnDestination.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!isDestLock) {
                    // The list is padded to two slots so that the destination index is at least 1
                    // and the origin slot is not edited by mistake.
                    if (point != null && point.size() < 2) {
                        point.add(null);
                    }
                    toPlaceActivity(point.size() > 0 ? point.size() - 1 : 0);
                }
            }
        });
        btnDestination.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (s.length() > 0) {
                    btnDestination.setBackground(getResources().getDrawable(R.drawable.edit_text_dialog));
                } else {
                    btnDestination.setBackground(getResources().getDrawable(R.drawable.edit_text_dialog_stroke));
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
    }

    /**
     * Reads the arguments and preferences, prepares the card, then either fetches the signing
     * list, filters the list it was given, or shows a locked signing directly with editing
     * disabled. The "signing" argument may be missing, which leaves selectedSigning null until a
     * list arrives.
     */
    private void init() {
        Bundle bundle = getArguments();
        selectedSigning = (PaySigningBean) bundle.getSerializable("signing");
        selectedNego = (PpeNegoMsgBean) bundle.getSerializable("nego");
        locked = bundle.getBoolean("lock", false);
        carpoolMode = bundle.getInt("carpool_mode", 0);
        // isPreFare is overwritten only when the key is present; otherwise it keeps its current
        // value.
        if (bundle.containsKey("isPreFare")) {
            isPreFare = bundle.getBoolean("isPreFare", false);
        }
        signingList = (ArrayList<PaySigningBean>) bundle.getSerializable("signing_list");
        isBooking = bundle.getBoolean("isBooking", false);
        isQRSigning = bundle.getBoolean("isQRSigning", false);
        isOriginLock = bundle.getBoolean("isOriginLock", false);
        isDestLock = bundle.getBoolean("isDestLock", false);
        isDispatchCallCar = bundle.getBoolean("isDispatchCallCar", false);
        paymethod = bundle.getInt("paymethod", -1);
        isShowTitleBar = bundle.getBoolean("isShowTitleBar", false);
        if (bundle.containsKey("point") && bundle.getSerializable("point") != null) {
            point = ((ArrayList<Address>) bundle.getSerializable("point"));
        }
        bankSetting = activity.getSharedPreferences("BankSetting", 0);
        // The none-meter checkbox starts checked unless the last completion saved it as cleared.
        checkboxEnableNoneMeter.setChecked(
            activity
                .getSharedPreferences("PickTeam", Context.MODE_PRIVATE)
                .getBoolean("enableNoneMeter", true)
        );
        // These run before any signing is chosen. initCreditpay and setCarpoolMode handle a null
        // selectedSigning, and setAddress does nothing until a signing that requires addresses is
        // set.
        initCreditpay();
        setCarpoolMode();
        setAddress();
        if (!locked) {
            if (signingList == null) {
                getSigningListV3();
            } else {
                // A mode "4" signing limits the list to mode "4" entries. Any other signing, or
                // none, removes modes "4" and "5".
                setSigningList(
                        selectedSigning != null && selectedSigning.getMode().equals("4") ? filterSigning(signingList, true) : filterSigning(signingList, false)
                );
            }
        } else {
            setSigning(selectedSigning);
            setCarpoolEditMod(false);
        }
    }

    /**
     * Runs only when the signing requires addresses and carpoolMode is 0. It pads point to two
     * slots and shows each stop's display text. For an empty slot with coordinates saved in
     * "PickTeam", it starts a reverse geocode that fills the slot and its button when it returns.
     */
    public final void setAddress() {
        if (selectedSigning != null && selectedSigning.isAddrMust() && carpoolMode == 0) {
            if (point.size() == 0) {
                point.add(null);
                point.add(null);
            } else if (point.size() == 1) {
                point.add(null);
            }
            // The display text is "" when the slot, or the slot's display text, is null.
            String[] text = new String[]{
                (point != null && point.size() >= 1 && point.get(0) != null && point.get(0).getDisplay() != null ? point.get(0).getDisplay() : "")
            };
            String[] destText = new String[]{
                    (point != null && point.size() >= 2 && point.get(point.size() - 1) != null && point.get(point.size() - 1).getDisplay() != null ? point.get(point.size() - 1).getDisplay() : "")
            };

            if (text[0].length() == 0) {
                String lat = activity.getSharedPreferences("PickTeam", Context.MODE_PRIVATE)
                    .getString("ebill_on_addr_latitude", "");
                String lng = activity.getSharedPreferences("PickTeam", Context.MODE_PRIVATE)
                    .getString("ebill_on_addr_longitude", "");
                // The saved strings are parsed with Double.parseDouble. onActivityResult writes
                // them from double values with String.valueOf.
                if (!lat.isEmpty() && !lng.isEmpty()) {
                    new ReverseGeocoding(
                        app,
                        new OnTaskCompleted<ReverseGeocoding.Response>() {
                            @Override
                            public void onTaskCompleted(ReverseGeocoding.Response response) {
                                if (response != null && response.getAddress() != null) {
                                    // The geocoded origin replaces slot 0 and the button text.
                                    point.set(0, response.getAddress());
                                    btnOrigin.setText(response.getAddress().getDisplay());
                                }
                            }
                        },
                        app.getMapApiSetting().getType()
                    ).executeOnExecutor(
                        Executors.newSingleThreadExecutor(),
                        new LatLng(
                            Double.parseDouble(lat),
                            Double.parseDouble(lng)
                        )
                    );
                }
            }
            if (destText[0].length() == 0) {
                String lat = activity.getSharedPreferences("PickTeam", Context.MODE_PRIVATE)
                    .getString("ebill_off_addr_latitude", "");
                String lng = activity.getSharedPreferences("PickTeam", Context.MODE_PRIVATE)
                    .getString("ebill_off_addr_longitude", "");
                if (!lat.isEmpty() && !lng.isEmpty()) {
                    new ReverseGeocoding(
                        app,
                        new OnTaskCompleted<ReverseGeocoding.Response>() {
                            @Override
                            public void onTaskCompleted(ReverseGeocoding.Response response) {
                                if (response != null && response.getAddress() != null) {
                                    // The callback writes to whichever slot is last when it
                                    // returns, which is the destination.
                                    point.set(point.size() - 1, response.getAddress());
                                    btnDestination.setText(response.getAddress().getDisplay());
                                }
                            }
                        },
                        app.getMapApiSetting().getType()
                    ).executeOnExecutor(
                        Executors.newSingleThreadExecutor(),
                        new LatLng(
                            Double.parseDouble(lat),
                            Double.parseDouble(lng)
                        )
                    );
                }
            }

            // These run before any geocode started above returns, so an empty text set here is
            // replaced later by the geocoded address.
            btnOrigin.setText(text[0]);
            btnOrigin.setBackground(
                    (point != null && point.size() >= 1 && point.get(0) != null && point.get(0).getDisplay() != null) ?
                            getResources().getDrawable(R.drawable.edit_text_dialog) :
                            getResources().getDrawable(R.drawable.edit_text_dialog_stroke)
            );
            btnDestination.setText(destText[0]);
            btnDestination.setBackground(
                    (point != null && point.size() >= 2 && point.get(point.size() - 1) != null && point.get(point.size() - 1).getDisplay() != null) ?
                            getResources().getDrawable(R.drawable.edit_text_dialog) :
                            getResources().getDrawable(R.drawable.edit_text_dialog_stroke)
            );
        }
    }

    /**
     * target is the index in point that PlaceActivity edits: 0 for the origin and the last index
     * for the destination. The edited list comes back on request code 4.
     */
    public final void toPlaceActivity(int target) {
        Intent intent = new Intent(activity, PlaceActivity.class);
        Bundle bundle = new Bundle();
        if (point != null && point.size() > 0) {
            bundle.putSerializable("point", point);
        }
        bundle.putBoolean("isOriginLock", isOriginLock);
        bundle.putBoolean("isDestLock", isDestLock);
        bundle.putInt("target", target);
        intent.putExtras(bundle);
        startActivityForResult(intent, 4);
    }

    /**
     * Builds the prefix string followed by the last four characters of each phone, separated by
     * commas. For ["0911111111", "0922223333"] it shows the prefix followed by "1111, 3333".
     * substring needs each phone to have at least four characters.
     */
    public void setTextCarpool() {
        StringBuilder builder = new StringBuilder(app.getString(R.string.esigning_bill_carpool_list));
        String phone;
        for (int j = 0; j < carpoolList.size(); j++) {
            phone = carpoolList.get(j);
            if (j != 0) {
                builder.append(", ");
            }
            builder.append(phone.substring(phone.length() - 4));
        }
        textCarpool.setText(builder);
    }

    /**
     * Applies the server's carpool state for the current signing, but only on a successful
     * response. It sets the rider list. In task mode it picks the server's task, or the first task
     * when the id is negative, unless a task is already selected. Outside task mode it selects the
     * server's quota key if the quota map contains it. Last, it shows the remaining quota count.
     */
    public OnTaskCompleted<SigningCarpoolGet.Response> getCarpoolHandler = new OnTaskCompleted<SigningCarpoolGet.Response>() {
        @Override
        public void onTaskCompleted(SigningCarpoolGet.Response response) {
            if (response != null && response.isSuccess()) {
                carpoolList = response.getRiderList();
                setTextCarpool();
                if (selectedSigning.isTaskMode()) {
                    // A task id of 0 or more selects the matching task. setTask then sends its own
                    // carpool add.
                    if (response.getTaskId() >= 0) {
                        for (SigningTask task : selectedSigning.getTask()) {
                            if (
                                    response.getTaskId() == task.getTaskId() && selectedTask == null
                            ) {
                                setTask(task);
                                break;
                            }
                        }
                    } else {
                        if (selectedSigning.getTask().size() > 0 && selectedTask == null) {
                            setTask(selectedSigning.getTask(0));
                        }
                    }
                } else {
                    if (
                            response.getQuota() != null &&
                                    selectedSigning.getQuota() != null &&
                                    selectedSigning.getQuota().get(response.getQuota()) != null
                    ) {
                        setQuota(
                                new Pair<>(
                                        selectedSigning.getQuota().get(response.getQuota()),
                                        response.getQuota()
                                )
                        );
                    }
                }
                setQuotaCount(response.getQuotaCount());
            }
        }
    };

    /**
     * Shows the loading indicator only while the activity is alive. The list request goes out with
     * two empty fields, and getSigningHandler receives the result.
     */
    private void getSigningListV3() {
        if (!activity.isDestroy() && !activity.isFinishing())
            JDialog.showLoading(activity);

        signingListGetV3 = new SigningListGetV3(app, getSigningHandler);
        signingListGetV3.executeOnExecutor(
            Executors.newSingleThreadExecutor(),
            signingListGetV3.new Request(
                "",
                ""
            )
        );
    }

    /**
     * In carpoolMode 1 the list is first extended with the signings of works whose pay-state
     * paymethod is 4. It is then pruned to carpool signings and signings with a coride task. A
     * null list shows an unavailable dialog that closes the screen.
     */
    public OnTaskCompleted<ArrayList<PaySigningBean>> getSigningHandler = new OnTaskCompleted<ArrayList<PaySigningBean>>() {
        @Override
        public void onTaskCompleted(ArrayList<PaySigningBean> signingBeans) {
            if (signingBeans != null) {
                if (carpoolMode == 1) {
                    // 加入進行中工作所使用的簽單
                    for (Map.Entry<String, Work> w : app.getWorkList().entrySet()) {
                        Work work = w.getValue();
                        if (
                                work.getPayState().getPaymethod() == 4 &&
                                        work.getPayState().getSigning() != null
                        ) {
                            signingBeans.add(work.getPayState().getSigning());
                        }
                    }
                    // Removing through the iterator filters the list in place without a
                    // ConcurrentModificationException.
                    Iterator<PaySigningBean> signingBeanIterator = signingBeans.iterator();
                    while (signingBeanIterator.hasNext()) {
                        PaySigningBean bean = signingBeanIterator.next();
                        if (!bean.isCarpool()) {
                            boolean hasAccumTask = false;
                            for (SigningTask task : bean.getTask()) {
                                if (task.isCorideFlag()) {
                                    hasAccumTask = true;
                                    break;
                                }
                            }
                            if (!hasAccumTask) {
                                signingBeanIterator.remove();
                            }
                        }
                    }
                }
                setSigningList(
                    selectedSigning != null && selectedSigning.getMode().equals("4")
                        ? filterSigning(signingBeans, true)
                        : filterSigning(signingBeans, false)
                );
            } else {
                JDialog.showDialog(
                        activity,
                        app.getString(R.string.note),
                        app.getString(R.string.esigning_unavailable),
                        -1,
                        app.getString(R.string.ok),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                finish();
                            }
                        }
                );
            }
            JDialog.cancelLoading();
        }
    };

    /**
     * Kept in a field so onStop can cancel it. getNegoHandler receives the list.
     */
    public final void getNegoList(String signingNo) {
        getNego = new SigningNegoGet(app, getNegoHandler);
        getNego.executeOnExecutor(Executors.newSingleThreadExecutor(), signingNo);
    }

    /**
     * Picks the signing to show. The current signing is kept when its number appears in the new
     * list, or in every case for QR signings; otherwise the first entry is used. The kept object
     * is the old selectedSigning, not the matching bean from the list. An empty list shows a
     * dialog that closes the screen.
     */
    public final void setSigningList(ArrayList<PaySigningBean> signingBeans) {
        signingList = signingBeans;
        if (signingList.size() > 0) {
            PaySigningBean selectSigning = signingList.get(0);
            if (selectedSigning != null) {
                if (!isQRSigning) {
                    for (PaySigningBean bean : signingList) {
                        if (selectedSigning.getSigningNo().equals(bean.getSigningNo())) {
                            selectSigning = selectedSigning;
                            break;
                        }
                    }
                } else {
                    selectSigning = selectedSigning;
                }
            }
            setSigning(selectSigning);
        } else {
            JDialog.showDialog(
                    activity,
                    app.getString(R.string.note),
                    app.getString(R.string.esigning_unavailable),
                    -1,
                    app.getString(R.string.iknow),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                            dialog.dismiss();
                        }
                    }
            );
        }
    }

    /**
     * Makes signingBean current and rebuilds the screen from it. It sets the help button, labels
     * and fields, then the mode-specific sections, the QR code in carpoolMode 1, the task or quota
     * section with its carpool sync, and finally the nego state and the ride-time enabling.
     * addTaskErrorMsg is cleared first so a task error from the previous signing does not block
     * completion.
     */
    private void setSigning(PaySigningBean signingBean) {
        addTaskErrorMsg = "";
        selectedSigning = signingBean;
        if (selectedSigning.getHelpMsg().length() > 0 && carpoolMode == 0) {
            btnHelp.setVisibility(View.VISIBLE);
            textLine.setVisibility(View.VISIBLE);
            // The help dialog opens by itself once per signing number, because checkedHelpMsg is
            // static and outlives this fragment. It opens only during ride time, in carpoolMode 0,
            // and not for mode "4".
            if (
                    !checkedHelpMsg.contains(selectedSigning.getSigningNo()) &&
                            selectedSigning.isRideTime() &&
                            carpoolMode == 0 &&
                            !selectedSigning.getMode().equals("4")
            ) {
                btnHelp.performClick();
                checkedHelpMsg.add(selectedSigning.getSigningNo());
            }
        } else {
            btnHelp.setVisibility(View.GONE);
            textLine.setVisibility(View.GONE);
        }
        btnSigning.setText(
            app.getString(R.string.esigning_bill_select_signing_bill_text)
                .replace("@cname", selectedSigning.getCompanyName())
                .replace("@ppe_id", selectedSigning.getSigningNo())
        );
        editDepartment.setText(selectedSigning.getDepartment());
        textProject.setText(
            selectedSigning.isNewVersion() ? selectedSigning.getAppCostid() : app.getString(R.string.esigning_bill_project_id)
        );
        textEmCodeTitle.setText(
            selectedSigning.getEmCodeTitle().length() > 0 ? selectedSigning.getEmCodeTitle() : app.getString(R.string.esigning_bill_em_code)
        );
        layoutReason.setVisibility(selectedSigning.isShowRemark() ? View.VISIBLE : View.GONE);
        layoutName.setVisibility(selectedSigning.isMemNameRequired() ? View.VISIBLE : View.GONE);
        layoutEmCode.setVisibility(selectedSigning.isEmCodeRequired() ? View.VISIBLE : View.GONE);
        // The address pickers appear only when the signing requires addresses and carpoolMode is
        // 0, which matches the condition in setAddress.
        layoutAddress.setVisibility(selectedSigning.isAddrMust() && carpoolMode == 0 ? View.VISIBLE : View.GONE);
        editName.setText(selectedSigning.getMemName());
        editEmCode.setText(selectedSigning.getEmCode());
        setProjectRequied();
        // A code picked from a list is shown on btnFareCode. A typed code goes back into
        // editFareCode.
        if (selectedSigning.isListSelected()) {
            if (selectedSigning.getProjectId().length() > 0) {
                btnFareCode.setText(selectedSigning.getProjectId());
                btnFareCodeClose.setVisibility(View.VISIBLE);
                btnFareCode.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            } else {
                btnFareCodeClose.setVisibility(View.GONE);
                btnFareCode.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_arrow_down_small_light_gray, 0);
            }
        } else {
            editFareCode.setText(selectedSigning.getProjectId());
        }

        //此公司不帶入先前的備註
        if (selectedSigning.getCompanyId().equals("16446274")) {
            selectedSigning.setMemo("");
        }

        editComment.setText(selectedSigning.getMemo());
        editReason.setText(selectedSigning.getReason());
        viewPaymethod.setVisibility(View.GONE);
        // The autocomplete adapter is created for the signing's company id each time a signing is
        // set.
        SigningProjectIdAutocompleteAdapter adapterProject = new SigningProjectIdAutocompleteAdapter(
            activity,
            R.layout.item_autocomplete_signing_project_id,
            selectedSigning.getCompanyId()
        );
        editFareCode.setAdapter(adapterProject);
        // The meter is enabled again and any nego assignment left from a previous signing is reset
        // before the mode switch.
        setMeterValid(true);
        isAssignNego = false;
        assignNego = -1;
        // The mode decides the sections. "1" shows the pricing method, "2" shows and fetches the
        // prepaid balance, "3" shows the card picker, and "4" retitles the screen. "1", "3" and
        // "4" cancel a balance request that is still running.
        switch (selectedSigning.getMode()) {
            case "1":
                viewMethod.setVisibility(View.VISIBLE);
                viewPrepayBalance.setVisibility(View.GONE);
                textPrepayBalance.setText(null);
                if (getPrePayBalanceP2 != null && getPrePayBalanceP2.getStatus() == AsyncTask.Status.RUNNING) {
                    getPrePayBalanceP2.cancel(true);
                }
                break;
            case "2":
                viewMethod.setVisibility(View.GONE);
                getPrepayBalance(selectedSigning.getCompanyId());
                viewPrepayBalance.setVisibility(View.VISIBLE);
                break;
            case "3":
                viewMethod.setVisibility(View.GONE);
                viewPrepayBalance.setVisibility(View.GONE);
                viewPaymethod.setVisibility(View.VISIBLE);
                textPrepayBalance.setText(null);
                if (getPrePayBalanceP2 != null && getPrePayBalanceP2.getStatus() == AsyncTask.Status.RUNNING) {
                    getPrePayBalanceP2.cancel(true);
                }
                break;
            case "4":
                viewMethod.setVisibility(View.GONE);
                textTitle.setText(app.getString(R.string.reimburse_edit_title));
                textSigningTitle.setText(app.getString(R.string.reimburse_edit_signing_title));

                viewPrepayBalance.setVisibility(View.GONE);
                viewPaymethod.setVisibility(View.GONE);
                textPrepayBalance.setText(null);
                if (getPrePayBalanceP2 != null && getPrePayBalanceP2.getStatus() == AsyncTask.Status.RUNNING) {
                    getPrePayBalanceP2.cancel(true);
                }
                break;
        }
        // In carpoolMode 1 the QR image is cleared first. A QR code is requested here only for
        // task-mode signings with a coride task, and task-mode signings without one show the
        // no-coride message instead. Quota signings get their QR code from setQuota further down.
        if (carpoolMode == 1) {
            imgQrcode.setVisibility(View.GONE);
            btnQrRefresh.setVisibility(View.GONE);

            // Loading an empty string into the view clears the previous QR bitmap.
            Glide.with(activity).load("").into(imgQrcode);
            imgQrcode.setVisibility(View.GONE);
            if (selectedSigning.isTaskMode()) {
                boolean hasAccumTask = false;
                for (SigningTask task : selectedSigning.getTask()) {
                    if (task.isCorideFlag()) {
                        hasAccumTask = true;
                        break;
                    }
                }
                if (hasAccumTask) {
                    selectQuota = null;
                    getQrcode(selectedSigning.getCompanyId(), selectQuota);
                } else {
                    textMsg.setText(selectedSigning.getNoCorideMsg2());
                }
            }
        }

        // Task mode. In carpoolMode 0 the quota text is hidden, and the task stored on the signing
        // (or else the first task) is restored. The carpool section is shown if the signing, or
        // any of its tasks, has coride or accumulated quota.
        if (selectedSigning.isTaskMode()) {
            textAmtLimitTitle.setText(selectedSigning.isNewVersion() ? selectedSigning.getAppTask() : app.getString(R.string.esigning_bill_task));
            if (carpoolMode == 0) {
                quota = -1;
                textQuota.setVisibility(View.GONE);
                if (selectedSigning.getTask().size() == 0) {
                    viewAmtLimit.setVisibility(View.GONE);
                    selectedTask = null;
                } else {
                    viewAmtLimit.setVisibility(View.VISIBLE);
                    // initTask passes isInit as true, so a project id already on the bean is kept
                    // and not cleared.
                    initTask(
                            selectedSigning != null && selectedSigning.getSigningTask() != null ? selectedSigning.getSigningTask() : selectedSigning.getTask(0)
                    );
                }

                boolean showCarpool = selectedSigning.isCarpool();
                if (selectedSigning.isTaskMode() && !showCarpool) {
                    for (SigningTask task : selectedSigning.getTask()) {
                        if (task.isCorideFlag() || task.isAccumQuotaFlag()) {
                            showCarpool = true;
                            break;
                        }
                    }
                }
                if (showCarpool) {
                    // carpoolList starts empty so setTextCarpool has a list to read, and
                    // syncCarpool then replaces it with the server's list.
                    carpoolList = new ArrayList<>();
                    setTextCarpool();
                    syncCarpool();
                } else {
                    textCarpool.setVisibility(View.GONE);
                    viewCarpool.setVisibility(View.GONE);
                }
            } else {
                viewAmtLimit.setVisibility(View.GONE);
            }
        } else {
            // Not task mode. A new-version signing still applies its first task here, which may
            // send a carpool add. selectedTask is then reset to null below, and the quota map
            // decides the limit section.
            if (selectedSigning.isNewVersion()) {
                if (selectedSigning.getTask() != null && selectedSigning.getTask().size() > 0) {
                    viewAmtLimit.setVisibility(View.VISIBLE);
                    setTask(selectedSigning.getTask(0));
                } else {
                    JDialog.showDialog(
                            activity,
                            app.getString(R.string.note),
                            app.getString(R.string.esigning_bill_select_signing_task_error),
                            -1
                    );
                }
            }

            textAmtLimitTitle.setText(app.getString(R.string.esigning_bill_amount_limit));
            // Clearing selectedTask here means later carpool add requests and completion do not
            // send a task id for signings outside task mode.
            selectedTask = null;
            if (selectedSigning.getQuota() != null && selectedSigning.getQuota().size() > 0) {
                viewAmtLimit.setVisibility(View.VISIBLE);
                // The first quota entry is preselected; valueAt and keyAt read it by index.
                setQuota(new Pair<>(selectedSigning.getQuota().valueAt(0), selectedSigning.getQuota().keyAt(0)));
            } else {
                viewAmtLimit.setVisibility(View.GONE);
                btnProjectMode.setVisibility(View.GONE);
                quota = -1;
                textQuota.setVisibility(View.GONE);
            }

            if (selectedSigning.isCarpool() && carpoolMode == 0) {
                carpoolList = new ArrayList<>();
                setTextCarpool();
                textCarpool.setVisibility(View.VISIBLE);
                viewCarpool.setVisibility(View.VISIBLE);
                syncCarpool();
            } else {
                textCarpool.setVisibility(View.GONE);
                viewCarpool.setVisibility(View.GONE);
            }
        }
        // Locked signings restore the given nego at once. A nego-capable signing in ride time and
        // carpoolMode 0 fetches the list, and getNegoHandler cancels the loading. Otherwise fixed
        // pricing is disabled and the loading is cancelled here.
        if (locked) {
            initNego(selectedNego);
        } else if (selectedSigning.isNego() && selectedSigning.isRideTime() && carpoolMode == 0) {
            getNegoList(selectedSigning.getSigningNo());
        } else {
            setNegoValid(false);
            selectedNego = null;
            negoList = null;
            JDialog.cancelLoading();
        }

        // Outside ride time the signing's message is shown, and setEditEnable(false) sends most
        // taps to notRiderTimeClickListener.
        if (!selectedSigning.isRideTime() && carpoolMode == 0) {
            JDialog.showDialog(
                    activity,
                    app.getString(R.string.note),
                    selectedSigning.getRideTimeMsg(),
                    -1
            );
        }
        setEditEnable(selectedSigning.isRideTime());
        // setCarpoolMode runs last because, in carpoolMode 1, it overrides visibilities that the
        // earlier steps set.
        setCarpoolMode();
    }

    /**
     * Shows the required marker only for companies in requiredProjectList.
     */
    public final void setProjectRequied() {
        if (requiredProjectList.contains(selectedSigning.getCompanyId())) {
            textProjectRequired.setVisibility(View.VISIBLE);
        } else {
            textProjectRequired.setVisibility(View.GONE);
        }
    }

    /**
     * Applies a nego with isInit set to true, so re-applying the current task keeps its fare code.
     */
    public final void initNego(PpeNegoMsgBean nego) {
        setNego(nego, true);
    }

    public final void setNego(PpeNegoMsgBean nego) {
        setNego(nego, false);
    }

    /**
     * A non-null nego switches to fixed pricing and shows its route and price, and null switches
     * to the meter. isPreFare then forces the meter in either case. In task mode the current task
     * is applied again, which sends its carpool add again with the new method; outside task mode
     * the limit section hides for fixed pricing.
     */
    public final void setNego(PpeNegoMsgBean nego, boolean isInit) {
        if (nego != null) {
            setNegoValid(true);
            btnMethodMeter.setChecked(false);
            btnMethodFixed.setText(app.getString(R.string.esigning_bill_pricing_method_fixed));
            btnMethodFixed.setChecked(true);
            method = 1;
            btnNego.setVisibility(View.VISIBLE);
            selectedNego = nego;
            // The template's @start, @end and @price markers are replaced. formatterPrice adds
            // separators to the price, so "1200" becomes "1,200".
            btnNego.setText(
                app.getString(R.string.esigning_bill_pricing_method_fixed_text)
                    .replace("@start", nego.getOn_addr())
                    .replace("@end", nego.getOf_addr())
                    .replace(
                        "@price",
                        formatterPrice(nego.getPrice())
                    )
            );
            if (selectedSigning.isTaskMode()) {
                if (selectedTask != null) {
                    setTask(selectedTask, isInit);
                }
            } else {
                viewAmtLimit.setVisibility(View.GONE);
            }
            // When the nego carries real addresses, they are geocoded one after the other, origin
            // first. Each result replaces its slot only if the address text contains the result's
            // country, and then setAddress redraws.
            if (
                selectedNego.getReal_on_addr() != null && selectedNego.getReal_on_addr().length() > 0
            ) {
                new Geocoding(
                    app,
                    new OnTaskCompleted<Address>() {
                        @Override
                        public void onTaskCompleted(Address address) {
                            JDialog.cancelLoading();
                            if (address != null) {
                                // The origin goes into slot 0. The nested destination result goes
                                // into the last slot.
                                if (point.size() > 0 && selectedNego.getReal_on_addr().contains(address.getCountry())) {
                                    point.set(0, address);
                                    setAddress();
                                }
                            }

                            if (
                                    selectedNego.getReal_of_addr() != null && selectedNego.getReal_of_addr().length() > 0
                            ) {
                                new Geocoding(
                                    app,
                                    new OnTaskCompleted<Address>() {
                                        @Override
                                        public void onTaskCompleted(Address address) {
                                            JDialog.cancelLoading();
                                            if (address != null) {
                                                if (point.size() > 0 && selectedNego.getReal_of_addr().contains(address.getCountry())) {
                                                    point.set(point.size() - 1, address);
                                                    setAddress();
                                                }
                                            }
                                        }
                                    },
                                    app.getMapApiSetting().getType()
                                ).executeOnExecutor(Executors.newSingleThreadExecutor(), selectedNego.getReal_of_addr());
                            }
                        }
                    },
                    app.getMapApiSetting().getType()
                ).executeOnExecutor(Executors.newSingleThreadExecutor(), selectedNego.getReal_on_addr());
            }
        } else {
            // The meter path sets method to 0 and hides btnNego.
            btnMethodMeter.setChecked(true);
            btnMethodFixed.setChecked(false);
            method = 0;
            btnNego.setVisibility(View.GONE);
            if (selectedSigning.isTaskMode()) {
                if (selectedTask != null) {
                    setTask(selectedTask, isInit);
                }
            } else {
                // Outside task mode, the meter shows the limit section only when a quota map
                // exists.
                viewAmtLimit.setVisibility(selectedSigning.getQuota() != null && selectedSigning.getQuota().size() > 0 ? View.VISIBLE : View.GONE);
            }
        }
        // Prefare overrides whatever the branches above set: the meter is checked, fixed pricing
        // is dimmed and unclickable, and method is 0.
        if (isPreFare) {
            viewMethodFix.setAlpha(0.4f);
            btnMethodMeter.setChecked(true);
            btnMethodFixed.setChecked(false);
            btnMethodFixed.setClickable(false);
            method = 0;
            btnNego.setVisibility(View.GONE);
            btnMethodFixed.setText(app.getString(R.string.call_car_esigning_bill_nego_pre_fare));
            if (selectedSigning.isTaskMode()) {
                if (selectedTask != null) {
                    setTask(selectedTask, isInit);
                }
            } else {
                viewAmtLimit.setVisibility(selectedSigning.getQuota() != null && selectedSigning.getQuota().size() > 0 ? View.VISIBLE : View.GONE);
            }
        }
    }

    /**
     * Takes a (label, key) pair. It stores the key in quota and selectQuota, clears selectedTask
     * and shows the label. In carpoolMode 1 it also fetches a QR code for that key.
     */
    public final void setQuota(Pair<String, Integer> quota) {
        this.quota = quota.second;
        selectQuota = String.valueOf(quota.second);
        selectedTask = null;
        btnTaskLimit.setText(quota.first);
        if (carpoolMode == 1) {
            getQrcode(selectedSigning.getCompanyId(), String.valueOf(quota.second));
        }
    }

    /**
     * Applies a task with isInit set to true, keeping the fare code already on the bean.
     */
    public final void initTask(SigningTask task) {
        setTask(task, true);
    }

    public final void setTask(SigningTask task) {
        setTask(task, false);
    }

    /**
     * Makes task current on both the bean and the screen. quota becomes -1, and the limit text
     * shows the task's maximum amount. The carpool section shows for coride tasks in carpoolMode
     * 0, and coride tasks also send a carpool add whose answer in setTaskHandler may block
     * completion. When isInit is false, any fare code is cleared first; the fare-code widgets are
     * then arranged by the task's fare-code mode.
     */
    public final void setTask(SigningTask task, boolean isInit) {
        selectedSigning.setSigningTask(task);
        this.quota = -1;
        selectedTask = task;
        btnTaskLimit.setText(task.getName());
        layoutProject.setVisibility(View.VISIBLE);
        textQuota.setVisibility(View.VISIBLE);
        // A maximum amount of 500 shows "額度: 500", and -1 shows the 無上限 text.
        textQuota.setText(
            String.format(
                Locale.TAIWAN,
                "額度: %s",
                task.getAidMaxAmt() == -1 ? "無上限" : task.getAidMaxAmt()
            )
        );
        if (task.isCorideFlag() && carpoolMode == 0) {
            textCarpool.setVisibility(View.VISIBLE);
            viewCarpool.setVisibility(View.VISIBLE);
        } else {
            textCarpool.setVisibility(View.GONE);
            viewCarpool.setVisibility(View.GONE);
        }
        if (task.isCorideFlag()) {
            // Since setTask sets selectedTask, the request includes this task's id, and the quota
            // argument is "-1".
            addSelfCarpool = new SigningCarpoolAdd(app, setTaskHandler);
            addSelfCarpool.executeOnExecutor(
                    Executors.newSingleThreadExecutor(),
                    selectedSigning.getCompanyId(),
                    selectedSigning.getSigningNo(),
                    (!selectedSigning.isTaskMode() && method == 0 ? String.valueOf(quota) : "-1"),
                    null,
                    (selectedSigning.isTaskMode() && selectedTask != null ? String.valueOf(selectedTask.getTaskId()) : null),
                    String.valueOf(method),
                    String.valueOf(selectedSigning.isNewVersion())
            );
        }

        // Choosing a different task clears the picked code, the typed code and the bean's project
        // id, so a code from the old task is not carried over.
        if (!isInit) {
            btnFareCode.setText("");
            btnFareCodeClose.setVisibility(View.GONE);
            btnFareCode.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_arrow_down_small_light_gray, 0);
            selectedSigning.getSigningTask().setSigningFareCode(null);
            selectedSigning.setProjectId("");
            editFareCode.setText("");
        }

        // The default branch covers every mode other than "list" and "none". It shows the typed
        // field, filled from the bean's project id when one exists.
        switch (task.getFareCodeMode()) {
            default:
                if (
                    selectedSigning.getProjectId() != null && selectedSigning.getProjectId().length() > 0
                ) {
                    editFareCode.setText(selectedSigning.getProjectId());
                }
                btnProjectMode.setVisibility(View.GONE);
                btnFareCode.setVisibility(View.GONE);
                btnFareCodeClose.setVisibility(View.GONE);
                editFareCode.setVisibility(View.VISIBLE);
                break;
            case "list":
                // "list" fetches the codes for this task, and signingFareCodeGetHandler cancels
                // the loading. The toggle shows the list label when typed text exists and the key
                // label otherwise.
                JDialog.showLoading(activity);
                SigningFareCodeGet getTaskFareCode = new SigningFareCodeGet(signingFareCodeGetHandler);
                getTaskFareCode.executeOnExecutor(
                    Executors.newSingleThreadExecutor(),
                    getTaskFareCode.new Request(
                        String.valueOf(task.getTaskId()),
                        ""
                    )
                );

                btnProjectMode.setVisibility(View.VISIBLE);
                btnProjectMode.setText(
                        editFareCode.getText().toString().length() > 0 ?
                                app.getString(R.string.esigning_bill_fare_code_list) :
                                app.getString(R.string.esigning_bill_fare_code_key)
                );
                break;
            case "none":
                // "none" hides the whole project section, and completion then sends an empty
                // projectId.
                layoutProject.setVisibility(View.GONE);
                btnFareCode.setVisibility(View.GONE);
                btnFareCodeClose.setVisibility(View.GONE);
                editFareCode.setVisibility(View.GONE);
                btnProjectMode.setVisibility(View.GONE);
                break;
        }
    }

    /**
     * -2 leaves the text as it is, -1 shows the 無上限 text, and any other value is shown as a
     * number; for example, 3 gives "額度: 3".
     */
    public final void setQuotaCount(int quotaCount) {
        if (quotaCount == -2) {
            return;
        }
        textQuota.setText(
            String.format(
                Locale.TAIWAN,
                "額度: %s",
                quotaCount == -1 ? "無上限" : String.valueOf(quotaCount)
            )
        );
    }

    /**
     * Kept in a field so onStop can cancel it. getCarpoolHandler applies the result.
     */
    public final void syncCarpool() {
        getCarpool = new SigningCarpoolGet(app, getCarpoolHandler);
        getCarpool.executeOnExecutor(
            Executors.newSingleThreadExecutor(),
            selectedSigning.getCompanyId(),
            selectedSigning.getSigningNo(),
            String.valueOf(selectedSigning.isNewVersion())
        );
    }

    /**
     * Inserts a comma every three characters counted from the end, working leftwards so an earlier
     * insert does not shift the later positions. "1234567" gets inserts at 4 and then at 1, giving
     * "1,234,567". A string of three characters or fewer comes back unchanged.
     */
    public final String formatterPrice(String price) {
        StringBuilder priceBuilder = new StringBuilder(price.replace(
            "\\s+",
            ""
        ));
        for (int i = price.length() - 3; i > 0; i -= 3) {
            priceBuilder.insert(i, ",");
        }
        return priceBuilder.toString();
    }

    /**
     * false also resets pricing to the meter through setNego(null, true) before it disables the
     * fixed option.
     */
    public final void setNegoValid(boolean valid) {
        if (valid) {
            btnMethodFixed.setEnabled(true);
            btnMethodFixed.setAlpha(1.0F);
        } else {
            setNego(null, true);
            btnMethodFixed.setEnabled(false);
            btnMethodFixed.setAlpha(0.3F);
        }
    }

    /**
     * Dims and disables the meter option when false. getNegoHandler uses this to lock pricing to
     * an assigned nego.
     */
    public final void setMeterValid(boolean valid) {
        if (valid) {
            btnMethodMeter.setEnabled(true);
            btnMethodMeter.setAlpha(1.0F);
        } else {
            btnMethodMeter.setEnabled(false);
            btnMethodMeter.setAlpha(0.3F);
        }
    }

    /**
     * Request 101 is the camera permission request from btnCarpoolScan. When it is granted, the
     * scanner opens just as the button would open it.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case 101: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Intent intent = new Intent(activity, SigningCarpoolScanQrcode.class);
                    startActivityForResult(intent, 201);
                }
                break;
            }

        }
    }

    /**
     * Result of adding a scanned rider. Success replaces the rider list and the quota text and
     * shows a confirmation. Failure shows the server's message after a prefix, and a null response
     * shows the no-response dialog. Each case cancels the loading that the scan started.
     */
    public OnTaskCompleted<SigningCarpoolAdd.Response> addCarpoolHandler = new OnTaskCompleted<SigningCarpoolAdd.Response>() {
        @Override
        public void onTaskCompleted(SigningCarpoolAdd.Response response) {
            if (response != null) {
                if (response.isSuccess()) {
                    carpoolList = response.getRiderList();
                    setTextCarpool();
                    setQuotaCount(response.getQuotaCount());
                    JDialog.showDialog(
                            activity,
                            getString(R.string.note),
                            app.getString(R.string.esigning_bill_carpool_add_success),
                            -1,
                            app.getString(R.string.iknow)
                    );
                } else {
                    JDialog.showDialog(
                            activity,
                            getString(R.string.note),
                            String.format(
                                    "%s%s",
                                    app.getString(R.string.esigning_bill_carpool_add_error),
                                    response.getMsg()
                            ),
                            -1,
                            app.getString(R.string.iknow)
                    );
                }
            } else {
                JDialog.showNoResponseDialog(activity);
            }
            JDialog.cancelLoading();
        }
    };

    /**
     * init calls this with false for locked signings, which dims and disables the signing,
     * pricing, department and pay-method controls. The department field stays disabled even when
     * true is passed.
     */
    public final void setCarpoolEditMod(boolean enable) {
        if (enable) {
            btnSigning.setEnabled(true);
            btnSigning.setAlpha(1.0F);
            btnMethodFixed.setEnabled(true);
            btnMethodFixed.setAlpha(1.0F);
            btnMethodMeter.setEnabled(true);
            btnMethodMeter.setAlpha(1.0F);
            btnNego.setEnabled(true);
            btnNego.setAlpha(1.0F);
            editDepartment.setEnabled(false);
            editDepartment.setAlpha(1.0F);
            editFareCode.setEnabled(true);
            editFareCode.setAlpha(1.0F);
            editComment.setEnabled(true);
            editComment.setAlpha(1.0F);
            editReason.setEnabled(true);
            editReason.setAlpha(1.0F);
            btnPayMethod.setAlpha(1.0f);
            btnPayMethod.setEnabled(true);
        } else {
            btnSigning.setEnabled(false);
            btnSigning.setAlpha(0.3F);
            btnMethodFixed.setEnabled(false);
            btnMethodFixed.setAlpha(0.3F);
            btnMethodMeter.setEnabled(false);
            btnMethodMeter.setAlpha(0.3F);
            btnNego.setEnabled(false);
            btnNego.setAlpha(0.3F);
            editDepartment.setEnabled(false);
            editDepartment.setAlpha(0.3F);
            btnPayMethod.setAlpha(0.3f);
            btnPayMethod.setEnabled(false);
        }
    }

    /**
     * true restores the alpha and enabled state and calls setListener again, putting back the real
     * listeners that false replaced. false dims the controls and sends their taps to
     * notRiderTimeClickListener. The department field is disabled in both cases.
     */
    public final void setEditEnable(boolean enable) {
        if (enable) {
            btnMethodFixed.setAlpha(1.0F);
            btnMethodMeter.setAlpha(1.0F);
            btnNego.setAlpha(1.0F);
            btnTaskLimit.setAlpha(1.0F);
            btnCarpoolScan.setAlpha(1.0F);
            btnCarpoolHelp.setAlpha(1.0F);
            editDepartment.setEnabled(false);
            editDepartment.setAlpha(1.0F);
            editFareCode.setEnabled(true);
            editFareCode.setAlpha(1.0F);
            // For the company id compared here, the memo is made unfocusable, so a tap reaches the
            // memo's click listener and its phrase popup.
            if (selectedSigning.getCompanyId().equals("16446274")) {
                editComment.setFocusable(false);
            } else {
                editComment.setFocusableInTouchMode(true);
                editComment.setEnabled(true);
                editComment.setAlpha(1.0F);
            }
            editReason.setEnabled(true);
            editReason.setAlpha(1.0F);
            btnComplete.setEnabled(true);
            btnComplete.setAlpha(1.0F);
            setListener();
        } else {
            btnMethodFixed.setAlpha(0.3F);
            btnMethodFixed.setOnClickListener(notRiderTimeClickListener);
            btnMethodMeter.setAlpha(0.3F);
            btnMethodMeter.setOnClickListener(notRiderTimeClickListener);
            btnNego.setAlpha(0.3F);
            btnNego.setOnClickListener(notRiderTimeClickListener);
            editDepartment.setEnabled(false);
            editDepartment.setAlpha(0.3F);
            btnTaskLimit.setAlpha(0.3F);
            btnTaskLimit.setOnClickListener(notRiderTimeClickListener);
            btnCarpoolScan.setAlpha(0.3F);
            btnCarpoolScan.setOnClickListener(notRiderTimeClickListener);
            btnCarpoolHelp.setAlpha(0.3F);
            editFareCode.setEnabled(false);
            editFareCode.setAlpha(0.3F);
            editComment.setEnabled(false);
            editComment.setAlpha(0.3F);
            editReason.setEnabled(false);
            editReason.setAlpha(0.3F);
            editReason.setOnClickListener(notRiderTimeClickListener);
            btnComplete.setAlpha(0.3F);
            btnComplete.setOnClickListener(notRiderTimeClickListener);
        }
    }

    /**
     * Used for taps while the signing is outside ride time. It shows that signing's ride-time
     * message.
     */
    public View.OnClickListener notRiderTimeClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            JDialog.showDialog(activity,
                    app.getString(R.string.note),
                    selectedSigning.getRideTimeMsg(),
                    -1
            );
        }
    };

    /**
     * Result of removing a rider. Success replaces the list and the quota text. A failure message
     * is shown only in carpoolMode 0. The loading indicator is cancelled in every case.
     */
    public OnTaskCompleted<SigningCarpoolDelete.Response> deleteCarpoolHandler = new OnTaskCompleted<SigningCarpoolDelete.Response>() {
        @Override
        public void onTaskCompleted(SigningCarpoolDelete.Response response) {
            if (response != null) {
                if (response.isSuccess()) {
                    carpoolList = response.getRiderList();
                    setTextCarpool();
                    setQuotaCount(response.getQuotaCount());
                } else {
                    if (carpoolMode == 0) {
                        JDialog.showDialog(activity, app.getString(R.string.note), response.getMsg(), -1,
                                app.getString(R.string.ok),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                }
                        );
                    }
                }
            } else {
                JDialog.showNoResponseDialog(activity);
            }
            JDialog.cancelLoading();
        }
    };

    /**
     * QR paper signings ask SigningNegoCheck for an assigned nego. A match locks pricing to that
     * nego by disabling the meter and the nego buttons, while a non-negative id with no match
     * shows a not-found dialog. Any non-empty list enables fixed pricing and calls initNego with
     * selectedNego, which may be null; an empty or null list disables it.
     */
    public OnTaskCompleted<ArrayList<PpeNegoMsgBean>> getNegoHandler = new OnTaskCompleted<ArrayList<PpeNegoMsgBean>>() {
        @Override
        public void onTaskCompleted(ArrayList<PpeNegoMsgBean> nego) {
            negoList = nego;
            if (negoList != null && negoList.size() > 0) {
                if (selectedSigning.isQRPaper()) {
                    SigningNegoCheck negoCheck = new SigningNegoCheck(
                        app,
                        new OnTaskCompleted<Integer>() {
                            @Override
                            public void onTaskCompleted(Integer integer) {
                                // A null result or -1 means no nego is assigned, and the current
                                // selection is kept.
                                if (integer != null && integer > -1) {
                                    assignNego = integer;
                                    isAssignNego = true;
                                    for (PpeNegoMsgBean bean : negoList) {
                                        if (bean.getSn() == assignNego) {
                                            selectedNego = bean;
                                            setMeterValid(false);
                                            btnMethodFixed.setClickable(false);
                                            btnNego.setClickable(false);
                                            assignNego = -1;
                                            break;
                                        }
                                    }
                                    if (assignNego != -1) {
                                        JDialog.showDialog(
                                                activity,
                                                app.getString(R.string.note),
                                                app.getString(R.string.esigning_need_nego_msg_not_found),
                                                -1,
                                                app.getString(R.string.understand),
                                                new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialog, int which) {
                                                        dialog.dismiss();
                                                    }
                                                }
                                        );
                                    }
                                }
                                setNegoValid(true);
                                initNego(selectedNego);
                            }
                        }
                    );
                    negoCheck.executeOnExecutor(
                        Executors.newSingleThreadExecutor(),
                        negoCheck.new Request(
                            selectedSigning.getSigningNo()
                        )
                    );
                } else {
                    setNegoValid(true);
                    initNego(selectedNego);
                }
            } else {
                setNegoValid(false);
            }
            // The loading indicator is cancelled here, which can happen before the
            // SigningNegoCheck request above has answered.
            JDialog.cancelLoading();
        }
    };

    /**
     * Encodes the response's QR data into a 250 by 250 bitmap with ZXing's BarcodeEncoder and
     * shows it with Glide. The server message is shown too, unless it is empty or the text "null".
     * The refresh button is hidden until a response arrives.
     */
    public OnTaskCompleted<SigningCarpoolQrcodeGet.Response> getQrcodeHandler = new OnTaskCompleted<SigningCarpoolQrcodeGet.Response>() {
        @Override
        public void onTaskCompleted(SigningCarpoolQrcodeGet.Response response) {
            btnQrRefresh.setVisibility(View.GONE);
            if (response != null) {
                BarcodeEncoder barcodeEncoder = new BarcodeEncoder();
                try {
                    imgQrcode.setVisibility(View.VISIBLE);
                    btnQrRefresh.setVisibility(View.VISIBLE);
                    Bitmap bitmap = barcodeEncoder.encodeBitmap(
                            response.getQrData(),
                            BarcodeFormat.QR_CODE,
                            250,
                            250
                    );
                    Glide.with(activity).load(bitmap).into(imgQrcode);
                    if (response.getMsg() != null && response.getMsg().length() > 0 && !"null".equals(response.getMsg())) {
                        textMsg.setVisibility(View.VISIBLE);
                        textMsg.setText(response.getMsg());
                    } else {
                        textMsg.setVisibility(View.GONE);
                        textMsg.setText(null);
                    }
                } catch (Exception e) {

                }
            } else {
                JDialog.showDialog(activity, app.getString(R.string.note), app.getString(R.string.no_resp),
                        -1, app.getString(R.string.ok),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        }
                );
            }
        }
    };

    /**
     * Result of the carpool add that setTask sends. On success, completion is enabled, and the
     * remaining quota is shown only for an accumulating task on the meter. On failure the message
     * is shown unless a dialog is already up, completion is disabled, and the message is kept in
     * addTaskErrorMsg so a tap on complete repeats it. A null response disables completion without
     * keeping a message.
     */
    public OnTaskCompleted<SigningCarpoolAdd.Response> setTaskHandler = new OnTaskCompleted<SigningCarpoolAdd.Response>() {
        @Override
        public void onTaskCompleted(SigningCarpoolAdd.Response response) {
            if (response != null) {
                if (response.isSuccess()) {
                    if (
                            selectedSigning.isTaskMode() && selectedTask != null && selectedTask.isAccumQuotaFlag() && method == 0
                    ) {

                        setQuotaCount(response.getQuotaCount());
                        textQuota.setVisibility(View.VISIBLE);
                        btnComplete.setEnabled(true);
                        btnComplete.setAlpha(1.0F);
                    } else {
                        textQuota.setVisibility(View.GONE);
                        btnComplete.setEnabled(true);
                        btnComplete.setAlpha(1.0F);
                    }

                    // Clearing the message lets completion go ahead.
                    addTaskErrorMsg = "";
                } else {
                    //checkDialog is showing?
                    if (dialog == null || !dialog.isShowing()) {
                        dialog = JDialog.showDialog(
                                activity,
                                null,
                                response.getMsg(),
                                -1,
                                app.getString(R.string.iknow)
                        );
                    }
                    btnComplete.setEnabled(false);
                    btnComplete.setAlpha(.3F);
                    textQuota.setVisibility(View.GONE);
                    addTaskErrorMsg = response.getMsg();
                }
            } else {
                JDialog.showNoResponseDialog(activity);
                btnComplete.setEnabled(false);
                btnComplete.setAlpha(.3F);
                textQuota.setVisibility(View.GONE);

            }
        }
    };

    /**
     * Shows btnFareCode unless the bean holds a typed project id that was not picked from a list,
     * then stores the list. An empty or null result clears the list and sets the button to the
     * not-found text, which completion treats as no code.
     */
    public OnTaskCompleted<ArrayList<SigningFareCode>> signingFareCodeGetHandler = new OnTaskCompleted<ArrayList<SigningFareCode>>() {
        @Override
        public void onTaskCompleted(ArrayList<SigningFareCode> response) {
            JDialog.cancelLoading();
            if (
                !selectedSigning.isListSelected() &&
                selectedSigning.getProjectId().length() > 0
            ) {
                btnFareCode.setVisibility(View.GONE);
                editFareCode.setVisibility(View.VISIBLE);
            } else {
                btnFareCode.setVisibility(View.VISIBLE);
                editFareCode.setVisibility(View.GONE);
            }
            if (response != null && response.size() > 0) {
                signingFareCodeList = response;
            } else {
                signingFareCodeList = null;
                btnFareCode.setText(app.getString(R.string.data_not_found));
            }
        }
    };

    /**
     * Must run after bankSetting is set, because setPaymethod may write the card id to it.
     */
    public final void initCreditpay() {
        initTmpCreditpay();
        setPaymethod();
    }

    /**
     * Adds the temporary credit-card method and selects it. setPaymethod filters cards by that
     * method's credit lock.
     */
    private void initTmpCreditpay() {
        payMethodList.add(PayMethod.tmpCreditCard());
        selectedPaymethod = payMethodList.get(0);
    }

    /**
     * Without a chosen card, reads the cards matching the selected method's lock from PayDB,
     * passing 8 for mode "4" signings and 0 otherwise. It picks the first card, saves its id to
     * bankSetting and draws it. With no matching cards nothing is drawn, and selectedPayCardBean
     * stays null.
     */
    private void setPaymethod() {
        if (selectedPayCardBean == null) {
            PayDB db = new PayDB(activity);
            // The database is opened only for this single query and closed straight after it.
            db.open();
            ArrayList<PayCardBean> cards = db.getCreditCardListByTypes(
                    selectedPaymethod.getCreditLock(),
                    selectedSigning != null && selectedSigning.getMode().equals("4") ? 8 : 0
            );
            db.close();
            if (cards.size() > 0) {
                selectedPayCardBean = cards.get(0);
                bankSetting.edit()
                        .putString("id", selectedPayCardBean.getId())
                        .apply();

                UiHelper.setPaymethodView(
                        app,
                        btnPayMethod,
                        selectedPaymethod,
                        selectedPayCardBean,
                        true,
                        null
                );
            }
        } else {
            UiHelper.setPaymethodView(
                    app,
                    btnPayMethod,
                    selectedPaymethod,
                    selectedPayCardBean,
                    true,
                    null
            );

        }
    }

    /**
     * Mode "4" signings open ReimburseActivity with request code 200. Other signings open
     * PaySelectActivity in "signing" mode on the personal tab, with unselected tabs locked, and
     * its result comes back on code 2. The current card id is passed only when the pay method's UI
     * type is 1.
     */
    public final void selectedCreditCard() {
        if (selectedSigning != null && selectedSigning.getMode().equals("4")) {
            Intent intent = new Intent(activity, ReimburseActivity.class);
            Bundle bundle = new Bundle();

            if (selectedPaymethod.getPayUi() == 1) {
                bundle.putString("selected_card_id",
                        selectedPayCardBean == null ? "" : selectedPayCardBean.getId()
                );
            }
            intent.putExtras(bundle);
            startActivityForResult(intent, 200);
        } else {
            Intent intent = new Intent(activity, PaySelectActivity.class);
            Bundle bundle = new Bundle();

            bundle.putString("mode", "signing");
            bundle.putSerializable("paymethod", payMethodList);
            bundle.putInt("selected_paymethod", 0);
            bundle.putInt("selectedPayTabPosition", PaySelectActivity.PAY_SELECT_PERSON);

            if (selectedPaymethod.getPayUi() == 1) {
                bundle.putString(
                        "selected_card_id",
                        selectedPayCardBean == null ? "" : selectedPayCardBean.getId()
                );
            }
            bundle.putBoolean("isLockUnSelectedTab", true);
            intent.putExtras(bundle);
            startActivityForResult(intent, 2);
        }
    }

    /**
     * With filterReimburse true, only mode "4" entries are kept; otherwise modes "4" and "5" are
     * dropped. It returns a new list in every case, empty for null or empty input, so the input
     * list is left unchanged.
     */
    public final ArrayList<PaySigningBean> filterSigning(ArrayList<PaySigningBean> list, boolean filterReimburse) {
        ArrayList<PaySigningBean> result = new ArrayList<>();
        if (list != null && list.size() > 0) {
            for (PaySigningBean signingBean : list) {
                if (filterReimburse) {
                    if (signingBean.getMode().equals("4")) {
                        result.add(signingBean);
                    }
                } else {
                    if (!signingBean.getMode().equals("5") && !signingBean.getMode().equals("4")) {
                        result.add(signingBean);
                    }
                }

            }
        }
        return result;
    }

    /**
     * carpoolMode 1 hides the editing, step, completion and scan controls and shows the join title
     * and the message. Otherwise the title bar and the complete button follow isShowTitleBar, and
     * textStep shows only for a signing other than mode "4" when there is no title bar.
     */
    public final void setCarpoolMode() {
        if (carpoolMode == 1) {
            titleBar.setVisibility(View.VISIBLE);
            textStep.setVisibility(View.GONE);
            btnComplete.setVisibility(View.GONE);
            viewMethod.setVisibility(View.GONE);
            viewEdit.setVisibility(View.GONE);
            btnCarpoolScan.setVisibility(View.GONE);
            textTitle.setText(app.getString(R.string.esigning_bill_carpool_join));
            textMsg.setVisibility(View.VISIBLE);
            btnQrRefresh.setVisibility(View.GONE);
            btnHelp.setVisibility(View.GONE);
            textLine.setVisibility(View.GONE);
        } else {
            titleBar.setVisibility(isShowTitleBar ? View.VISIBLE : View.GONE);
            btnComplete.setVisibility(isShowTitleBar ? View.VISIBLE : View.GONE);
            textStep.setVisibility(selectedSigning != null && !selectedSigning.getMode().equals("4") && !isShowTitleBar ? View.VISIBLE : View.GONE);
            // textLine follows whether btnHelp is actually on screen, as reported by isShown.
            textLine.setVisibility(btnHelp.isShown() ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * A null result shows a zero balance and the no-response dialog; otherwise the balance is
     * formatted with %d, which needs an integral value. The task is kept in a field so setSigning
     * and onStop can cancel it.
     */
    public final void getPrepayBalance(String companyId) {
        getPrePayBalanceP2 = new GetPrePayBalanceP2(
                app,
                new OnTaskCompleted<PrePayBalanceP2>() {
                    @Override
                    public void onTaskCompleted(PrePayBalanceP2 balanceP2) {
                        if (balanceP2 == null) {
                            textPrepayBalance.setText("餘額：0");
                            JDialog.showNoResponseDialog(activity);
                        } else {
                            textPrepayBalance.setText(
                                    String.format(
                                            Locale.TAIWAN,
                                            "餘額：%d",
                                            balanceP2.getBalance()
                                    )
                            );
                        }
                    }
                }
        );
        getPrePayBalanceP2.executeOnExecutor(
                Executors.newSingleThreadExecutor(),
                getPrePayBalanceP2.new Request(companyId)
        );
    }

    /**
     * Cancels any QR request still running, so an older response cannot overwrite a newer code. It
     * then requests a code for the company with the task or quota key, which may be null.
     */
    public final void getQrcode(String companyId, String task) {
        if (getQrcode != null && getQrcode.getStatus() == AsyncTask.Status.RUNNING) {
            getQrcode.cancel(true);
        }

        getQrcode = new SigningCarpoolQrcodeGet(app, getQrcodeHandler);
        getQrcode.executeOnExecutor(
                Executors.newSingleThreadExecutor(),
                getQrcode.new Request(companyId, task, selectedSigning.isNewVersion())
        );
    }

    /**
     * Sends the name and employee code only when either differs from the bean. The request has no
     * result handler.
     */
    public final void updateSigningInfo() {
        if (
            !editName.getText().toString().equals(selectedSigning.getMemName()) ||
            !editEmCode.getText().toString().equals(selectedSigning.getEmCode())
        ) {
            SigningInfoUpdate updateSigning = new SigningInfoUpdate(app);
            updateSigning.executeOnExecutor(
                Executors.newSingleThreadExecutor(),
                updateSigning.new Request(
                    selectedSigning.getCompanyId(),
                    editName.getText().toString(),
                    editEmCode.getText().toString()
                )
            );
        }
    }

    /**
     * Lets the host trigger completion by performing the complete button's click, so every check
     * in that listener applies. If the views do not exist yet and no signing is set, a
     * not-selected dialog closes the screen; otherwise nothing happens.
     */
    public void complete() {
        if (btnComplete != null) {
            btnComplete.performClick();
        } else {
            if (selectedSigning == null && activity != null) {
                JDialog.showDialog(
                        activity,
                        activity.getString(R.string.note),
                        activity.getString(R.string.esigning_not_selected),
                        -1,
                        app.getString(R.string.iknow),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                finish();
                                dialog.dismiss();
                            }
                        }
                );
            }
        }
    }

    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    /**
     * Receives the result bundle with the keys "paymethod", "signing", "nego" and "card_bean",
     * plus "point" when addresses are required.
     */
    public interface Callback {
        void callback(Bundle bundle);
    }
}
