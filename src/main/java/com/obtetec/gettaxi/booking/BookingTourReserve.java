/*
 * Implements the reservation form for a tour booking: it shows the tour's pickup points, optional
 * extra fees, descriptive notes, contact, passenger and baggage counters, a date or instant-time
 * choice and the payment method. The form is built from the tourOrderInformation, bookingSetting
 * and tourSn fragment arguments, and results from other screens come back through onActivityResult
 * under fixed request codes. Payment state is shared through the static
 * DispatchActivity.dispatchInfo, which setPaymethod and setSigning read and change. Balances,
 * signing lists and redirect URLs are loaded by background tasks whose handlers refresh the views.
 * The getters and checkBookingValid let the hosting screen read the form and validate it before it
 * submits.
 */
package com.obtetec.gettaxi.booking;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.google.android.flexbox.FlexboxLayout;
import com.obtetec.gettaxi.BaseFragment;
import com.obtetec.gettaxi.DispatchActivity;
import com.obtetec.gettaxi.MWebView;
import com.obtetec.gettaxi.OnTaskCompleted;
import com.obtetec.gettaxi.R;
import com.obtetec.gettaxi.Signing.EditSigningFragment;
import com.obtetec.gettaxi.TaxiApp;
import com.obtetec.gettaxi.UiHelper;
import com.obtetec.gettaxi.adapter.BookingTouReserveInfoAdapter;
import com.obtetec.gettaxi.adapter.BookingTourReserveOnAddressAdapter;
import com.obtetec.gettaxi.asynctask.Geocoding;
import com.obtetec.gettaxi.asynctask.GetDiscountBalance;
import com.obtetec.gettaxi.asynctask.GetDiscountTicketByID;
import com.obtetec.gettaxi.asynctask.GetMPointBalance;
import com.obtetec.gettaxi.asynctask.GetPaymentRedirection;
import com.obtetec.gettaxi.asynctask.GetPrePayBalanceP2;
import com.obtetec.gettaxi.asynctask.SigningCheckLmtTask;
import com.obtetec.gettaxi.asynctask.SigningListGetV3;
import com.obtetec.gettaxi.bean.PayCardBean;
import com.obtetec.gettaxi.bean.PaySigningBean;
import com.obtetec.gettaxi.bean.PpeNegoMsgBean;
import com.obtetec.gettaxi.bean.PrePayBalanceP2;
import com.obtetec.gettaxi.callcar.PlaceActivity;
import com.obtetec.gettaxi.data.Address;
import com.obtetec.gettaxi.data.BookingContact;
import com.obtetec.gettaxi.data.BookingOtherFee;
import com.obtetec.gettaxi.data.BookingSetting;
import com.obtetec.gettaxi.data.BookingTour;
import com.obtetec.gettaxi.data.DispatchInfo;
import com.obtetec.gettaxi.data.MPointBalance;
import com.obtetec.gettaxi.data.PayMethod;
import com.obtetec.gettaxi.mPoint.ActivityPointAdd;
import com.obtetec.gettaxi.pay.PayDB;
import com.obtetec.gettaxi.pay.PayNewCreditCard;
import com.obtetec.gettaxi.pay.select.PaySelectActivity;
import com.obtetec.gettaxi.view.MtaxiButton;
import com.obtetec.util.ClickableRecyclerView;
import com.obtetec.util.JDialog;
import com.wdullaer.materialdatetimepicker.time.TimePickerDialog;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.concurrent.Executors;

/**
 * Fragment holding the form state. The callers read it through the public getters, and the
 * background-task handler fields feed their results back into the same views and fields.
 */
public class BookingTourReserve extends BaseFragment {
    public View root;
    public MtaxiButton btnBack, btnComplete;
    public TextView textName, textContact, textTitle;
    public View viewContact;
    public ClickableRecyclerView recyclerInfo;
    public View viewDate;
    public TextView textDate, textDateNow;
    public EditText editOriginTitle;
    public EditText editOrigin;
    public TextView textOtherFee;
    public LinearLayout otherFeeLayout;
    public FlexboxLayout layoutDescNote;
    public MtaxiButton btnPassengerMinus, btnPassengerPlus;
    public MtaxiButton btnPackageMinus, btnPackagePlus;
    public TextView textPassengerNum, textPackageNum;
    /**
     * Maps each extra fee's id to its fee object, so a checkbox, whose view id is the fee id, can
     * find its fee. If two fees share an id, the later one overwrites the earlier one.
     */
    public HashMap<Integer, BookingOtherFee> otherFeeHashMap = new HashMap<>();
    public BookingStateList.CallBackData callBackData;
    /**
     * Fees whose checkboxes are ticked, in the order they were ticked. This list is handed to the
     * info adapter on each change.
     */
    public ArrayList<BookingOtherFee> otherFees = new ArrayList<>();
    public MtaxiButton btnPayMethod;
    public LinearLayout layoutPay, layoutPaymethod, layoutDiscount, layoutDiscountPending;
    public TextView textDiscountTitle, textDiscountBalance, textDiscountPendingBalance;
    public LinearLayout viewSigning;
    public TextView textSigning, textCouponBalance;
    public LinearLayout btnSigning;
    public AlertDialog dialogDateTimePicker;

    public int year;
    public int month;   // 0 - 11 (Jan - Dec)
    public int day;
    public int hour;
    public int min;
    /**
     * Time of day picked in the time dialog but not yet confirmed. It moves into hour and min only
     * when the confirm button accepts a time at least five minutes ahead.
     */
    public int timeHour;
    public int timeMinute = 0;

    public PopupWindow dropOnAddress;
    public BookingTourReserveOnAddressAdapter bookingTouReserveOnAddressAdapter;
    public ClickableRecyclerView recyclerOnAddress;
    /**
     * Pickup address list. Only index 0 is read, by getAddress and by the geocoding result.
     */
    public ArrayList<Address> point = new ArrayList<>();
    public SharedPreferences bankSetting, businessSetting;
    public BookingSetting bookingSetting;
    public BookingContact contact;
    public String tourSn;
    public TaxiApp app;
    public BookingTouReserveInfoAdapter bookingInfoAdapter;
    /**
     * Empty when a scheduled time is shown. It is set to a fixed non-empty marker when the instant
     * option is chosen or when the picked time is too close to now.
     */
    public String inTime = "";
    public PayMethod selectedPaymethod;
    public PrePayBalanceP2 prePayBalanceP2 = new PrePayBalanceP2();
    public PrePayBalanceP2 discountBalanceP2 = new PrePayBalanceP2();
    public MPointBalance mPointBalance = new MPointBalance();
    /**
     * Set when the user chooses to continue with a card that expires soon, so the warning is not
     * shown again. setPaymethod resets it.
     */
    public boolean checkCardSoonExpired;
    public BookingTour.TourOrderInformation tourOrderInformation;
    public ArrayList<PaySigningBean> signingList;
    /**
     * Result of the last limit check, read and reset by checkBookingValid. The SigningCheckLmtTask
     * callback writes it asynchronously.
     */
    public boolean checkBookingValid;
    /**
     * Tab index passed to the pay-select screen, chosen in setPaymethod from the pay UI type.
     */
    public int selectedPayTabPosition;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The calls must run in this order: findView binds the widgets, setListener attaches
        // handlers to them, and init reads the arguments and fills the bound views.
        root = inflater.inflate(R.layout.fragment_booking_tour_reserve, container, false);
        findView();
        setListener();
        init();
        return root;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 1: //select paymethod
                if (resultCode == Activity.RESULT_OK) {
                    // The extra is an index into the booking's pay method list. If it is missing,
                    // it defaults to 0, the first method.
                    selectedPaymethod = bookingSetting.getPayMethod().get(data.getIntExtra("paymethod", 0));
                    if (selectedPaymethod.getPayUi() == 1 && data.hasExtra("selectedCreditCard")) {
                        PayCardBean pb = (PayCardBean) data.getSerializableExtra("selectedCreditCard");
                        DispatchActivity.dispatchInfo.setCreditCard(pb);
                    }
                    // Pay UI 7 uses a discount ticket. The chosen ticket id is stored on the app
                    // object, where setPaymethod later decides between loading that ticket and
                    // loading the general discount balance.
                    if (selectedPaymethod.getPayUi() == 7) {
                        if (data.hasExtra("selectedTicketId")) {
                            String selectedTicketId = data.getStringExtra("selectedTicketId");
                            app.setSelectedTicketId(selectedTicketId);
                        }
                    }
                    if (data.hasExtra("signing") && data.hasExtra("nego")) {
                        PaySigningBean signing = (PaySigningBean) data.getSerializableExtra("signing");
                        PpeNegoMsgBean nego = (PpeNegoMsgBean) data.getSerializableExtra("nego");
                        DispatchActivity.dispatchInfo.setSigning(signing);
                        // Stores the signing company id in preferences, so setSigning can pick the
                        // same company again when it rebuilds the signing from a fresh list.
                        bankSetting.edit().putString("signing_company_id", signing.getCompanyId()).apply();
                        DispatchActivity.dispatchInfo.setNego(nego);
                        // For signings that require an address, the returned point replaces the
                        // origin text. It is geocoded first when both its country and its postal
                        // code are empty, which marks a point with no reverse-geocoded details.
                        if (signing.isAddrMust() && data.hasExtra("point") && data.getSerializableExtra("point") != null) {
                            ArrayList<Address> address = (ArrayList<Address>) data.getSerializableExtra("point");
                            if (address != null && address.get(0) != null && "".equals(address.get(0).getCountry()) && "".equals(address.get(0).getPostalCode())) {
                                doAddressToGPS(address.get(0));
                            }
                            if (address != null && address.size() > 0) {
                                editOrigin.setText(address.get(0).getDisplay());
                            }
                        }
                    }
                    // Pay UI 8 is the reimbursement flow. A returned reimbursement card is stored,
                    // and a returned signing is kept only if its mode is "4". If no reimbursement
                    // signing is known after this, a mode "4" signing list is requested, and its
                    // handler calls setSigning.
                    if (selectedPaymethod.getPayUi() == 8) {
                        if (data.hasExtra("selectReimbursedCard")) {
                            PayCardBean pb = (PayCardBean) data.getSerializableExtra("selectReimbursedCard");
                            DispatchActivity.dispatchInfo.setReimburseCardBean(pb);
                        }
                        PaySigningBean paySigningBean = (PaySigningBean) data.getSerializableExtra("signing");
                        if (paySigningBean != null && paySigningBean.getMode().equals("4")) {
                            DispatchActivity.dispatchInfo.setReimburseSigning(paySigningBean);
                            setSigning();
                        }
                        if (DispatchActivity.dispatchInfo.getReimburseSigning() == null) {
                            getSigningListV3("4");
                        }
                    }
                    // Refreshes all payment views for the new selection. This runs after the card,
                    // ticket or signing above has been stored, so the views show them.
                    setPaymethod();
                }
                break;
            case 3:
                if (resultCode == Activity.RESULT_OK && data.hasExtra("signing") && data.hasExtra("nego")) {
                    PaySigningBean signing = (PaySigningBean) data.getSerializableExtra("signing");
                    PpeNegoMsgBean nego = (PpeNegoMsgBean) data.getSerializableExtra("nego");
                    PayCardBean payCard = (PayCardBean) data.getSerializableExtra("card_bean");
                    DispatchActivity.dispatchInfo.setSigning(signing);
                    bankSetting.edit().putString("signing_company_id", signing.getCompanyId()).apply();
                    DispatchActivity.dispatchInfo.setNego(nego);
                    // Mode "3" signings carry a card of their own, which becomes the dispatch
                    // credit card.
                    if (signing.getMode().equals("3") && payCard != null) {
                        DispatchActivity.dispatchInfo.setCreditCard(payCard);
                    }
                    setSigning();
                }
                break;
            case 7:
                if (data != null) {
                    // Replaces the whole point list with the one the place picker returned. The
                    // origin field shows the first entry's display text.
                    point = (ArrayList<Address>) data.getSerializableExtra("point");
                    if (point != null && point.get(0) != null && "".equals(point.get(0).getCountry()) && "".equals(point.get(0).getPostalCode())) {
                        doAddressToGPS(point.get(0));
                    }
                    if (point != null && point.size() > 0) {
                        editOrigin.setText(point.get(0).getDisplay());
                    }
                }
                break;
            case 8:
                if (resultCode == Activity.RESULT_OK) {
                    if (data != null) {
                        // A returned contact replaces the current one. updateContact then shows
                        // its name and phone instead of the "same as passenger" text.
                        contact = (BookingContact) data.getSerializableExtra("contact");
                        updateContact();
                    }
                }
                break;
            case 9: // 增加會員點數
                getMPointBalance();
                break;
            case 12: // 增加折價券點數
                getDiscountBalance();
                break;
            case 14:
                // Only the reimbursement method reacts. With no reimbursement signing it reloads
                // the mode "4" list. Otherwise an OK result stores the edited signing and, when a
                // reimbursement card exists, also makes that card the dispatch credit card.
                if (selectedPaymethod.getPayUi() == 8) {
                    if (DispatchActivity.dispatchInfo.getReimburseSigning() == null) {
                        getSigningListV3("4");
                    } else {
                        if (resultCode == Activity.RESULT_OK) {
                            PaySigningBean signingBean = (PaySigningBean) data.getSerializableExtra("signing");
                            if (signingBean != null) {
                                DispatchActivity.dispatchInfo.setReimburseSigning(signingBean);
                                setSigning();
                            }
                            if (DispatchActivity.dispatchInfo.getReimburseCardBean() != null) {
                                DispatchActivity.dispatchInfo.setCreditCard(DispatchActivity.dispatchInfo.getReimburseCardBean());
                            }
                        }
                    }
                }
                break;
            case 19://新增企業信用額度點數
                getPrePayBalance();
                break;
        }
    }

    private void findView() {
        // Looks up every widget used later. It must run before setListener and init, which use
        // these fields without null checks.
        btnBack = (MtaxiButton) root.findViewById(R.id.btn_back);
        btnComplete = (MtaxiButton) root.findViewById(R.id.btn_complete);
        textName = (TextView) root.findViewById(R.id.text_name);
        viewContact = root.findViewById(R.id.view_contact);
        textContact = (TextView) root.findViewById(R.id.text_contact);
        textTitle = (TextView) root.findViewById(R.id.text_title);
        recyclerInfo = (ClickableRecyclerView) root.findViewById(R.id.recycler_reserve_info);
        viewDate = root.findViewById(R.id.view_date);
        textDate = (TextView) root.findViewById(R.id.text_date);
        textDateNow = (TextView) root.findViewById(R.id.text_date_now);
        editOriginTitle = (EditText) root.findViewById(R.id.edit_origin_title);
        editOrigin = (EditText) root.findViewById(R.id.edit_origin);
        textOtherFee = (TextView) root.findViewById(R.id.text_other_fee);
        otherFeeLayout = (LinearLayout) root.findViewById(R.id.layout_other_fee);
        layoutDescNote = (FlexboxLayout) root.findViewById(R.id.layout_desc_note);
        btnPassengerMinus = (MtaxiButton) root.findViewById(R.id.btn_passenger_minus);
        btnPassengerPlus = (MtaxiButton) root.findViewById(R.id.btn_passenger_plus);
        btnPackageMinus = (MtaxiButton) root.findViewById(R.id.btn_baggage_minus);
        btnPackagePlus = (MtaxiButton) root.findViewById(R.id.btn_baggage_plus);
        textPassengerNum = (TextView) root.findViewById(R.id.text_passenger_number);
        textPackageNum = (TextView) root.findViewById(R.id.text_baggage_number);
        btnPayMethod = (MtaxiButton) root.findViewById(R.id.btn_paymethod);
        layoutDiscount = (LinearLayout) root.findViewById(R.id.layout_discount);
        layoutDiscountPending = (LinearLayout) root.findViewById(R.id.layout_discount_pending);
        textDiscountTitle = (TextView)  root.findViewById(R.id.text_discount_title);
        textDiscountBalance = (TextView) root.findViewById(R.id.text_discount_balance);
        layoutDiscountPending = (LinearLayout) root.findViewById(R.id.layout_discount_pending);
        textDiscountPendingBalance = (TextView) root.findViewById(R.id.text_discount_pending_balance);
        viewSigning = (LinearLayout) root.findViewById(R.id.view_signing);
        textSigning = (TextView) root.findViewById(R.id.text_signing);
        btnSigning = (LinearLayout) root.findViewById(R.id.btn_signing);
        textCouponBalance = (TextView) root.findViewById(R.id.text_coupon_balance);
        layoutPaymethod = (LinearLayout) root.findViewById(R.id.layout_paymethod);
        layoutPay = (LinearLayout) root.findViewById(R.id.layout_pay);
    }

    private void setListener() {
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        btnComplete.setOnClickListener(new View.OnClickListener()  {
            @Override
            public void onClick(View v) {
                // The host is told through the callback before the fragment closes. The flag
                // passed is always false here.
                if (callBackData != null)
                    callBackData.callBackData(false);

                finish();
            }
        });

        viewContact.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the contact screen with the current contact, which may be null. The result
                // returns under request code 8.
                Intent intent = new Intent(activity, BookingContactActivity.class);
                Bundle bundle = new Bundle();
                bundle.putSerializable("contact", contact);
                intent.putExtras(bundle);
                startActivityForResult(intent, 8);
            }
        });

        viewDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDateTimePicker();
            }
        });

        textDate.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Switches the date box background between filled and empty styles. The "now"
                // label is hidden while inTime holds the instant marker.
                if (s.length() > 0) {
                    viewDate.setBackgroundResource(R.drawable.edit_text_dialog);
                } else {
                    viewDate.setBackgroundResource(R.drawable.edit_text_dialog_stroke);
                }
                textDateNow.setVisibility(inTime.length() > 0 ? View.GONE : View.VISIBLE);
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        editOriginTitle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The pickup-point dropdown is built once, on the first tap, and then reused. Its
                // width matches the tapped title field.
                if (dropOnAddress == null) {
                    dropOnAddress = new PopupWindow(activity);
                    dropOnAddress.setWidth(view.getWidth());
                    dropOnAddress.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
                    View layout = getLayoutInflater().inflate(R.layout.view_drop_signing_amount_limit, null, false);
                    recyclerOnAddress = (ClickableRecyclerView) layout.findViewById(R.id.list_amount_limit);

                    dropOnAddressAdapter();

                    recyclerOnAddress.setOnItemClickListener(new ClickableRecyclerView.OnItemClickListener() {
                        @Override
                        public void onClick(View view, int position, int viewType) {
                            // Picking a pickup point puts its name in the title field and its
                            // serial number in the origin field's tag, where getOnAddressSn reads
                            // it. The origin field is then revealed with a grow animation.
                            BookingTour.OnAddress onAddress = bookingTouReserveOnAddressAdapter.getItem(position);
                            editOriginTitle.setText(onAddress.getName());
                            editOrigin.setTag(onAddress.getAddressSn());
                            dropOnAddress.dismiss();
                            Animation animation = AnimationUtils.loadAnimation(activity, R.anim.grow_from_top);
                            animation.reset();
                            editOrigin.clearAnimation();
                            editOrigin.startAnimation(animation);
                            editOrigin.setVisibility(View.VISIBLE);
                        }
                    });

                    dropOnAddress.setContentView(layout);
                    dropOnAddress.setBackgroundDrawable(null);
                    dropOnAddress.setOutsideTouchable(true);
                }

                // Each tap toggles the dropdown: it closes an open dropdown and otherwise shows it
                // below the title field.
                if (dropOnAddress.isShowing()) {
                    dropOnAddress.dismiss();
                } else {
                    dropOnAddress.showAsDropDown(view);
                    dropOnAddress.setFocusable(true);
                }
            }
        });

        editOrigin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setAddress();
            }
        });

        btnPassengerMinus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Lowers the passenger count by one while it is above zero. Example: at 2, one tap
                // gives 1 and disables this button. At 3 it gives 2 and the button stays enabled.
                // The plus button is re-enabled on every tap.
                btnPassengerPlus.setAlpha(1f);
                btnPassengerPlus.setEnabled(true);
                if (Integer.valueOf(textPassengerNum.getText().toString()) > 0) {
                    textPassengerNum.setText("" + (Integer.valueOf(textPassengerNum.getText().toString()) - 1));
                    if (Integer.valueOf(textPassengerNum.getText().toString()) == 1) {
                        btnPassengerMinus.setAlpha(0.6f);
                        btnPassengerMinus.setEnabled(false);
                    } else {
                        btnPassengerMinus.setAlpha(1f);
                        btnPassengerMinus.setEnabled(true);
                    }
                }
            }
        });

        btnPassengerPlus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                btnPassengerMinus.setAlpha(1f);
                btnPassengerMinus.setEnabled(true);
                // Raises the passenger count while it is below 8. Example: at 6, one tap gives 7,
                // and the plus button is disabled and dimmed to 0.6 alpha. At 5 it gives 6 and the
                // button stays enabled.
                if (Integer.valueOf(textPassengerNum.getText().toString()) < 8) {
                    textPassengerNum.setText("" + (Integer.valueOf(textPassengerNum.getText().toString()) + 1));
                    if (Integer.valueOf(textPassengerNum.getText().toString()) == 7) {
                        btnPassengerPlus.setAlpha(0.6f);
                        btnPassengerPlus.setEnabled(false);
                    } else {
                        btnPassengerPlus.setAlpha(1f);
                        btnPassengerPlus.setEnabled(true);
                    }
                }
            }
        });

        btnPackageMinus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Same rules as the passenger minus button, applied to the baggage count.
                btnPackagePlus.setAlpha(1f);
                btnPackagePlus.setEnabled(true);
                if (Integer.valueOf(textPackageNum.getText().toString()) > 0) {
                    textPackageNum.setText("" + (Integer.valueOf(textPackageNum.getText().toString()) - 1));
                    if (Integer.valueOf(textPackageNum.getText().toString()) == 1) {
                        btnPackageMinus.setAlpha(0.6f);
                        btnPackageMinus.setEnabled(false);
                    } else {
                        btnPackageMinus.setAlpha(1f);
                        btnPackageMinus.setEnabled(true);
                    }
                }
            }
        });

        btnPackagePlus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Same rules as the passenger plus button, applied to the baggage count. Reaching
                // 7 disables further increases.
                btnPackageMinus.setAlpha(1f);
                btnPackageMinus.setEnabled(true);
                if (Integer.valueOf(textPackageNum.getText().toString()) < 8) {
                    textPackageNum.setText("" + (Integer.valueOf(textPackageNum.getText().toString()) + 1));
                    if (Integer.valueOf(textPackageNum.getText().toString()) == 7) {
                        btnPackagePlus.setAlpha(0.6f);
                        btnPackagePlus.setEnabled(false);
                    } else {
                        btnPackagePlus.setAlpha(1f);
                        btnPackagePlus.setEnabled(true);
                    }
                }
            }
        });

        layoutPaymethod.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((BookingMainActivity) activity).setCurrent(BookingTourReserve.this);
                activity.toPaySelect(activity, point, bookingSetting.getPayMethod(), selectedPaymethod, selectedPayTabPosition, false, true, true,
                            true, true, false, false);
            }
        });

        textCouponBalance.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only the reimbursement method uses this label as a button. With a mode "4"
                // signing that has a signing number, it opens the signing editor. Without one, it
                // opens the reimbursement application page if a URL has been loaded.
                if (selectedPaymethod.getPayUi() == 8) {
                    if (DispatchActivity.dispatchInfo.getReimburseSigning() != null && DispatchActivity.dispatchInfo.getReimburseSigning().getMode().equals("4") && DispatchActivity.dispatchInfo.getReimburseSigning().getSigningNo().length() > 0) {
                        EditSigningFragment editSigningFragment = new EditSigningFragment();
                        Bundle bundle = new Bundle();
                        bundle.putSerializable("signing", DispatchActivity.dispatchInfo.getReimburseSigning());
                        bundle.putSerializable("nego", DispatchActivity.dispatchInfo.getNego());
                        bundle.putInt("carpool_mode", 0);
                        bundle.putBoolean("isBooking", true);
                        bundle.putBoolean("isShowTitleBar", true);
                        editSigningFragment.setArguments(bundle);
                        startFragment(editSigningFragment, "editSigningFragment");
                        // The editor's result goes through onActivityResult as request code 14
                        // with RESULT_OK, so it reuses the reimbursement handling there.
                        editSigningFragment.setCallback(new EditSigningFragment.Callback() {
                            @Override
                            public void callback(Bundle data) {
                                Intent intent = new Intent();
                                intent.putExtras(data);
                                onActivityResult(14, Activity.RESULT_OK, intent);
                            }
                        });
                    } else {
                        // The reimbursement URL is filled in by getPaymentRedirectionHandler. If
                        // it has not arrived yet or is empty, the tap does nothing.
                        if (app.getMemberProfile().getReimburseUrl() != null && app.getMemberProfile().getReimburseUrl().length() > 0) {
                            MWebView.open(activity, app.getString(R.string.reimburse_signing_bill_apply), app.getMemberProfile().getReimburseUrl());
                        }
                    }
                }
            }
        });

        btnSigning.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                activity.toPaySelect(activity, point, bookingSetting.getPayMethod(), selectedPaymethod, selectedPayTabPosition, true, true, true,
                        true, true, false, false);
            }
        });

        layoutDiscount.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                activity.toPaySelect(activity, point, bookingSetting.getPayMethod(), selectedPaymethod, selectedPayTabPosition, false, true, true,
                        true, true, false, false);
            }
        });
    }

    private void init() {
        // Preference mode 0 is the private mode. BankSetting holds the selected card, signing and
        // reimbursement ids used throughout the payment code.
        bankSetting = activity.getSharedPreferences("BankSetting", 0);
        businessSetting = activity.getSharedPreferences("BusSetting", 0);
        app = (TaxiApp) requireContext().getApplicationContext();
        Bundle bundle = getArguments();
        // The arguments must carry tourOrderInformation, bookingSetting and tourSn. The two
        // objects are used without null checks from here on.
        tourOrderInformation = (BookingTour.TourOrderInformation) bundle.getSerializable("tourOrderInformation");
        bookingSetting = (BookingSetting) bundle.getSerializable("bookingSetting");
        tourSn = bundle.getString("tourSn");

        // The first pay method is the default. With no methods, selectedPaymethod stays null and
        // setDetail hides the pay section.
        if (bookingSetting.getPayMethod() != null && bookingSetting.getPayMethod().size() > 0)
            selectedPaymethod = bookingSetting.getPayMethod().get(0);

        setDetail();
    }

    private void setDetail() {
        textTitle.setText(tourOrderInformation.getName());
        // setOtherFees runs before initAdapter, but its checkbox listeners use the adapter only
        // when tapped, by which time initAdapter has created it.
        setOtherFees();
        initAdapter();
        updateName();
        updateContact();
        addDescNote();

        // setPaymethod runs only when at least one pay method exists, because it reads the first
        // method as a fallback and uses selectedPaymethod.
        if (bookingSetting.getPayMethod() != null && bookingSetting.getPayMethod().size() > 0) {
            setPaymethod();
        } else {
            layoutPay.setVisibility(View.GONE);
        }

        inTime = "";
        textDate.setText("");
        // Captures the current date and time as the picker's defaults. The displayed suggestion is
        // five minutes later. Example: at 14:20 the box shows the booking title followed by the
        // date and 14:25 in light red.
        Calendar mycal = Calendar.getInstance();
        year = mycal.get(Calendar.YEAR);
        month = mycal.get(Calendar.MONTH);
        day = mycal.get(Calendar.DAY_OF_MONTH);
        hour = mycal.get(Calendar.HOUR_OF_DAY);
        min = mycal.get(Calendar.MINUTE);
        mycal.add(Calendar.MINUTE, 5);
        SpannableStringBuilder builder = new SpannableStringBuilder(app.getString(R.string.booking_title)).append(" ");
        int start = builder.length();
        builder.append(new SimpleDateFormat("yyyy/MM/dd HH:mm").format(mycal.getTime()));
        int end = builder.length();
        // The span covers only the appended date and time, so the title part keeps the default
        // colour.
        builder.setSpan(new ForegroundColorSpan(ContextCompat.getColor(requireContext(), R.color.Light_Red)), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE); // 设置指定位置文字的颜色
        textDate.setText(builder);

        // Both minus buttons start disabled, which matches the rule that the minus button disables
        // itself when a count reaches 1.
        btnPassengerMinus.setAlpha(0.6f);
        btnPassengerMinus.setEnabled(false);
        btnPackageMinus.setAlpha(0.6f);
        btnPackageMinus.setEnabled(false);
    }

    private void updateName() {
        // The name is added only when it is non-empty, but the space and phone are always
        // appended. An empty name therefore gives a leading space before the phone.
        String name = app.getMemberProfile().getName(),
                mobile = app.getMemberProfile().getPhone();
        StringBuilder builder = new StringBuilder();
        if (name.length() > 0)
            builder.append(name);
        builder.append(" ").append(mobile);

        textName.setText(builder.toString());
    }

    private void updateContact() {
        if (contact == null) {
            textContact.setText(app.getString(R.string.booking_title_contact_same));
        } else {
            textContact.setText(String.format("%s %s", contact.getName(), contact.getPhone()));
        }
    }

    private void initAdapter() {
        if (tourOrderInformation.getBookingCarTypes() != null) {
            // The adapter is created only when car types exist. The boolean tells it whether any
            // pay method is configured.
            bookingInfoAdapter = new BookingTouReserveInfoAdapter(app, activity, this, tourSn, tourOrderInformation.getBookingCarTypes(),
                    bookingSetting.getPayMethod() == null ? false : (bookingSetting.getPayMethod().size() > 0 ? true : false), bookingSetting.isPartner());
            recyclerInfo.setAdapter(bookingInfoAdapter);
        }
    }

    public final void dropOnAddressAdapter() {
        // Fills the dropdown list. With no pickup list, the dropdown keeps no adapter and shows
        // nothing.
        if (tourOrderInformation.getOnAddressList() != null) {
            bookingTouReserveOnAddressAdapter = new BookingTourReserveOnAddressAdapter(activity, tourOrderInformation.getOnAddressList());
            recyclerOnAddress.setAdapter(bookingTouReserveOnAddressAdapter);
        }
    }

    private void setOtherFees() {
        if (tourOrderInformation.getOtherFeeList() != null) {
            // First pass: indexes every fee by id, so that each checkbox listener can find its fee
            // from its own view id.
            for (int i = 0; i < tourOrderInformation.getOtherFeeList().size(); i ++) {
                otherFeeHashMap.put(tourOrderInformation.getOtherFeeList().get(i).getId(), tourOrderInformation.getOtherFeeList().get(i));
            }
            for (int i = 0; i < tourOrderInformation.getOtherFeeList().size(); i ++) {
                TableRow tableRow = new TableRow(activity);
                TableRow.LayoutParams tableRowP = new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT);
                tableRowP.bottomMargin = 15;
                tableRow.setLayoutParams(tableRowP);

                CheckBox checkBox = new CheckBox(activity);
                // The fee id becomes the checkbox's view id. This is the link the listener uses to
                // find the fee in otherFeeHashMap.
                checkBox.setId(tourOrderInformation.getOtherFeeList().get(i).getId());
                checkBox.setText(tourOrderInformation.getOtherFeeList().get(i).getName());
                checkBox.setTextSize(14);
                checkBox.setTypeface(null, Typeface.BOLD);
                checkBox.setButtonDrawable(R.drawable.booking_checkbox);
                checkBox.setPadding(20, 5, 0, 15);

                TextView textPrice = new TextView(activity);
                // Fills the price into the localized template by replacing its "@price"
                // placeholder. The colour is green when the app type resource equals "173",
                // otherwise light red.
                textPrice.setText(app.getString(R.string.mpay_confirm_pay_info_price_msg).replace("@price", String.valueOf(tourOrderInformation.getOtherFeeList().get(i).getPrice())));
                textPrice.setTextColor("173".equals(app.getString(R.string.appTypeNew)) ? activity.getResources().getColor(R.color.green) : activity.getResources().getColor(R.color.Light_Red));
                textPrice.setPadding(15, 0, 0, 0);
                textPrice.setTypeface(textPrice.getTypeface(), Typeface.BOLD);

                tableRow.addView(checkBox);
                tableRow.addView(textPrice);
                otherFeeLayout.addView(tableRow);

                checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                        // A ticked box appends its fee and an unticked box removes the same
                        // object. The adapter gets the updated list and is redrawn, so totals
                        // follow the selection.
                        if (b) {
                            otherFees.add(otherFeeHashMap.get(checkBox.getId()));
                        } else {
                            otherFees.remove(otherFeeHashMap.get(checkBox.getId()));
                        }
                        bookingInfoAdapter.setOtherFeeList(otherFees);
                        bookingInfoAdapter.notifyDataSetChanged();
                    }
                });
            }
        } else {
            // With no fee list, the fee title and area are hidden.
            textOtherFee.setVisibility(View.GONE);
            otherFeeLayout.setVisibility(View.GONE);
        }
    }

    private void addDescNote() {
        // Adds one single-line label per note. Colours are strings parsed by Color.parseColor,
        // which throws on a string it cannot read. The background alpha is a fraction scaled to 0
        // to 255: for example, 0.5 becomes 127 after the int cast.
        for (BookingTour.DescNote note : tourOrderInformation.getDescNoteList()) {
            TextView descNote = new TextView(activity);
            descNote.setText(note.getContent());
            descNote.setTextColor(Color.parseColor(note.getContentTextColor()));
            descNote.setTextSize(note.getContentSize());
            descNote.setAlpha((float) note.getContentTextAlpha());
            descNote.setBackgroundColor(Color.parseColor(note.getContentBackGroundColor()));
            descNote.setPadding(10, 0, 10, 0);
            descNote.setMaxLines(1);

            // Alpha is applied to the drawable that setBackgroundColor created, so it fades only
            // the background and not the text.
            Drawable bgDrawable = descNote.getBackground();
            bgDrawable.setAlpha((int) (note.getContentBackGroundAlpha() * 255));
            descNote.setBackground(bgDrawable);

            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            layoutParams.setMargins(0, 0, 30, 30);

            descNote.setLayoutParams(layoutParams);
            layoutDescNote.addView(descNote);
        }
    }

    private void setAddress() {
        // Closes the keyboard, then opens the place picker with the current points. Only the
        // origin can be edited: the destination is locked and the target index is 0. The result
        // returns under request code 7.
        hideKeyboard();

        Intent intent = new Intent(activity, PlaceActivity.class);
        Bundle bundle = new Bundle();
        bundle.putSerializable("point", point);
        bundle.putInt("midWaysCount", 0);
        bundle.putBoolean("isOriginLock", false);
        bundle.putBoolean("isDestLock", true);
        bundle.putInt("target", 0);
        intent.putExtras(bundle);
        startActivityForResult(intent, 7);
    }

    public final void doAddressToGPS(Address address) {
        // Shows a loading dialog, then geocodes the address text off the UI thread on a new
        // single-thread executor. The map API type from the app settings is passed to Geocoding.
        JDialog.showLoading(activity, app.getString(R.string.waiting));
        Geocoding geo = new Geocoding(app, new OnTaskCompleted<Address>() {
            @Override
            public void onTaskCompleted(Address error) {
                JDialog.cancelLoading();
                // A non-null result is the geocoded address despite the parameter name. Its
                // country, district, street and postal code are copied onto the given address,
                // which then replaces index 0 of point. A null result leaves everything unchanged,
                // and the loading dialog is closed in both cases.
                if (error != null) {
                    address.setCountry(error.getCountry());
                    address.setDistrict(error.getDistrict());
                    address.setStreet(error.getStreet());
                    address.setPostalCode(error.getPostalCode());
                    point.set(0, address);
                }
            }
        }, app.getMapApiSetting().getType());
        geo.executeOnExecutor(Executors.newSingleThreadExecutor(), address.getAddress());
    }

    private void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        // If nothing has focus, a new unattached View supplies a window token so the hide call can
        // still be made.
        View view = activity.getCurrentFocus();
        if (view == null) {
            view = new View(activity);
        }
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    public String getDate() {
        // Returns the displayed text, which is either the booking title with a date and time or
        // the instant-time text. checkBookingValid treats an empty string as no date chosen.
        return textDate.getText().toString();
    }

    public Address getAddress() {
        // Null when no pickup point has been chosen. checkBookingValid uses this to require an
        // origin.
        if (point != null && point.size() > 0) {
            return point.get(0);
        }
        return null;
    }

    public int getPassengerNum() {
        // Reads the counter's text. The counter buttons keep it numeric.
        return Integer.valueOf(textPassengerNum.getText().toString());
    }

    public int getPackageNum() {
        return Integer.valueOf(textPackageNum.getText().toString());
    }

    public ArrayList<BookingOtherFee> getOtherFee() {
        return otherFees;
    }

    public int getOnAddressSn() {
        // The tag is set only when a pickup point is chosen from the dropdown. A point must have
        // been chosen before this is called, because the cast unboxes the tag.
        return (int) editOrigin.getTag();
    }

    public String getInTime() {
        return inTime;
    }

    public BookingContact getContact() {
        return contact;
    }

    public void setCallBackData(BookingStateList.CallBackData callBackData) {
        this.callBackData = callBackData;
    }

    private void showDateTimePicker() {
        // The dialog and its listeners are built once and reused. The date picker keeps its last
        // position between openings, and timeHour and timeMinute are seeded from hour and min only
        // on this first build.
        if (dialogDateTimePicker == null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(requireContext());
            View view = requireActivity().getLayoutInflater().inflate(R.layout.dialog_booking_date_time, null, false);
            builder.setView(view);
            dialogDateTimePicker = builder.create();
            MtaxiButton btnTime = (MtaxiButton) view.findViewById(R.id.btn_delivery_instant),
                    btnCancel = (MtaxiButton) view.findViewById(R.id.btn_cancel),
                    btnConfirm = (MtaxiButton) view.findViewById(R.id.btn_confirm);
            DatePicker datePicker = (DatePicker) view.findViewById(R.id.date_picker);
            MtaxiButton btnSelectTime = (MtaxiButton) view.findViewById(R.id.btn_time);
            timeHour = hour;
            timeMinute = min;
            Calendar cur = Calendar.getInstance();
            // Past dates cannot be picked. The time picker below is limited to the current time
            // only when today is selected.
            datePicker.setMinDate(cur.getTimeInMillis());
            datePicker.updateDate(year, month, day);
            btnSelectTime.setText(String.format("%02d:%02d", hour, min));
            btnSelectTime.setOnClickListener(v -> {
                // The last argument turns off 24-hour mode. The chosen time is shown on the button
                // and kept as pending until confirm.
                TimePickerDialog tpd = TimePickerDialog.newInstance((view1, hourOfDay, minute, second) -> {
                    btnSelectTime.setText(String.format("%02d:%02d", hourOfDay, minute));
                    timeHour = hourOfDay;
                    timeMinute = minute;
                }, timeHour, timeMinute, false);

                if (datePicker.getYear() == cur.get(Calendar.YEAR) && datePicker.getMonth() == cur.get(Calendar.MONTH) && datePicker.getDayOfMonth() == cur.get(Calendar.DAY_OF_MONTH))
                    tpd.setMinTime(cur.get(Calendar.HOUR_OF_DAY), cur.get(Calendar.MINUTE), 0);

                tpd.setAccentColor(activity.getResources().getColor(R.color.Light_Red));
                tpd.show(requireFragmentManager(), "time_picker");
            });

            btnTime.setOnClickListener(v -> {
                // The instant option sets the marker and shows the instant-time text in light red.
                // It keeps the last scheduled date and time fields unchanged.
                inTime = "即時";
                SpannableStringBuilder spannable = new SpannableStringBuilder(app.getString(R.string.booking_delivery_select_time));
                spannable.setSpan(new ForegroundColorSpan(ContextCompat.getColor(requireContext(), R.color.Light_Red)), 0, spannable.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE); // 设置指定位置文字的颜色
                textDate.setText(spannable);
                dialogDateTimePicker.dismiss();
            });
            btnCancel.setOnClickListener(v -> dialogDateTimePicker.dismiss());
            btnConfirm.setOnClickListener(v -> {
                Calendar now = Calendar.getInstance();
                Calendar selected = Calendar.getInstance();
                selected.set(datePicker.getYear(), datePicker.getMonth(), datePicker.getDayOfMonth(), timeHour, timeMinute);
                // A pick less than five minutes ahead, 300,000 ms, is treated as instant. Example:
                // now 14:20 and picked 14:23 gives 180,000 ms, so the box shows the instant text.
                // Picking 14:30 gives 600,000 ms, which commits the date and time.
                if (selected.getTimeInMillis() - now.getTimeInMillis() < 1000 * 60 * 5) { // Plan >= 5 minute
                    inTime = "即時";
                    SpannableStringBuilder spannable = new SpannableStringBuilder(app.getString(R.string.booking_delivery_select_time));
                    spannable.setSpan(new ForegroundColorSpan(ContextCompat.getColor(requireContext(), R.color.Light_Red)), 0, spannable.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE); // 设置指定位置文字的颜色
                    textDate.setText(spannable);
                } else {
                    // Commits the picked values, so the next build or read starts from them.
                    year = datePicker.getYear();
                    month = datePicker.getMonth();
                    day = datePicker.getDayOfMonth();
                    hour = timeHour;
                    min = timeMinute;
                    SpannableStringBuilder spannable = new SpannableStringBuilder(app.getString(R.string.booking_title)).append(" ");
                    int start = spannable.length();
                    // DatePicker months start at 0, so one is added for display. For example,
                    // month index 2 is shown as 03.
                    spannable.append(String.format("%d/%02d/%02d", datePicker.getYear(), datePicker.getMonth() + 1, datePicker.getDayOfMonth())).append(" ").
                            append(String.format("%02d:%02d", timeHour, timeMinute));
                    spannable.setSpan(new ForegroundColorSpan(ContextCompat.getColor(requireContext(), R.color.Light_Red)), start, spannable.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    inTime = "";
                    textDate.setText(spannable);
                }

                dialogDateTimePicker.dismiss();
            });
        }

        dialogDateTimePicker.show();
    }

    private void setPaymethod() {
        // Resets the soon-expired acknowledgement and hides the discount, signing and balance
        // views. Each pay UI case below then shows only what it needs.
        checkCardSoonExpired = false;
        PayMethod payMethod = setDefaultPayMethod();
        layoutDiscount.setVisibility(View.GONE);
        viewSigning.setVisibility(View.GONE);
        textCouponBalance.setVisibility(View.GONE);

        // Pay UI types handled: 0 and 2 use the personal tab; 3 uses the company tab; 4 is a
        // company signing; 5 uses member points; 7 is a discount ticket or balance; 8 is
        // reimbursement. Any other type sets no tab and shows no extra view.
        switch (payMethod.getPayUi()) {
            case 0:
            case 2:
                selectedPayTabPosition = PaySelectActivity.PAY_SELECT_PERSON;
                DispatchActivity.dispatchInfo.setSelectedPayTabPosition(PaySelectActivity.PAY_SELECT_PERSON);
                break;
            case 3:
                selectedPayTabPosition = PaySelectActivity.PAY_SELECT_COMPANY;
                break;
            case 4:
                selectedPayTabPosition = PaySelectActivity.PAY_SELECT_COMPANY;
                // A signing payment cannot use a coupon, so the coupon is cleared before the
                // signing view is built.
                DispatchActivity.dispatchInfo.setCoupon(null);
                setSigning();
                break;
            case 5:
                selectedPayTabPosition = PaySelectActivity.PAY_SELECT_PERSON;
                getMPointBalance();
                textCouponBalance.setVisibility(View.VISIBLE);
                // Shows the balance already held, which starts at the MPointBalance default. The
                // asynchronous fetch above replaces it when its handler runs.
                textCouponBalance.setText(app.getString(R.string.mpoint_balance_note).replace("@balance", String.valueOf(mPointBalance.getBalance())));
                break;
            case 7:
                selectedPayTabPosition = PaySelectActivity.PAY_SELECT_DISCOUNT;
                layoutDiscount.setVisibility(View.VISIBLE);
                // A stored ticket id means a specific ticket is in use. Its balance is fetched and
                // the pending-balance row becomes invisible, which keeps its space. Without a
                // ticket, the general discount balance and pending row are shown.
                if (app.getSelectedTicketId().length() > 0) {
                    textDiscountTitle.setText(app.getString(R.string.call_car_discount_ticket_title));
                    textDiscountTitle.setTextColor(getResources().getColor(R.color.teal));
                    layoutDiscountPending.setVisibility(View.INVISIBLE);
                    getDiscountTicketByID();
                } else {
                    textDiscountTitle.setText(app.getString(R.string.call_car_discount_title));
                    textDiscountTitle.setTextColor(getResources().getColor(R.color.light_blue));
                    layoutDiscountPending.setVisibility(View.VISIBLE);
                    getDiscountBalance();
                }
                break;
            case 8:
                selectedPayTabPosition = PaySelectActivity.PAY_SELECT_REIMBURSE;
                // A known reimbursement signing is shown at once. Otherwise a mode "4" list is
                // fetched, and its handler calls setSigning. The reimbursement card is chosen in
                // both cases.
                if (DispatchActivity.dispatchInfo.getReimburseSigning() != null) {
                    setSigning();
                } else {
                    getSigningListV3("4");
                }
                setDefaultReimburseCreditCard();
                break;
        }

        bookingInfoAdapter.setSelectedPaymethod(payMethod);
        // The button shows the reimbursement card for pay UI 8 and the dispatch credit card for
        // the other types.
        UiHelper.setPaymethodView(app, btnPayMethod, payMethod, payMethod.getPayUi() == 8 ? DispatchActivity.dispatchInfo.getReimburseCardBean() : DispatchActivity.dispatchInfo.getCreditCard(), true, null);
    }

    private PayMethod setDefaultPayMethod() {
        // Creates the shared dispatch info on first use, since setPaymethod and setSigning read it
        // without null checks.
        if (DispatchActivity.dispatchInfo == null)
            DispatchActivity.dispatchInfo = new DispatchInfo();

        // Keeps the current method if a method with the same pay UI type is still offered.
        // Otherwise it falls back to a new PayMethod built from the first configured entry,
        // without changing selectedPaymethod.
        if (selectedPaymethod != null) {
            for (int i = 0; i < bookingSetting.getPayMethod().size(); i ++) {
                if (bookingSetting.getPayMethod().get(i).getPayUi() == selectedPaymethod.getPayUi()) {
                    // For a card payment whose current card has type "ThirdPay", the first card
                    // from the local card database matching the credit lock list replaces it. The
                    // saved id is updated. With no such card, the card and the saved id are
                    // cleared.
                    if (selectedPaymethod.getPayUi() == 1 && DispatchActivity.dispatchInfo.getCreditCard() != null && DispatchActivity.dispatchInfo.getCreditCard().getCardType().equals("ThirdPay")) {
                        PayDB payDB = new PayDB(activity);
                        payDB.open();
                        ArrayList<PayCardBean> cardList = payDB.getCreditCardListByTypes(PayMethod.tmpCreditCard().getCreditLock(), 0);
                        payDB.close();
                        if (cardList.size() == 0) {
                            bankSetting.edit().putString("id", "").apply();
                            DispatchActivity.dispatchInfo.setCreditCard(null);
                        } else {
                            bankSetting.edit().putString("id", cardList.get(0).getId()).apply();
                            DispatchActivity.dispatchInfo.setCreditCard(cardList.get(0));
                        }
                    }
                    return selectedPaymethod;
                }
            }
        }

        return new PayMethod(bookingSetting.getPayMethod().get(0));
    }

    private void setSigning() {
        // Shows the signing row first. The reimbursement branch hides it again and uses the
        // balance label instead.
        viewSigning.setVisibility(View.VISIBLE);
        textSigning.setVisibility(View.VISIBLE);
        btnSigning.setClickable(true);
        if (selectedPaymethod.getPayUi() == 8) {
            PaySigningBean signing = DispatchActivity.dispatchInfo.getReimburseSigning();
            viewSigning.setVisibility(View.GONE);
            textSigning.setVisibility(View.GONE);
            textCouponBalance.setVisibility(View.VISIBLE);
            // A usable reimbursement signing has mode "4" and a non-empty signing number, and its
            // company name is shown. Otherwise the application URL is fetched for later taps and
            // the "none" text is shown.
            if (signing != null && signing.getMode().equals("4") && signing.getSigningNo().length() > 0) {
                textCouponBalance.setText(signing.getCompanyName());
            } else {
                getPaymentRedirection();
                textCouponBalance.setText(app.getString(R.string.reimburse_signing_bill_none));
            }
        } else {
            PaySigningBean signing = DispatchActivity.dispatchInfo.getSigning();

            // The one-shot key "call_car_signing_company_id" forces the list branch below even
            // when a signing is set, so the signing is re-chosen by that company id.
            if (!bankSetting.contains("call_car_signing_company_id") && signing != null && (!signing.getMode().equals("5") || !signing.getMode().equals("4"))) {
                // Mode "2" signings have a prepaid balance. It is loaded here so that
                // checkBookingValid can check it for zero.
                if (DispatchActivity.dispatchInfo.getSigning().getMode().equals("2")) {
                    getPrePayBalance();
                }
                PpeNegoMsgBean nego = DispatchActivity.dispatchInfo.getNego();
                if (signing.isRideTime()) {
                    // Builds the label from the entry name, a dash, the last three characters of
                    // the signing number, and then either the negotiated address and price or the
                    // meter text in parentheses. For example, signing number "A12345" contributes
                    // "345". The number must be at least three characters long for the substring.
                    StringBuilder builder = new StringBuilder(signing.isNewVersion() ? signing.getAppEntry() : app.getString(R.string.slide_call_car_esigning_bill_text_default));
                    builder.append("-").append(signing.getSigningNo().substring(signing.getSigningNo().length() - 3)).append("(").
                            append(nego != null ? String.format("%s$%s", nego.getOf_addr(), nego.getPrice()) : app.getString(R.string.call_car_esigning_bill_text_nego_meter)).append(")");
                    textSigning.setText(builder.toString());
                } else {
                    // A signing outside its allowed ride time shows its department and the
                    // ride-time message instead.
                    StringBuilder builder = new StringBuilder(signing.isNewVersion() ? signing.getAppEntry() : app.getString(R.string.slide_call_car_esigning_bill_text_default)).append("-").append(signing.getDepartment()).
                            append(": ").append(signing.getRideTimeMsg());
                    textSigning.setText(builder.toString());
                }
            } else {
                // Chooses a signing from the loaded list. The preferred company id comes from the
                // one-shot key, which is removed after it is read, or from the saved signing
                // company id.
                if (signingList != null) {
                    if (signingList.size() > 0) {
                        String selectedCompanyId;
                        if (bankSetting.contains("call_car_signing_company_id")) {
                            selectedCompanyId = bankSetting.getString("call_car_signing_company_id", "");
                            bankSetting.edit().remove("call_car_signing_company_id").apply();
                        } else {
                            selectedCompanyId = bankSetting.getString("signing_company_id", "");
                        }
                        // An eligible entry must have no quota or a quota entry at -1, must be
                        // inside its ride time, and must not ask for rider info. An exact company
                        // match wins and stops the loop. Otherwise the first eligible entry whose
                        // mode is not "4" or "5" is taken, but only while no signing is set.
                        for (PaySigningBean signingBean : signingList) {
                            if ((signingBean.getQuota() == null || (signingBean.getQuota() != null && signingBean.getQuota().get(-1) != null)) && signingBean.isRideTime() && !signingBean.isReturnRiderInfo() && !(signingBean.getMode().equals("5") && signingBean.getMode().equals("4"))) {
                                if (selectedCompanyId.equals(signingBean.getCompanyId())) {
                                    DispatchActivity.dispatchInfo.setSigning(signingBean);
                                    DispatchActivity.dispatchInfo.setNego(null);
                                    break;
                                } else if (DispatchActivity.dispatchInfo.getSigning() == null && !signingBean.getMode().equals("5") && !signingBean.getMode().equals("4")) {
                                    DispatchActivity.dispatchInfo.setSigning(signingBean);
                                    DispatchActivity.dispatchInfo.setNego(null);
                                }
                            }
                        }
                        if (DispatchActivity.dispatchInfo.getSigning() != null) {
                            // Calls itself again once a signing is set. The one-shot key has been
                            // removed by then, so the second call takes the display branch above
                            // and does not loop.
                            setSigning();
                        } else {
                            textSigning.setText(app.getString(R.string.slide_call_car_esigning_bill_text_default));
                        }
                    } else {
                        // An empty list means the member has no signing, so the signing button is
                        // disabled.
                        textSigning.setText(app.getString(R.string.call_car_esigning_none));
                        btnSigning.setClickable(false);
                    }
                } else {
                    textSigning.setText(app.getString(R.string.slide_call_car_esigning_bill_text_default));
                    // With no list loaded yet, only signing and reimbursement methods fetch one,
                    // using an empty mode filter. The handler calls setSigning again when it
                    // arrives.
                    if (selectedPaymethod.getPayUi() == 4 || selectedPaymethod.getPayUi() == 8) {
                        getSigningListV3("");
                    }
                }
            }
        }

        // A new-version signing with tasks but none selected gets its first task, which the limit
        // check in checkBookingValid needs.
        if (DispatchActivity.dispatchInfo.getSigning() != null && DispatchActivity.dispatchInfo.getSigning().isNewVersion() && DispatchActivity.dispatchInfo.getSigning().getSigningTask() == null && DispatchActivity.dispatchInfo.getSigning().getTask() != null && DispatchActivity.dispatchInfo.getSigning().getTask().size() > 0)
            DispatchActivity.dispatchInfo.getSigning().setSigningTask(DispatchActivity.dispatchInfo.getSigning().getTask(0));
    }

    private void getDiscountBalance() {
        // Each fetch runs on a new single-thread executor. The handlers below receive the result
        // and update the views.
        new GetDiscountBalance(app, getDiscountBalanceHandler).executeOnExecutor(Executors.newSingleThreadExecutor(), app.getPhone());
    }

    private void getDiscountTicketByID() {
        GetDiscountTicketByID task = new GetDiscountTicketByID(app, getDiscountTicketByIDHandler);
        task.executeOnExecutor(Executors.newSingleThreadExecutor(), task.new Request(app.getSelectedTicketId()));
    }

    private void getSigningListV3(String mode) {
        SigningListGetV3 task = new SigningListGetV3(app, getSigningListHandler);
        task.executeOnExecutor(Executors.newSingleThreadExecutor(), task.new Request(mode, ""));
    }

    private void setDefaultReimburseCreditCard() {
        // Reloads the preferences in case this runs before init has set them.
        if (bankSetting == null)
            bankSetting = activity.getSharedPreferences("BankSetting", 0);

        // Runs only for the reimbursement method when a business is set. Card choice order: the
        // saved reimbursement card id, then the first card with filter mode 8, then the first
        // card. Each early return skips the button refresh at the end, and setPaymethod refreshes
        // the button afterwards anyway.
        if (DispatchActivity.dispatchInfo != null && DispatchActivity.dispatchInfo.getBusiness() != null && selectedPaymethod.getPayUi() == 8) {
            PayDB payDB = new PayDB(activity);
            payDB.open();
            ArrayList<String> creditLock = new ArrayList<>();
            creditLock.add("creditcard");
            ArrayList<PayCardBean> cardList = payDB.getCreditCardListByTypes(creditLock);
            payDB.close();

            if (cardList.size() > 0) {
                for (PayCardBean bean : cardList) {
                    if (bankSetting.contains("selected_reimburse_card_Id") && bankSetting.getString("selected_reimburse_card_Id", "").length() > 0 && bean.getId().equals(bankSetting.getString("selected_reimburse_card_Id", ""))) {
                        DispatchActivity.dispatchInfo.setReimburseCardBean(bean);
                        return;
                    }
                }
                if (DispatchActivity.dispatchInfo.getReimburseCardBean() == null) {
                    for (PayCardBean bean : cardList) {
                        if (bean.getFilterMode() == 8 && DispatchActivity.dispatchInfo.getReimburseCardBean() == null) {
                            DispatchActivity.dispatchInfo.setReimburseCardBean(bean);
                            bankSetting.edit().putString("selected_reimburse_card_Id", bean.getId()).apply();
                            return;
                        }
                    }
                }
                if (DispatchActivity.dispatchInfo.getReimburseCardBean() == null) {
                    DispatchActivity.dispatchInfo.setReimburseCardBean(cardList.get(0));
                    bankSetting.edit().putString("selected_reimburse_card_Id", cardList.get(0).getId()).apply();
                }
            } else {
                // With no stored credit cards, the reimbursement card and its saved id are
                // cleared, and checkBookingValid then asks the user to pick a card.
                DispatchActivity.dispatchInfo.setReimburseCardBean(null);
                bankSetting.edit().putString("selected_reimburse_card_Id", "").apply();
            }
            UiHelper.setPaymethodView(app, btnPayMethod, selectedPaymethod, DispatchActivity.dispatchInfo.getReimburseCardBean(), true, null);
        }
    }

    public final OnTaskCompleted<ArrayList<PaySigningBean>> getSigningListHandler = new OnTaskCompleted<ArrayList<PaySigningBean>>() {
        @Override
        public void onTaskCompleted(ArrayList<PaySigningBean> signing) {
            // For signing payments the list is kept without mode "4" entries. For reimbursement,
            // the first entry is used only if its mode is "4". A null or empty result redraws only
            // the reimbursement view, which then shows its "none" state.
            if (signing != null && signing.size() > 0) {
                if (selectedPaymethod.getPayUi() == 4) {
                    signingList = filterSigning(signing);
                } else if (selectedPaymethod.getPayUi() == 8 && signing.get(0).getMode().equals("4")) {
                    DispatchActivity.dispatchInfo.setReimburseSigning(signing.get(0));
                }
                setSigning();
            } else {
                if (selectedPaymethod.getPayUi() == 8)
                    setSigning();
            }
        }
    };

    private ArrayList<PaySigningBean> filterSigning(ArrayList<PaySigningBean> signing) {
        // Keeps every entry whose mode is not "4". A null or empty input gives an empty list,
        // never null.
        ArrayList<PaySigningBean> list = new ArrayList<>();
        if (signing != null && signing.size() > 0) {
            for (PaySigningBean bean : signing) {
                if (!bean.getMode().equals("4"))
                    list.add(bean);
            }
        }
        return list;
    }

    public OnTaskCompleted<PrePayBalanceP2> getDiscountBalanceHandler = new  OnTaskCompleted<PrePayBalanceP2>() {
        @Override
        public void onTaskCompleted(PrePayBalanceP2 prePayBalanceP2) {
            // Fills both discount texts right away, using "0" when the fetch failed. On success
            // the result is kept in discountBalanceP2 for the zero-balance check in
            // checkBookingValid.
            textDiscountBalance.setText(app.getString(R.string.call_car_discount_balance).replace("@balance", prePayBalanceP2 != null ? String.valueOf(prePayBalanceP2.getBalance()) : "0"));
            textDiscountPendingBalance.setText(app.getString(R.string.discount_unimplemented_point_msg).replace("@point", prePayBalanceP2 != null ? String.valueOf(prePayBalanceP2.getPendingBalance()) : "0"));
            if (prePayBalanceP2 != null) {
                discountBalanceP2 = prePayBalanceP2;
                if (selectedPaymethod.getPayUi() == 7) {
                    textDiscountBalance.setText(app.getString(R.string.call_car_discount_balance).replace("@balance", String.valueOf(discountBalanceP2.getBalance())));
                }
                textDiscountPendingBalance.setText(app.getString(R.string.discount_unimplemented_point_msg).replace("@point", String.valueOf(discountBalanceP2.getPendingBalance())));
            }
        }
    };

    public OnTaskCompleted<PrePayBalanceP2> getDiscountTicketByIDHandler = new  OnTaskCompleted<PrePayBalanceP2>() {
        @Override
        public void onTaskCompleted(PrePayBalanceP2 prePayBalanceP2) {
            // A null result means the chosen ticket cannot be used. The title reverts to the
            // general discount, the general balance is fetched, and the ticket id is cleared so
            // later refreshes take the general path.
            if (prePayBalanceP2 != null) { // 使用此折價金才能更新與顯示直
                discountBalanceP2 = prePayBalanceP2;
                if (selectedPaymethod.getPayUi() == 7) {
                    textDiscountBalance.setText(app.getString(R.string.call_car_discount_balance).replace("@balance", String.valueOf(discountBalanceP2.getBalance())));
                }
            } else { // 不使用此折價金，表示折價金無法使用
                textDiscountTitle.setText(app.getString(R.string.call_car_discount_title));
                textDiscountTitle.setTextColor(getResources().getColor(R.color.light_blue));
                getDiscountBalance();
                app.setSelectedTicketId("");
            }
        }
    };

    public final OnTaskCompleted<MPointBalance> getMPointBalanceHandler = new  OnTaskCompleted<MPointBalance>() {
        @Override
        public void onTaskCompleted(MPointBalance value) {
            // Keeps the new points balance for the zero check in checkBookingValid. The label is
            // updated only while member points are still the selected method.
            if (value != null) {
                mPointBalance = value;
                if (selectedPaymethod.getPayUi() == 5) {
                    textCouponBalance.setVisibility(View.VISIBLE);
                    textCouponBalance.setText(app.getString(R.string.mpoint_balance_note).replace("@balance", String.valueOf(mPointBalance.getBalance())));
                }
            }
        }
    };

    public final OnTaskCompleted<PrePayBalanceP2> getPrePayBalanceP2Handler = new OnTaskCompleted<PrePayBalanceP2>() {
        @Override
        public void onTaskCompleted(PrePayBalanceP2 value) {
            // Closes the loading dialog that getPrePayBalance opened. A failed fetch keeps the
            // previous balance.
            JDialog.cancelLoading();
            if (value != null) {
                prePayBalanceP2 = value;
            }
        }
    };

    private void getPrePayBalance() { //getPrePayBalanceP2
        JDialog.showLoading(activity);
        GetPrePayBalanceP2 task = new GetPrePayBalanceP2(app, getPrePayBalanceP2Handler);
        // Needs a selected signing, whose company id selects the prepaid account. setSigning calls
        // this only for mode "2" signings.
        task.executeOnExecutor(Executors.newSingleThreadExecutor(), task.new Request(DispatchActivity.dispatchInfo.getSigning().getCompanyId()));
    }

    public final OnTaskCompleted<String> getPaymentRedirectionHandler = new OnTaskCompleted<String>() {
        @Override
        public void onTaskCompleted(String value) {
            JDialog.cancelLoading();
            // The URL is stored only while the reimbursement method is selected and no
            // reimbursement signing exists, which are the cases where the coupon label and error
            // dialog open it.
            if (value != null && value.length() > 0) {
                if (selectedPaymethod.getPayUi() == 8 && DispatchActivity.dispatchInfo.getReimburseSigning() == null) {
                    app.getMemberProfile().setReimburseUrl(value);
                }
            }
        }
    };

    private void getPaymentRedirection() {
        JDialog.showLoading(activity);
        GetPaymentRedirection task = new GetPaymentRedirection(app, getPaymentRedirectionHandler);
        task.executeOnExecutor(Executors.newSingleThreadExecutor(), task.new Request(selectedPaymethod.getPayUi()));
    }

    private void getMPointBalance() {
        new GetMPointBalance(app, getMPointBalanceHandler).executeOnExecutor(Executors.newSingleThreadExecutor());
    }

    private void showMPonitNullBalanceDialog(String title) {
        // The first button opens pay selection only when a business is set. The second opens the
        // top-up screen in a mode chosen by pay UI type: 5 uses "0" with code 9, 7 uses "5" with
        // code 12, and 4 uses "2" with code 19. onActivityResult reloads the matching balance for
        // each code.
        JDialog.showDialog(activity, app.getString(R.string.note), title,
                -1,
                app.getString(R.string.mpoint_change_paymethod), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (DispatchActivity.dispatchInfo.getBusiness() != null)
                            activity.toPaySelect(activity, point, bookingSetting.getPayMethod(), selectedPaymethod, selectedPayTabPosition, false, true,
                                    true, true, true, false, false);
                    }
                }, app.getString(R.string.mpoint_add), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (selectedPaymethod.getPayUi()) {
                            case 5:
                                Intent mintent = new Intent(activity, ActivityPointAdd.class);
                                Bundle bundle = new Bundle();
                                bundle.putString("mode", "0");
                                mintent.putExtras(bundle);
                                startActivityForResult(mintent, 9);
                                break;
                            case 7:
                                Intent intent = new Intent(activity, ActivityPointAdd.class);
                                Bundle bundle2 = new Bundle();
                                bundle2.putString("mode", "5");
                                intent.putExtras(bundle2);
                                startActivityForResult(intent, 12);
                                break;
                            case 4:
                                Intent selectPrepayTickIntent = new Intent(activity, ActivityPointAdd.class);
                                Bundle bundleSelect = new Bundle();
                                bundleSelect.putString("mode", "2");
                                bundleSelect.putSerializable("signingList", signingList);
                                bundleSelect.putSerializable("signing", DispatchActivity.dispatchInfo.getSigning());
                                selectPrepayTickIntent.putExtras(bundleSelect);
                                startActivityForResult(selectPrepayTickIntent, 19);
                                break;
                        }
                    }
                });
    }

    private void showDiscountTicketAlert(String message) {
        // Shown when the selected discount ticket has no balance. Its one button opens pay
        // selection, but only when a business is set.
        JDialog.showDialog(activity, app.getString(R.string.note), message,
                -1,
                app.getString(R.string.mpoint_change_paymethod), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (DispatchActivity.dispatchInfo.getBusiness() != null)
                            activity.toPaySelect(activity, point, bookingSetting.getPayMethod(), selectedPaymethod, selectedPayTabPosition, false, true,
                                    true, true, true, false, false);
                    }
                });
    }

    public boolean checkBookingValid() {
        // Takes the last limit-check result and resets the field. Each check below is tried in
        // order, and the first match shows its dialog and leaves the result false.
        boolean limitChecked = checkBookingValid;
        checkBookingValid = false;
        // Date and pickup point are required for every pay method. The checks after these need at
        // least one configured pay method, or a non-null selected method.
        if  (getDate().length() == 0) {
            showErrorDialog(app.getString(R.string.booking_hint_date));
        } else if (getAddress() == null) {
            showErrorDialog(app.getString(R.string.booking_tour_reserve_origin_hint));
        } else if (bookingSetting.getPayMethod() != null && bookingSetting.getPayMethod().size() > 0 && selectedPaymethod.getPayUi() == 5 && mPointBalance.getBalance() == 0) {
            showMPonitNullBalanceDialog(app.getString(R.string.mpoint_call_car_no_balance).replace("@balance", String.valueOf(mPointBalance.getBalance())));
        } else if (bookingSetting.getPayMethod() != null && bookingSetting.getPayMethod().size() > 0 && selectedPaymethod.getPayUi() == 7 && discountBalanceP2 != null && discountBalanceP2.getBalance() <= 0) {
            // A zero or negative discount balance is reported as a ticket problem when a ticket is
            // selected. Otherwise it is reported as a general balance problem with a top-up
            // option.
            if (selectedPaymethod.getPayUi() == 7 && discountBalanceP2 != null && app.getSelectedTicketId().length() > 0) {
                showDiscountTicketAlert(app.getString(R.string.discount_call_car_no_balance_hint).replace("@balance", String.valueOf(discountBalanceP2.getBalance())));
            } else {
                showMPonitNullBalanceDialog(app.getString(R.string.mpoint_call_car_no_balance).replace("@balance", String.valueOf(discountBalanceP2.getBalance())));
            }
        } else if (bookingSetting.getPayMethod() != null && bookingSetting.getPayMethod().size() > 0 && selectedPaymethod.getPayUi() == 4 && DispatchActivity.dispatchInfo.getSigning() != null && DispatchActivity.dispatchInfo.getSigning().getMode().equals("2") && prePayBalanceP2.getBalance() == 0) {
            showMPonitNullBalanceDialog(app.getString(R.string.mpoint_call_car_no_balance).replace("@balance", String.valueOf(prePayBalanceP2.getBalance())).replace("@fare", String.valueOf(DispatchActivity.dispatchInfo.getPreFare().getFare())));
        } else if (bookingSetting.getPayMethod() != null && bookingSetting.getPayMethod().size() > 0 && selectedPaymethod.getPayUi() == 1 && DispatchActivity.dispatchInfo.getCreditCard() != null && DispatchActivity.dispatchInfo.getCreditCard().isExpired() > 0) {
            JDialog.showDialog(activity, app.getString(R.string.note), app.getString(R.string.call_car_card_expired),
                    -1,
                    app.getString(R.string.call_car_card_date_change), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            PayDB payDB = new PayDB(activity);
                            payDB.open();
                            payDB.deleteCreditCardWhere(DispatchActivity.dispatchInfo.getCreditCard().getId());
                            payDB.close();
                            DispatchActivity.dispatchInfo.setCreditCard(null);
                            setPaymethod();
                            Intent intent = new Intent(activity, PayNewCreditCard.class);
                            startActivity(intent);
                        }
                    });
        } else if (bookingSetting.getPayMethod() != null && bookingSetting.getPayMethod().size() > 0 && selectedPaymethod.getPayUi() == 1 && DispatchActivity.dispatchInfo.getCreditCard() != null && DispatchActivity.dispatchInfo.getCreditCard().isExpired() == 0 && !checkCardSoonExpired) {
            JDialog.showDialog(activity, app.getString(R.string.note), app.getString(R.string.call_car_card_will_expired),
                    -1,
                    app.getString(R.string.later), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            checkCardSoonExpired = true;
                            btnComplete.performClick();
                        }
                    }, app.getString(R.string.call_car_card_date_change), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            PayDB payDB = new PayDB(activity);
                            payDB.open();
                            payDB.deleteCreditCardWhere(DispatchActivity.dispatchInfo.getCreditCard().getId());
                            payDB.close();
                            DispatchActivity.dispatchInfo.setCreditCard(null);
                            setPaymethod();
                            Intent intent = new Intent(activity, PayNewCreditCard.class);
                            startActivity(intent);
                        }
                    });
        } else if (bookingSetting.getPayMethod() != null && bookingSetting.getPayMethod().size() > 0 && selectedPaymethod.getPayUi() == 4 && DispatchActivity.dispatchInfo.getSigning() == null) {
            JDialog.showMessage(activity, app.getString(R.string.note), app.getString(R.string.esigning_not_selected));
        } else if (bookingSetting.getPayMethod() != null && bookingSetting.getPayMethod().size() > 0 && selectedPaymethod.getPayUi() == 4 && !DispatchActivity.dispatchInfo.getSigning().isRideTime()) {
            JDialog.showDialog(activity, app.getString(R.string.note), DispatchActivity.dispatchInfo.getSigning().getRideTimeMsg(),
                    -1,
                    app.getString(R.string.ok));
        } else if (bookingSetting.getPayMethod() != null && bookingSetting.getPayMethod().size() > 0 && selectedPaymethod.getPayUi() == 8 && DispatchActivity.dispatchInfo.getReimburseSigning() == null) {
            showReimburseErrorDialog();
        } else if (bookingSetting.getPayMethod() != null && bookingSetting.getPayMethod().size() > 0 && selectedPaymethod.getPayUi() == 8 && DispatchActivity.dispatchInfo.getReimburseSigning() != null && (DispatchActivity.dispatchInfo.getReimburseCardBean() == null || (DispatchActivity.dispatchInfo.getReimburseCardBean() != null && DispatchActivity.dispatchInfo.getReimburseCardBean().getCardType().equals("ThirdPay")))) {
            showErrorDialog(app.getString(R.string.reimburse_call_car_credit_card_not_selected_msg));
        } else if (bookingSetting.getPayMethod() != null && bookingSetting.getPayMethod().size() > 0 && selectedPaymethod.getPayUi() == 4 && DispatchActivity.dispatchInfo.getSigning() != null && DispatchActivity.dispatchInfo.getSigning().isNewVersion() && DispatchActivity.dispatchInfo.getSigning().getSigningTask() == null && DispatchActivity.dispatchInfo.getSigning().getTask() != null && DispatchActivity.dispatchInfo.getSigning().getTask().size() > 0) {
            DispatchActivity.dispatchInfo.getSigning().setSigningTask(DispatchActivity.dispatchInfo.getSigning().getTask(0));
        } else if (selectedPaymethod != null && selectedPaymethod.getPayUi() == 4 && DispatchActivity.dispatchInfo.getSigning() != null && DispatchActivity.dispatchInfo.getSigning().isMemoFlag() && DispatchActivity.dispatchInfo.getSigning().getMemo().length() == 0) {
            JDialog.showDialog(activity, app.getString(R.string.note), app.getString(R.string.esigning_need_memo_msg),
                    -1,
                    app.getString(R.string.understand), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            activity.toPaySelect(activity, point, bookingSetting.getPayMethod(), selectedPaymethod, selectedPayTabPosition, true, true, true,
                                    true, true, false, false);
                            dialog.dismiss();
                        }
                    });
        } else if (selectedPaymethod != null && selectedPaymethod.getPayUi() == 4 && DispatchActivity.dispatchInfo.getSigning() != null &&
                EditSigningFragment.requiredProjectList.contains(DispatchActivity.dispatchInfo.getSigning().getCompanyId()) &&
                DispatchActivity.dispatchInfo.getSigning().getProjectId().length() == 0) {
            JDialog.cancelLoading();
            JDialog.showDialog(activity, app.getString(R.string.note),
                    app.getString(R.string.esigning_need_project_msg),
                    -1, app.getString(R.string.understand),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            activity.toPaySelect(activity, point, bookingSetting.getPayMethod(), selectedPaymethod, selectedPayTabPosition, true, true, true,
                                    true, true, false, false);
                            dialog.dismiss();
                        }
                    });
        } else if (selectedPaymethod != null && selectedPaymethod.getPayUi() == 4 && DispatchActivity.dispatchInfo.getSigning() != null && DispatchActivity.dispatchInfo.getSigning().isNewVersion() && DispatchActivity.dispatchInfo.getSigning().getSigningTask() != null) {
            // A non-null message from the limit check is a rejection to show; null means the
            // signing's limit allows the ride. This call returns the last check's result.
            checkBookingValid = limitChecked;
            SigningCheckLmtTask task = new SigningCheckLmtTask(app, new OnTaskCompleted<String>() {
                @Override
                public void onTaskCompleted(String message) {
                    if (message != null) {
                        checkBookingValid = false;
                        showErrorDialog(message);
                    } else {
                        checkBookingValid = true;
                    }
                }
            });
            task.executeOnExecutor(Executors.newSingleThreadExecutor(), task.new Request(DispatchActivity.dispatchInfo.getSigning().getSigningNo(), DispatchActivity.dispatchInfo.getSigning().getSigningTask().getTaskId(), DispatchActivity.dispatchInfo.getSigning().getCompanyId()));
        } else {
            // No check matched, so the booking is valid now.
            checkBookingValid = true;
        }

        // A failing check sets the field back to false. The limit check sets it asynchronously, so
        // a call that starts that check returns the value held before the check finishes.
        return checkBookingValid;
    }

    private void showErrorDialog(String message) {
        // Single-button notice used for simple validation messages. Its button only closes it.
        JDialog.showDialog(activity, app.getString(R.string.note), message,
                -1,
                app.getString(R.string.understand), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
    }

    private void showReimburseErrorDialog() {
        // The first button opens the reimbursement application page when its URL is known, and the
        // second only closes the dialog.
        JDialog.showDialog(activity, app.getString(R.string.note), app.getString(R.string.reimburse_signing_bill_none_info),
                -1,
                app.getString(R.string.reimburse_signing_bill_none_info_detail), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (app.getMemberProfile().getReimburseUrl() != null && app.getMemberProfile().getReimburseUrl().length() > 0) {
                            MWebView.open(activity, app.getString(R.string.reimburse_signing_bill_apply), app.getMemberProfile().getReimburseUrl());
                        }
                        dialog.dismiss();
                    }
                }, app.getString(R.string.understand), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
    }

    /**
     * Declares no methods. This class's callback field uses BookingStateList.CallBackData instead.
     */
    public interface CallBackData {
    }
}
