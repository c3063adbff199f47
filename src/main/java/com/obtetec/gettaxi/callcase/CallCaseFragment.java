/*
 * Collects a courier order on one screen: who sends it, the pickup and delivery contacts, when it
 * runs, the package kind, count and pay method, plus an open account and a memo. onCreateView
 * binds the views, wires the listeners and then runs init, which loads saved credentials and the
 * user's own address and preselects that address as pickup. Addresses come from the user's own
 * record, from history screens or from edit screens started for a result. Kind and pay-method
 * lists load lazily through async tasks whose handlers open a wheel bottom sheet. doCallCase
 * validates the fields, sends them through DoCallCaseSave, and its handler shows the success or
 * error dialog.
 */
package com.obtetec.gettaxi.callcase;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.widget.NestedScrollView;

import com.github.gzuliyujiang.wheelpicker.contract.OnOptionSelectedListener;
import com.github.gzuliyujiang.wheelpicker.widget.OptionWheelLayout;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.obtetec.gettaxi.BaseFragment;
import com.obtetec.gettaxi.OnTaskCompleted;
import com.obtetec.gettaxi.R;
import com.obtetec.gettaxi.asynctask.DoCallCaseSave;
import com.obtetec.gettaxi.asynctask.Geocoding;
import com.obtetec.gettaxi.asynctask.GetCallCasePackageKind;
import com.obtetec.gettaxi.asynctask.GetCallCasePaymethod;
import com.obtetec.gettaxi.callcase.data.CallCaseAddress;
import com.obtetec.gettaxi.callcase.data.CallCaseLoginState;
import com.obtetec.gettaxi.callcase.data.CallCaseSelectedItem;
import com.obtetec.gettaxi.data.Address;
import com.obtetec.gettaxi.view.MtaxiButton;
import com.obtetec.util.JDialog;
import com.wdullaer.materialdatetimepicker.time.TimePickerDialog;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Holds all form state in fields shared by the click listeners, activity results and async task
 * handlers, so each selection made in one place is read later by checkInputValid and doCallCase.
 */
public class CallCaseFragment extends BaseFragment {
    public View root;
    public TextView textUserInfo, textPickupInfo, textDeliveryInfo;
    public EditText editTime, editPackageNumber, editOpenAccount, editMemo;
    public MtaxiButton btnPickupSame, btnPickupHistory, btnPickupEdit;
    public MtaxiButton btnDeliverySame, btnDeliveryHistory, btnDeliveryEdit;
    public MtaxiButton btnTime, btnDeliveryInstant, btnDeliverySelectDate, btnPackageKind, btnPaymethod;
    public MtaxiButton btnUserInfoChange, btnPackageMinus, btnPackagePlus;
    /**
     * userCallCaseAddress is the logged-in user's own address; the two select fields are the
     * current pickup and delivery choices and stay null until one is picked, which checkInputValid
     * relies on.
     */
    public CallCaseAddress userCallCaseAddress, selectPickupCallCaseAddress, selectDeliveryCallCaseAddress;
    public CallCaseSelectedItem selectedPackageKind;
    public CallCaseSelectedItem selectedPayMethod;
    /**
     * Preferences file "CallCase", opened in saveCallCaseLoginInfo; the logout confirmation
     * removes the stored account and password from it.
     */
    public SharedPreferences callCaseSP;
    /**
     * bottomSheetDialog is the instant-or-booking time sheet, built once in init;
     * listBottomSheetDialog is rebuilt on every setListBottomSheet call and replaces the previous
     * one.
     */
    public BottomSheetDialog bottomSheetDialog, listBottomSheetDialog;
    /**
     * Last history tab chosen for each side, handed back to the history screen on the next launch;
     * delivery starts at 1 (set in init) and pickup at the int default 0.
     */
    public int tabPickIndex, tabDeliveryIndex;
    /**
     * date is "yyyy-MM-dd" and time "HH:mm", both sent with the order; inTime holds the localized
     * instant label when instant delivery is picked and "" for a booked time, and
     * setDeliveryInstant compares against it.
     */
    public String inTime, time, date, userAccount, userPassword, userExt;
    public AlertDialog alertDialog;
    public int timeHour, timeMinute = 0;
    public int day, month, year;
    /**
     * isCallCaseSuccess is set when a save answers "OK"; isShowSuccessAlert becomes true once the
     * success dialog's button is pressed, and onResume uses both to decide whether to show that
     * dialog again.
     */
    public boolean isCallCaseSuccess;
    public boolean isShowSuccessAlert;
    /**
     * Mode ids passed to setListBottomSheet so one sheet builder serves both lists and knows which
     * index and list to use.
     */
    public int MODE_KIND = 0, MODE_PAYMETHOD = 1;
    public ArrayList<CallCaseSelectedItem> packageKindList = new ArrayList<>();
    public ArrayList<CallCaseSelectedItem> payMethodList;
    public OptionWheelLayout optionWheelLayout;
    /**
     * Wheel positions for the two lists, updated on every wheel scroll and read when OK is pressed
     * and when the sheet is rebuilt.
     */
    public int paymethodIndex = 0;
    public int kindIndex;
    public NestedScrollView nestedScrollView;
    /**
     * Static, so one cached thread pool is shared by every instance of this fragment and runs all
     * of its async tasks: list loading, geocoding and saving.
     */
    private static final ExecutorService TASK_EXECUTOR = Executors.newCachedThreadPool();

    // Request codes: 0/1 = pickup/delivery history, 2/3 = pickup/delivery edit
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A history result carries the chosen address under "selectCallCaseAddress" plus the tab
        // it came from; an edit result carries it under "callCaseAddress". Each branch shows the
        // address, starts a geocode check and highlights only the button that produced it.
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 0) {
            if (resultCode == Activity.RESULT_OK) {
                if (data != null) {
                    selectPickupCallCaseAddress = (CallCaseAddress) data.getSerializableExtra("selectCallCaseAddress");
                    if (selectPickupCallCaseAddress != null) {
                        textPickupInfo.setText(setAddressInfo(selectPickupCallCaseAddress));
                        checkAddressValid(selectPickupCallCaseAddress, "Pickup");
                        // Keeps the tab so the next history launch reopens on it; the default 0 is
                        // used when the extra is absent.
                        tabPickIndex = data.getIntExtra("tabIndex", 0);
                        setBtnPickupHistoryFocus(true);
                        setBtnPickupSameFocus(false);
                        setBtnPickupEditFocus(false);
                    }
                }
            }
        } else if (requestCode == 1) {
            if (resultCode == Activity.RESULT_OK) {
                if (data != null) {
                    selectDeliveryCallCaseAddress = (CallCaseAddress) data.getSerializableExtra("selectCallCaseAddress");
                    if (selectDeliveryCallCaseAddress != null) {
                        textDeliveryInfo.setText(setAddressInfo(selectDeliveryCallCaseAddress));
                        checkAddressValid(selectDeliveryCallCaseAddress, "delivery");
                        // Default 1 mirrors the delivery tab index that init sets.
                        tabDeliveryIndex = data.getIntExtra("tabIndex", 1);
                        setBtnDeliveryHistoryFocus(true);

                        setBtnDeliverySameFocus(false);
                        setBtnDeliveryEditFocus(false);
                    }
                }
            }
        } else if (requestCode == 2) {
            if (resultCode == Activity.RESULT_OK) {
                if (data != null) {
                    selectPickupCallCaseAddress = (CallCaseAddress) data.getSerializableExtra("callCaseAddress");

                    // Unlike the history branches there is no null check on the extra here, so
                    // setAddressInfo runs on whatever the edit screen returned.
                    textPickupInfo.setText(setAddressInfo(selectPickupCallCaseAddress));
                    checkAddressValid(selectPickupCallCaseAddress, "Pickup");
                    setBtnPickupHistoryFocus(false);
                    setBtnPickupSameFocus(false);
                    setBtnPickupEditFocus(true);
                }
            }
        } else if (requestCode == 3) {
            if (resultCode == Activity.RESULT_OK && data != null) {
                selectDeliveryCallCaseAddress = (CallCaseAddress) data.getSerializableExtra("callCaseAddress");
                textDeliveryInfo.setText(setAddressInfo(selectDeliveryCallCaseAddress));
                checkAddressValid(selectDeliveryCallCaseAddress, "delivery");
                setBtnDeliveryHistoryFocus(false);
                setBtnDeliverySameFocus(false);
                setBtnDeliveryEditFocus(true);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // If a save succeeded while the success dialog was not yet acted on, the flag is cleared
        // and the same dialog is shown again, so the user still gets the prompt to clear the form
        // and go to the history record.
        root.requestLayout();
        if (isCallCaseSuccess && !isShowSuccessAlert) {
            isCallCaseSuccess = false;
            JDialog.showDialog(activity, app.getString(R.string.note), app.getString(R.string.call_case_save_complete), -1, app.getString(R.string.call_case_to_record), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int i) {
                    isShowSuccessAlert = true;
                    clearAllInfo();
                    dialog.dismiss();
                    ((ActivityMainCallCase) activity).toHistoryRecord();
                }
            });
        }


    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The order matters: findView fills the view fields that setListener and init use, and
        // init needs the listeners already in place since its setText calls go through the
        // package-count watcher.
        root = inflater.inflate(R.layout.activity_call_case, container, false);
        findView();
        setListener();
        init();
        return root;
    }

    /**
     * Looks up every view in the inflated layout; each ID must exist in activity_call_case or the
     * field stays null and later calls on it fail.
     */
    private void findView() {
        textUserInfo = root.findViewById(R.id.text_user_info);
        editTime = root.findViewById(R.id.edit_time);
        textPickupInfo = root.findViewById(R.id.text_pickup_info);
        textDeliveryInfo = root.findViewById(R.id.text_delivery_info);
        editPackageNumber = root.findViewById(R.id.edit_package_number);
        btnTime = root.findViewById(R.id.btn_time);
        btnUserInfoChange = root.findViewById(R.id.btn_user_info_change);
        btnPickupSame = root.findViewById(R.id.btn_pickup_same);
        btnPickupHistory = root.findViewById(R.id.btn_pickup_history);
        btnPickupEdit = root.findViewById(R.id.btn_pickup_edit);
        btnDeliverySame = root.findViewById(R.id.btn_delivery_same);
        btnDeliveryHistory = root.findViewById(R.id.btn_delivery_history);
        btnDeliveryEdit = root.findViewById(R.id.btn_delivery_edit);
        btnPackageKind = root.findViewById(R.id.btn_package_kind);
        btnPackageMinus = root.findViewById(R.id.btn_package_number_minus);
        btnPackagePlus = root.findViewById(R.id.btn_package_number_plus);
        btnPaymethod = root.findViewById(R.id.btn_paymethod);
        editOpenAccount = root.findViewById(R.id.edit_open_account);
        editMemo = root.findViewById(R.id.edit_memo);
        nestedScrollView = root.findViewById(R.id.nested_scroll_view);
    }

    private void setListener() {
        // The time field and the time button both open the same prebuilt sheet, so
        // setDeliveryInstantBottomSheet must have run in init before either is tapped.
        editTime.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                bottomSheetDialog.show();
            }
        });
        btnTime.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                bottomSheetDialog.show();
            }
        });

        // Tapping the lower input fields scrolls the form to its end, so they are brought into
        // view.
        editOpenAccount.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                scrollToBottom();
            }
        });
        editMemo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                scrollToBottom();
            }
        });
        btnUserInfoChange.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                JDialog.showDialog(activity, app.getString(R.string.note), app.getString(R.string.call_case_logout_hint), -1, new Object[]{app.getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int i) {
                        dialog.dismiss();
                    }
                }, app.getString(R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int i) {
                        // Logging out removes only the account and password keys; the stored
                        // extension stays in the preferences.
                        callCaseSP.edit().remove("callCaseAccount").remove("callCasePassword").apply();
                        finish();
                    }
                }});
            }
        });
        btnPackageMinus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setPackageNumMinus();
            }
        });
        btnPackagePlus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setPackageNumPlus();
            }
        });
        btnPackageKind.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The kind list starts empty, so the first tap fetches it and the handler opens
                // the sheet; later taps reuse the cached list without a new request.
                if (packageKindList == null || packageKindList.size() <= 0) {
                    getPackageKind();
                } else {
                    setListBottomSheet(MODE_KIND, app.getString(R.string.call_case_package_kind_hint), packageKindList);
                    listBottomSheetDialog.show();
                }
            }
        });
        btnPaymethod.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // payMethodList starts as null rather than empty, so the null check comes first
                // here.
                if (payMethodList != null && payMethodList.size() > 0) {
                    setListBottomSheet(MODE_PAYMETHOD, app.getString(R.string.call_case_paymethod), payMethodList);
                    listBottomSheetDialog.show();
                } else {
                    getPackagePaymethod();
                }
            }
        });
        btnPickupSame.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only offered when the user's own record has an address. The selection is the
                // same object as userCallCaseAddress, not a copy, so a later setAddress on the
                // selection also changes the user's record.
                if (userCallCaseAddress != null && userCallCaseAddress.getAddress() != null) {
                    selectPickupCallCaseAddress = userCallCaseAddress;
                    textPickupInfo.setText(setAddressInfo(selectPickupCallCaseAddress));
                    checkAddressValid(selectPickupCallCaseAddress, "Pickup");
                    setBtnPickupSameFocus(true);
                    setBtnPickupHistoryFocus(false);
                    setBtnPickupEditFocus(false);
                }
            }
        });
        btnPickupHistory.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(activity, ActivityCallCaseAddressHistory.class);
                Bundle bundle = new Bundle();
                // Passes "" when nothing is selected yet, so the history screen always receives a
                // value for the id key.
                bundle.putSerializable("callCaseAddressId", selectPickupCallCaseAddress != null ? selectPickupCallCaseAddress.getId() : "");
                bundle.putString("userAccount", userAccount);
                bundle.putString("userPassword", userPassword);
                bundle.putString("userExtension", userExt);
                bundle.putString("callCaseTab", "Pickup");
                bundle.putInt("tabIndex", tabPickIndex);
                intent.putExtras(bundle);
                startActivityForResult(intent, 0);
            }
        });
        btnPickupEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(activity, ActivityCallCaseInfoEdit.class);
                Bundle bundle = new Bundle();
                // Sends the current pickup selection to the editor, which may be null if none has
                // been chosen.
                bundle.putSerializable("callCaseAddress", selectPickupCallCaseAddress);
                intent.putExtras(bundle);
                startActivityForResult(intent, 2);
            }
        });
        btnDeliverySame.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (userCallCaseAddress != null && userCallCaseAddress.getAddress() != null) {
                    selectDeliveryCallCaseAddress = userCallCaseAddress;
                    textDeliveryInfo.setText(setAddressInfo(selectDeliveryCallCaseAddress));
                    checkAddressValid(selectDeliveryCallCaseAddress, "delivery");
                    setBtnDeliverySameFocus(true);
                    setBtnDeliveryHistoryFocus(false);
                    setBtnDeliveryEditFocus(false);
                }
            }
        });
        btnDeliveryHistory.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(activity, ActivityCallCaseAddressHistory.class);
                Bundle bundle = new Bundle();
                bundle.putSerializable("callCaseAddressId", selectDeliveryCallCaseAddress != null ? selectDeliveryCallCaseAddress.getId() : "");
                bundle.putString("userAccount", userAccount);
                bundle.putString("userPassword", userPassword);
                bundle.putString("userExtension", userExt);
                bundle.putString("callCaseTab", "Delivery");
                bundle.putInt("tabIndex", tabDeliveryIndex);
                intent.putExtras(bundle);
                startActivityForResult(intent, 1);
            }
        });
        btnDeliveryEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(activity, ActivityCallCaseInfoEdit.class);
                Bundle bundle = new Bundle();
                bundle.putSerializable("callCaseAddress", selectDeliveryCallCaseAddress);
                intent.putExtras(bundle);
                startActivityForResult(intent, 3);
            }
        });

        editPackageNumber.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                scrollToBottom();
                // Moves the cursor to the end of the number so typing adds to it rather than
                // landing in the middle.
                editPackageNumber.setSelection(editPackageNumber.getText().length());
            }
        });
        editPackageNumber.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // Keeps the count in 1..500 and sets the plus and minus buttons to match. Empty
                // text is ignored so the field can be cleared while typing. Typing 600 shows the
                // max alert and writes "500", which fires this watcher again and takes the ==500
                // branch that disables plus; typing 0 writes "1", which then disables minus.
                if (charSequence.length() > 0) {
                    if (Integer.valueOf(charSequence.toString()) > 500) {
                        showErrorAlert(app.getString(R.string.call_case_package_number_limit_max));
                        editPackageNumber.setText("500");
                    } else if (Integer.valueOf(charSequence.toString()) == 500) {
                        btnPackagePlus.setAlpha(0.1f);
                        btnPackagePlus.setEnabled(false);
                        btnPackageMinus.setAlpha(1);
                        btnPackageMinus.setEnabled(true);
                    } else if (Integer.valueOf(charSequence.toString()) <= 0) {
                        showErrorAlert(app.getString(R.string.call_case_package_number_limit_min));
                        editPackageNumber.setText("1");
                    } else if (Integer.valueOf(charSequence.toString()) == 1) {
                        btnPackagePlus.setAlpha(1);
                        btnPackagePlus.setEnabled(true);
                        btnPackageMinus.setAlpha(0.1f);
                        btnPackageMinus.setEnabled(false);
                    } else {
                        btnPackagePlus.setAlpha(1);
                        btnPackagePlus.setEnabled(true);
                        btnPackageMinus.setAlpha(1);
                        btnPackageMinus.setEnabled(true);
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });
    }

    private void init() {
        // Delivery history starts on tab 1, matching the fallback used when a history result has
        // no tab index.
        tabDeliveryIndex = 1;
        // Credentials are loaded first because the history launches and async tasks read
        // userAccount and userPassword.
        saveCallCaseLoginInfo();
        setUserCallCaseAddress();
        // Expects the count field to already hold a whole number from the layout; Integer.valueOf
        // throws on anything else.
        lockPackageNumLimit();
        setDeliveryInstantBottomSheet();
        // Preselects the user's own address as pickup; the delivery side is left empty until the
        // user picks one.
        if (userCallCaseAddress != null && userCallCaseAddress.getAddress() != null) {
            selectPickupCallCaseAddress = userCallCaseAddress;
            textPickupInfo.setText(setAddressInfo(selectPickupCallCaseAddress));
            checkAddressValid(selectPickupCallCaseAddress, "Pickup");
            setBtnPickupSameFocus(true);
            setBtnPickupHistoryFocus(false);
        }
    }

    private void saveCallCaseLoginInfo() {
        callCaseSP = activity.getSharedPreferences("CallCase", Context.MODE_PRIVATE);
        // Account, password and extension are copied into the fields only when both account and
        // password are non-empty; otherwise all three stay null and the tasks receive null
        // credentials.
        if (callCaseSP.getString("callCaseAccount", "").length() > 0 && callCaseSP.getString("callCasePassword", "").length() > 0) {
            userAccount = callCaseSP.getString("callCaseAccount", "");
            userPassword = callCaseSP.getString("callCasePassword", "");
            userExt = callCaseSP.getString("callCaseExt", "");
        }

    }

    public final void setUserCallCaseAddress() {
        // Requires fragment arguments to exist, since getArguments() is called without a null
        // check; the login state inside them may be absent.
        CallCaseLoginState callCaseLoginState = (CallCaseLoginState) getArguments().getSerializable("callCaseLoginState");
        if (callCaseLoginState != null) {
            // When a login state was passed, a fresh address built from its company, contact,
            // invoice address, phone and cell phone, with two empty strings, is stored through
            // CallCasePreferences before being read back below.
            CallCasePreferences.updateUserCallCaseAddress(new CallCaseAddress("", callCaseLoginState.getCompany(), callCaseLoginState.getContact(), callCaseLoginState.getInvoiceAddress(), callCaseLoginState.getPhone(), "", callCaseLoginState.getCellPhone()));
        }
        if (CallCasePreferences.getUserCallCaseAddress() != null) {
            userCallCaseAddress = CallCasePreferences.getUserCallCaseAddress();
        }

        if (callCaseLoginState != null && callCaseLoginState.getCompany() != null && callCaseLoginState.getCompany().length() > 0) {
            // Shows at most the first six characters of the stored company, so a company of
            // "ABCDEFGH" shows as "ABCDEF". The check is on the login state's company, but the
            // text comes from userCallCaseAddress.
            textUserInfo.setText(userCallCaseAddress.getCompany().length() > 6 ? userCallCaseAddress.getCompany().substring(0, 6) : userCallCaseAddress.getCompany());
        }

    }

    private void setDeliveryInstantBottomSheet() {
        // Built once and reused; the two option buttons are kept in fields so setDeliveryInstant
        // can swap their check icons.
        bottomSheetDialog = new BottomSheetDialog(activity);
        View layout = LayoutInflater.from(activity).inflate(R.layout.slide_select_time, null);
        TextView title = layout.findViewById(R.id.text_time_select);
        title.setText(app.getString(R.string.call_case_time_select));
        TextView instantHint = layout.findViewById(R.id.text_instant_hint);
        instantHint.setVisibility(View.VISIBLE);
        TextView bookingHint = layout.findViewById(R.id.text_booking_hint);
        bookingHint.setVisibility(View.VISIBLE);

        btnDeliveryInstant = layout.findViewById(R.id.btn_delivery_instant);
        btnDeliverySelectDate = layout.findViewById(R.id.btn_delivery_select_date);
        btnDeliveryInstant.setText(app.getString(R.string.call_case_instant));
        bottomSheetDialog.setContentView(layout);
        bottomSheetDialog.dismiss();
        btnDeliveryInstant.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                inTime = app.getString(R.string.call_case_instant);
                // Instant delivery stamps the current date and time in the device's default
                // locale, in the same "yyyy-MM-dd" and "HH:mm" shapes the booking path produces.
                date = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(new Date());
                time = new SimpleDateFormat("HH:mm", Locale.getDefault()).format(new Date());
                StringBuilder timeStr = new StringBuilder(date).append(" ").append(time);
                editTime.setText(timeStr.toString());
                setDeliveryInstant();
            }
        });
        btnDeliverySelectDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // An empty inTime marks a booked time; the date dialog then fills date and time
                // once the user confirms them.
                inTime = "";
                setSelectDialog("Date");
                setDeliveryInstant();

            }
        });

    }

    public final void setListBottomSheet(int modeId, String title, ArrayList<CallCaseSelectedItem> list) {
        // A new sheet is built on each call, and the OK, cancel and wheel listeners capture
        // modeId, so one builder serves both lists.
        listBottomSheetDialog = new BottomSheetDialog(activity);
        View layout = LayoutInflater.from(activity).inflate(R.layout.slide_select_list, null);
        MtaxiButton btnCancel = layout.findViewById(R.id.btn_cancel);
        TextView textTitle = layout.findViewById(R.id.text_title);
        textTitle.setText(title);
        MtaxiButton btnOk = layout.findViewById(R.id.btn_ok);
        listBottomSheetDialog.setContentView(layout);
        listBottomSheetDialog.dismiss();
        optionWheelLayout = layout.findViewById(R.id.wheel_layout);
        ArrayList<String> titleList = new ArrayList<>();
        for (CallCaseSelectedItem item : list) {
            titleList.add(item.getTitle());
        }
        optionWheelLayout.setData(titleList);
        if (modeId == MODE_KIND) {
            // Reopens the wheel at the last index, which starts at 0 for both lists.
            optionWheelLayout.setDefaultPosition(kindIndex);
        } else if (modeId == MODE_PAYMETHOD) {
            optionWheelLayout.setDefaultPosition(paymethodIndex);
        }
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listBottomSheetDialog.dismiss();
            }
        });
        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (modeId == MODE_KIND) {
                    // Reads from the field list for the mode, not from the list parameter; both
                    // are the same list in every call made in this class.
                    selectedPackageKind = packageKindList.get(kindIndex);
                    btnPackageKind.setText(selectedPackageKind.getTitle());
                    btnPackageKind.setTextColor(getResources().getColor(R.color.red));
                } else if (modeId == MODE_PAYMETHOD) {
                    selectedPayMethod = payMethodList.get(paymethodIndex);
                    btnPaymethod.setText(selectedPayMethod.getTitle());
                    btnPaymethod.setTextColor(getResources().getColor(R.color.red));
                }
                listBottomSheetDialog.dismiss();
            }
        });
        optionWheelLayout.setOnOptionSelectedListener(new OnOptionSelectedListener() {
            @Override
            public void onOptionSelected(int position, Object item) {
                if (modeId == MODE_KIND) {
                    // Updated on every scroll, so pressing Cancel does not roll the index back and
                    // the next opening starts at the scrolled position.
                    kindIndex = position;
                } else if (modeId == MODE_PAYMETHOD) {
                    paymethodIndex = position;
                }
            }
        });

    }


    private void setSelectDialog(String type) {
        // The dialog is created at the end of this method; the OK listener reads the alertDialog
        // field when it runs, which is after that assignment.
        alertDialog = null;
        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(activity, R.style.picker_dialog);
        View dialogView = getLayoutInflater().inflate(R.layout.item_booking_dialog, null);
        alertBuilder.setView(dialogView);
        TextView title = dialogView.findViewById(R.id.dialog_title);
        final MtaxiButton btnDialogOk = dialogView.findViewById(R.id.btn_dialog_ok);
        final LinearLayout dialogLayout = dialogView.findViewById(R.id.layout_dialog);
        switch (type) {
            case "Date":
                title.setText(app.getString(R.string.booking_dialog_date));
                btnDialogOk.setTag("date");
                btnDialogOk.setText(app.getString(R.string.next));
                DatePicker datePicker;
                datePicker = new DatePicker(new ContextThemeWrapper(activity, R.style.date_picker));
                // year, month and day start at the int default 0 and keep the last picked date
                // after a booking; setMinDate then keeps past days out of the picker.
                datePicker.updateDate(year, month, day);
                datePicker.setMinDate(System.currentTimeMillis());
                dialogLayout.addView(datePicker);
                // The earliest allowed booking time is now plus 30 minutes; this instant serves as
                // both the time picker's start value and the minimum time when the picked day
                // matches its day.
                final Calendar calendar = Calendar.getInstance();
                calendar.add(Calendar.MINUTE, 30);
                btnDialogOk.setOnClickListener(new View.OnClickListener() {
                    @SuppressLint("DefaultLocale")
                    @Override
                    public void onClick(View view) {
                        alertDialog.dismiss();
                        String tag = btnDialogOk.getTag().toString();
                        btnDialogOk.setText(app.getString(R.string.complete));
                        year = datePicker.getYear();
                        // DatePicker months run from 0, hence the +1 in the formatted date: a
                        // month index of 2 and day 7 come out as "-03-07".
                        month = datePicker.getMonth();
                        day = datePicker.getDayOfMonth();
                        // The builder is captured by the time callback, which adds "HH:mm" to the
                        // booking title and date before showing it; hour 9, minute 5 gives
                        // "09:05".
                        StringBuilder dateTimeBuilder= new StringBuilder(app.getString(R.string.booking_title)).append(" ");
                        date = String.format("%d-%02d-%02d", datePicker.getYear(), datePicker.getMonth() + 1, datePicker.getDayOfMonth());
                        dateTimeBuilder.append(date).append(" ");
                        TimePickerDialog timePickerDialog = TimePickerDialog.newInstance(new TimePickerDialog.OnTimeSetListener() {
                            @Override
                            public void onTimeSet(TimePickerDialog view, int hourOfDay, int minute, int second) {
                                timeHour = hourOfDay;
                                timeMinute = minute;
                                dateTimeBuilder.append(String.format("%02d:%02d", timeHour, timeMinute));
                                editTime.setText(dateTimeBuilder.toString());
                                time = String.format("%02d:%02d", timeHour, timeMinute);
                            }
                        }, calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), true);
                        timePickerDialog.setAccentColor(getResources().getColor(R.color.main_style));
                        timePickerDialog.setTitle(app.getString(R.string.booking_dialog_time));

                        // Compares the picked day with the day of now plus 30 minutes; only on a
                        // match is the time limited to that hour and minute, otherwise any time
                        // from 00:00 is allowed.
                        if (year == calendar.get(Calendar.YEAR) && month == calendar.get(Calendar.MONTH)
                                && day == calendar.get(Calendar.DAY_OF_MONTH)) {
                            timePickerDialog.setMinTime(calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), 0);
                        } else {
                            timePickerDialog.setMinTime(0, 0, 0);
                        }

                        switch (tag) {
                            case "date":
                                // The date picker is removed before the time picker opens as its
                                // own dialog fragment on the activity's support fragment manager.
                                dialogLayout.removeAllViews();
                                timePickerDialog.show(activity.getSupportFragmentManager(), "");
                                break;
                            default:
                                break;
                        }
                    }
                });
                break;
            default:
                break;
        }
        alertDialog = alertBuilder.create();
        alertDialog.show();
        // Widens the dialog window to full width after show(), once the window is there to resize.
        alertDialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
    }

    private void setDeliveryInstant() {
        bottomSheetDialog.dismiss();
        // Compares against the localized instant label, so inTime must have been set by one of the
        // two option buttons before this runs.
        if (inTime.equals(app.getString(R.string.call_case_instant))) {
            btnDeliveryInstant.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_box_check, 0);
            btnDeliverySelectDate.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_box_no_check, 0);
        } else {
            btnDeliveryInstant.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_box_no_check, 0);
            btnDeliverySelectDate.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_box_check, 0);
        }
    }

    public final void getPackagePaymethod() {
        // Each call runs on the shared task executor. A non-empty result stores the list and
        // opens the sheet; a null or empty result only calls JDialog.cancelLoading.
        GetCallCasePaymethod getCallCasePaymethod = new GetCallCasePaymethod(app, getCallCasePaymethodHandler, userAccount, userPassword);
        getCallCasePaymethod.executeOnExecutor(TASK_EXECUTOR);

    }

    public final void getPackageKind() {
        // Uses the shared executor like the paymethod request; the result reaches
        // getCallCasePackageKindHandler.
        GetCallCasePackageKind getCallCasePackageKind = new GetCallCasePackageKind(getCallCasePackageKindHandler, userAccount, userPassword);
        getCallCasePackageKind.executeOnExecutor(TASK_EXECUTOR);

    }

    public final void setPackageNumPlus() {
        if (editPackageNumber.getText() != null && editPackageNumber.getText().length() > 0) {
            // Integer.valueOf throws on non-digit text. setText fires the watcher first, and the
            // button states set here run after it, so they are the ones that remain: 499 becomes
            // 500 and plus is disabled, while minus is always re-enabled.
            int currentNumber = Integer.valueOf(editPackageNumber.getText().toString());
            if (currentNumber < 501) {
                currentNumber++;
                editPackageNumber.setText(String.valueOf(currentNumber));
                if (currentNumber >= 500) {
                    btnPackagePlus.setAlpha(0.1f);
                    btnPackagePlus.setEnabled(false);
                } else {
                    btnPackagePlus.setAlpha(1);
                    btnPackagePlus.setEnabled(true);
                }
            }
            btnPackageMinus.setAlpha(1);
            btnPackageMinus.setEnabled(true);

        }
    }

    public final void setPackageNumMinus() {
        if (editPackageNumber.getText() != null && editPackageNumber.getText().length() > 0) {
            // Decrements only from a positive count. As with plus, setText runs the watcher first
            // and the states here are applied last: 2 becomes 1 and minus is disabled, while plus
            // is always re-enabled.
            int currentNumber = Integer.valueOf(editPackageNumber.getText().toString());
            if (currentNumber > 0) {
                currentNumber--;
                editPackageNumber.setText(String.valueOf(currentNumber));
                if (currentNumber == 1) {
                    btnPackageMinus.setAlpha(0.3f);
                    btnPackageMinus.setEnabled(false);
                } else {
                    btnPackageMinus.setAlpha(1);
                    btnPackageMinus.setEnabled(true);
                }
            }
            btnPackagePlus.setAlpha(1);
            btnPackagePlus.setEnabled(true);
        }
    }

    public final void lockPackageNumLimit() {
        // Applies the minimum-count state at start-up, when the watcher has not yet fired for the
        // initial text.
        if (Integer.valueOf(editPackageNumber.getText().toString()) == 1) {
            btnPackageMinus.setAlpha(0.3f);
            btnPackageMinus.setEnabled(false);
        }
    }


    public final String setAddressInfo(CallCaseAddress callCaseAddress) {
        // Fills six localized templates by replacing their placeholder tokens and joins them with
        // newlines. String.replace throws NullPointerException on a null replacement, so every one
        // of the six getters must return non-null.
        return app.getString(R.string.call_case_address_company).replace("@company", callCaseAddress.getCompany()) + "\n" +
                app.getString(R.string.call_case_address_contact).replace("@contact", callCaseAddress.getContact()) + "\n" +
                app.getString(R.string.call_case_address_address).replace("@address", callCaseAddress.getAddress()) + "\n" +
                app.getString(R.string.call_case_address_tel).replace("@tel", callCaseAddress.getTel()) + "\n" +
                app.getString(R.string.call_case_address_phone_num).replace("@phoneNum", callCaseAddress.getPhoneNum()) + "\n" +
                app.getString(R.string.call_case_address_extension).replace("@extension", callCaseAddress.getExtension());
    }

    /**
     * The six focus setters share one pattern: red text on a red-stroke background when selected,
     * gray text on a plain-stroke one when not. Callers keep exactly one of each side's three
     * buttons selected.
     */
    public final void setBtnPickupHistoryFocus(boolean isSelect) {
        if (isSelect) {
            btnPickupHistory.setTextColor(getResources().getColor(R.color.red));
            btnPickupHistory.setBackground(getResources().getDrawable(R.drawable.background_white_stroke_red_round_corner));
        } else {
            btnPickupHistory.setTextColor(getResources().getColor(R.color.gray));
            btnPickupHistory.setBackground(getResources().getDrawable(R.drawable.background_white_stroke_round_corner));
        }
    }

    public final void setBtnPickupEditFocus(boolean isSelect) {
        if (isSelect) {
            btnPickupEdit.setTextColor(getResources().getColor(R.color.red));
            btnPickupEdit.setBackground(getResources().getDrawable(R.drawable.background_white_stroke_red_round_corner));
        } else {
            btnPickupEdit.setTextColor(getResources().getColor(R.color.gray));
            btnPickupEdit.setBackground(getResources().getDrawable(R.drawable.background_white_stroke_round_corner));
        }
    }

    public final void setBtnDeliveryHistoryFocus(boolean isSelect) {
        if (isSelect) {
            btnDeliveryHistory.setTextColor(getResources().getColor(R.color.red));
            btnDeliveryHistory.setBackground(getResources().getDrawable(R.drawable.background_white_stroke_red_round_corner));
        } else {
            btnDeliveryHistory.setTextColor(getResources().getColor(R.color.gray));
            btnDeliveryHistory.setBackground(getResources().getDrawable(R.drawable.background_white_stroke_round_corner));
        }
    }

    public final void setBtnPickupSameFocus(boolean isSelect) {
        if (isSelect) {
            btnPickupSame.setTextColor(getResources().getColor(R.color.red));
            btnPickupSame.setBackground(getResources().getDrawable(R.drawable.background_white_stroke_red_round_corner));
        } else {
            btnPickupSame.setTextColor(getResources().getColor(R.color.gray));
            btnPickupSame.setBackground(getResources().getDrawable(R.drawable.background_white_stroke_round_corner));
        }
    }


    public final void setBtnDeliverySameFocus(boolean isSelect) {
        if (isSelect) {
            btnDeliverySame.setTextColor(getResources().getColor(R.color.red));
            btnDeliverySame.setBackground(getResources().getDrawable(R.drawable.background_white_stroke_red_round_corner));
        } else {
            btnDeliverySame.setTextColor(getResources().getColor(R.color.gray));
            btnDeliverySame.setBackground(getResources().getDrawable(R.drawable.background_white_stroke_round_corner));
        }
    }

    public final void setBtnDeliveryEditFocus(boolean isSelect) {
        if (isSelect) {
            btnDeliveryEdit.setTextColor(getResources().getColor(R.color.red));
            btnDeliveryEdit.setBackground(getResources().getDrawable(R.drawable.background_white_stroke_red_round_corner));
        } else {
            btnDeliveryEdit.setTextColor(getResources().getColor(R.color.gray));
            btnDeliveryEdit.setBackground(getResources().getDrawable(R.drawable.background_white_stroke_round_corner));
        }
    }

    private void showErrorAlert(String message) {
        // Passes a null title, so only the message and a single dismiss button are shown.
        JDialog.showDialog(activity, null, message, -1, app.getString(R.string.iknow), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int i) {
                dialog.dismiss();
            }
        });
    }

    public final void checkAddressValid(CallCaseAddress callCaseAddress, String mode) {
        // Empty or null addresses are skipped. Geocoding runs on the shared executor, and only a
        // result with a location triggers the write-back; mode must be exactly "Pickup" or
        // "delivery", since any other string matches no case.
        if (callCaseAddress.getAddress() != null && callCaseAddress.getAddress().length() > 0) {
            Geocoding geocoding = new Geocoding(app, new OnTaskCompleted<Address>() {
                @Override
                public void onTaskCompleted(Address address) {
                    if (address != null && address.getLocation() != null) {
                        switch (mode) {
                            case "Pickup":
                                // Writes into whatever the current selection is when the callback
                                // runs, which can differ from callCaseAddress if the user changed
                                // the selection in the meantime.
                                selectPickupCallCaseAddress.setAddress(callCaseAddress.getAddress());
                                break;
                            case "delivery":
                                selectDeliveryCallCaseAddress.setAddress(callCaseAddress.getAddress());
                                break;
                        }
                    }
                }
            }, app.getMapApiSetting().getType());
            geocoding.executeOnExecutor(TASK_EXECUTOR, callCaseAddress.getAddress());
        }
    }

    public void doCallCase() {
        // Nothing is sent unless every check passes; checkInputValid has already shown the alert
        // for the first failing field.
        if (!checkInputValid()) {
            return;
        }
        DoCallCaseSave save = new DoCallCaseSave(doCallCaseSaveHandler);
        // Arguments are positional and must match the order of DoCallCaseSave.Request's
        // constructor. Pickup fields come first, then delivery, kind, count and memo, then
        // credentials and the user's own fields, then date, time, pay method and open account; a
        // null extension or user address is replaced by "".
        save.executeOnExecutor(TASK_EXECUTOR, save.new Request(selectPickupCallCaseAddress.getCompany(),
                selectPickupCallCaseAddress.getContact(),
                selectPickupCallCaseAddress.getTel(), selectPickupCallCaseAddress.getExtension(),
                selectPickupCallCaseAddress.getPhoneNum(),
                selectPickupCallCaseAddress.getAddress(),
                selectDeliveryCallCaseAddress.getCompany(), selectDeliveryCallCaseAddress.getContact(),
                selectDeliveryCallCaseAddress.getTel(), selectDeliveryCallCaseAddress.getExtension(),
                selectDeliveryCallCaseAddress.getPhoneNum(), selectDeliveryCallCaseAddress.getAddress(),
                selectedPackageKind.getValue(), selectedPackageKind.getTitle(), editPackageNumber.getText().toString(), editMemo.getText().toString(),
                userAccount, userPassword, userExt != null ? userExt : "",
                userCallCaseAddress.getExtension(), userCallCaseAddress.getCompany(),
                userCallCaseAddress.getContact(), userCallCaseAddress.getTel(),
                userCallCaseAddress.getPhoneNum(),
                userCallCaseAddress.getAddress() != null ? userCallCaseAddress.getAddress() : "",
                userCallCaseAddress.getAddress() != null ? userCallCaseAddress.getAddress() : "",
                "", date, time, selectedPayMethod.getValue(), selectedPayMethod.getTitle(), editOpenAccount.getText().toString()));
    }

    public final boolean checkInputValid() {
        // Checks run in a fixed order and stop at the first failure, so the user sees one alert at
        // a time: time, pickup, delivery, pay method, kind, count, then the two address strings.
        if (editTime.getText().length() == 0 || date == null || time == null) {
            showErrorAlert(app.getString(R.string.call_case_time_hint));
            return false;
        }
        if (selectPickupCallCaseAddress == null) {
            showErrorAlert(app.getString(R.string.call_case_pickup_hint));
            return false;
        }
        if (selectDeliveryCallCaseAddress == null) {
            showErrorAlert(app.getString(R.string.call_case_delivery_hint));
            return false;
        }
        if (selectedPayMethod == null) {
            showErrorAlert(app.getString(R.string.call_case_paymethod));
            return false;
        }
        if (selectedPackageKind == null) {
            showErrorAlert(app.getString(R.string.call_case_package_kind_hint));
            return false;
        }
        if (editPackageNumber.getText().length() == 0) {
            showErrorAlert(app.getString(R.string.call_case_package_number_limit_min));
            return false;
        }
        if (selectPickupCallCaseAddress.getAddress() == null) {
            showErrorAlert(app.getString(R.string.call_case_pickup_address_hint));
            return false;
        }
        if (selectDeliveryCallCaseAddress.getAddress() == null) {
            showErrorAlert(app.getString(R.string.call_case_delivery_address_hint));
            return false;
        }
        return true;
    }

    public final void clearAllInfo() {
        // date and time keep their old values, but an empty editTime is enough for checkInputValid
        // to reject the next submit until a new time is chosen.
        editTime.setText("");
        textPickupInfo.setText("");
        textDeliveryInfo.setText("");
        editOpenAccount.setText("");
        editMemo.setText("");
        btnPackageKind.setText(app.getString(R.string.call_case_package_kind));
        btnPackageKind.setTextColor(getResources().getColor(R.color.gray));
        btnPaymethod.setText(app.getString(R.string.call_case_paymethod));
        btnPaymethod.setTextColor(getResources().getColor(R.color.gray));
        // Setting "1" fires the count watcher, which disables minus again and re-enables plus.
        editPackageNumber.setText("1");
        selectPickupCallCaseAddress = null;
        selectDeliveryCallCaseAddress = null;
        selectedPayMethod = null;
        selectedPackageKind = null;
        setBtnPickupHistoryFocus(false);
        setBtnPickupSameFocus(false);
        setBtnPickupEditFocus(false);
        setBtnDeliveryHistoryFocus(false);
        setBtnDeliverySameFocus(false);
        setBtnDeliveryEditFocus(false);
    }

    public final void scrollToBottom() {
        // Runs 200 ms later rather than at once, so it measures the layout as it stands then. The
        // distance is the last child's bottom plus bottom padding, minus the scroll position plus
        // view height; for a bottom of 2000, padding 40, scrollY 500 and height 1200 it scrolls by
        // 340.
        nestedScrollView.postDelayed(new Runnable() {
            @Override
            public void run() {
                int diff = (nestedScrollView.getChildAt(nestedScrollView.getChildCount() - 1).getBottom() + nestedScrollView.getPaddingBottom()) - (nestedScrollView.getScrollY() + nestedScrollView.getHeight());
                nestedScrollView.smoothScrollBy(0, diff);
            }
        }, 200);

    }


    /**
     * Caches a non-empty kind list, so later taps open the sheet without a new request, then opens
     * the sheet at the saved kind index.
     */
    public final OnTaskCompleted<ArrayList<CallCaseSelectedItem>> getCallCasePackageKindHandler = new OnTaskCompleted<ArrayList<CallCaseSelectedItem>>() {
        @Override
        public void onTaskCompleted(ArrayList<CallCaseSelectedItem> result) {
            JDialog.cancelLoading();
            if (result != null && result.size() > 0) {
                packageKindList = result;
                setListBottomSheet(MODE_KIND, app.getString(R.string.call_case_package_kind_hint), packageKindList);
                listBottomSheetDialog.show();

            }

        }

    };
    /**
     * Same flow as the kind handler, but for pay methods; payMethodList stays null until a
     * non-empty result arrives.
     */
    public final OnTaskCompleted<ArrayList<CallCaseSelectedItem>> getCallCasePaymethodHandler = new OnTaskCompleted<ArrayList<CallCaseSelectedItem>>() {
        @Override
        public void onTaskCompleted(ArrayList<CallCaseSelectedItem> result) {
            JDialog.cancelLoading();
            if (result != null && result.size() > 0) {
                payMethodList = result;
                setListBottomSheet(MODE_PAYMETHOD, app.getString(R.string.call_case_paymethod), payMethodList);
                listBottomSheetDialog.show();
            }

        }

    };

    /**
     * The save task answers "OK" on success, any other string is shown to the user as the error
     * message, and null shows the no-response alert.
     */
    public final OnTaskCompleted<String> doCallCaseSaveHandler = new OnTaskCompleted<String>() {
        @Override
        public void onTaskCompleted(String result) {
            JDialog.cancelLoading();
            if (result != null) {
                if (result.equals("OK")) {
                    // Marks success before the dialog so onResume can show it again if the screen
                    // resumes before its button is pressed.
                    isCallCaseSuccess = true;
                    JDialog.showDialog(activity, app.getString(R.string.note), app.getString(R.string.call_case_save_complete), -1, app.getString(R.string.call_case_to_record), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int i) {
                            isShowSuccessAlert = true;
                            clearAllInfo();
                            dialog.dismiss();
                            ((ActivityMainCallCase) activity).toHistoryRecord();
                        }
                    });
                } else {
                    JDialog.showDialog(activity, app.getString(R.string.note), result, -1, app.getString(R.string.iknow), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int i) {
                            dialog.dismiss();
                        }
                    });
                }
            } else {
                showErrorAlert(app.getString(R.string.no_resp));
            }


        }

    };

}
