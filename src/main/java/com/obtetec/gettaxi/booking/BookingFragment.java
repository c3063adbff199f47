/*
 * Runs a booking form for reserving a ride or, when the booking type is "Delivery", a parcel run.
 * It fills defaults from the BookingSetting in its arguments, lets the user pick a time, stops,
 * car type, counts, extra fees and notes, then asks GetBookingEstimate for an estimate. The
 * ordered list point is the shared core: index 0 is the origin, the last index the destination,
 * anything between is a midway, and null marks a slot not yet chosen; pickers, PlaceActivity
 * results, geocoding callbacks and the receiver-info maps all read or write it by index. Setup
 * runs in onCreateView as findView, setListener, then init, and the estimate result is routed by
 * getBookingEstimateHandler to an estimate page, the booking state list or an error dialog.
 * Several EditText view ids are reused to hold the index of the list entry chosen for that field.
 */
package com.obtetec.gettaxi.booking;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.location.Location;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.app.ActivityCompat;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.obtetec.gettaxi.BaseFragment;
import com.obtetec.gettaxi.menu.MenuMember;
import com.obtetec.gettaxi.OnTaskCompleted;
import com.obtetec.gettaxi.R;
import com.obtetec.gettaxi.UiHelper;
import com.obtetec.gettaxi.adapter.ListSelectAdapter;
import com.obtetec.gettaxi.asynctask.Geocoding;
import com.obtetec.gettaxi.asynctask.GetBookingEstimate;
import com.obtetec.gettaxi.bean.DriverCannedMsg;
import com.obtetec.gettaxi.data.Address;
import com.obtetec.gettaxi.data.BookingCarType;
import com.obtetec.gettaxi.data.BookingEstimate;
import com.obtetec.gettaxi.data.BookingHours;
import com.obtetec.gettaxi.data.BookingOtherFee;
import com.obtetec.gettaxi.data.BookingRemind;
import com.obtetec.gettaxi.data.BookingSetting;
import com.obtetec.gettaxi.data.PayMethod;
import com.obtetec.gettaxi.data.ReverseGeocoding;
import com.obtetec.gettaxi.dispatch.MsgsActivity;
import com.obtetec.gettaxi.callcar.PlaceActivity;
import com.obtetec.gettaxi.view.MtaxiButton;
import com.obtetec.util.JDialog;
import com.wdullaer.materialdatetimepicker.time.TimePickerDialog;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class BookingFragment extends BaseFragment {

    private View root;
    /**
     * Request code for PlaceActivity; its reply replaces point in onActivityResult.
     */
    private static final int REQUEST_ADDRESS = 7;
    private EditText editDate;
    private EditText editOrigin;
    private EditText editDestination;
    private MtaxiButton btnDriverMsg;
    /**
     * The ids of editCarType, editHours, editOrigin and editDestination are overwritten with the
     * position picked in a list, starting at 0, and read back later as a list index, as in
     * hoursList.get(editHours.getId()).
     */
    private EditText editCarType;
    private TextView textPassengerNum, textBaggageNum;
    private MtaxiButton btnPassengerMinus, btnPassengerPlus, btnBaggagePlus, btnBaggageMinus;
    private EditText editContact, editHours;
    private MtaxiButton btnCheckState, btnComplete, btnAddPoint, btnOriginAddInfo, btnDestAddInfo;
    /**
     * Private preferences file "PickTeam" that keeps the origin receiver line under
     * "bookingOriginInfo" between sessions; it is assigned in setDetail before setDelivery reads
     * it.
     */
    private SharedPreferences sharedPreferences;

    /**
     * These four are reassigned on every setSelectDialog or showReceiverInfoAlert call, so they
     * always point at the most recently built dialog; list taps, the date OK button and the
     * receiver form dismiss through them.
     */
    private AlertDialog alertDialog;
    private TextView dialogTitle;
    private MtaxiButton btnDialogOk;
    private LinearLayout dialogLayout;

    private LinearLayout pointLayout;
    private ConstraintLayout passengerLayout;
    private LinearLayout hoursLayout;

    /**
     * Example with one midway: [origin, stop, destination] has size 3, so the destination is
     * always point.get(point.size() - 1) and the midway count is size - 2.
     */
    private ArrayList<Address> point = new ArrayList<>();

    private Address currentAddr, currentDestAddr;
    /**
     * A null list means that end is typed freely through PlaceActivity; a non-null list limits
     * that end to the listed places in a picker, and its first entry is the default.
     */
    private ArrayList<Address> onLocation = new ArrayList<>();
    private ArrayList<Address> offLocation = new ArrayList<>();
    private ArrayList<BookingHours> hoursList = new ArrayList<>();
    private ArrayList<BookingCarType> carTypeList = new ArrayList<>();
    /**
     * Canned driver messages returned by MsgsActivity; together with addrDesc they make up
     * driverMessage.
     */
    private HashMap<String, DriverCannedMsg> dispMsg;
    private String addrDesc;
    /**
     * Rebuilt from scratch by setDriverMessage; its text is sent as the booking memo, and an empty
     * builder means no message.
     */
    private StringBuilder driverMessage;

    /**
     * Hours of the picked entry; the request and the estimate page read hours again through the
     * index stored in editHours' id.
     */
    private int hours;
    /**
     * Copy of bookingSetting.getTypes(); "Delivery" switches the counters, receiver info rows and
     * the instant/scheduled time sheet.
     */
    private String bookingType;
    private TextView textTitlePassenger, textBaggageDesc, textDeliveryNote;
    private LinearLayout originReceiverInfoLayout, destReceiverInfoLayout;

    /**
     * Recomputed from the count TextViews on every plus or minus tap; the TextViews hold the real
     * counts.
     */
    private int passengerNum, baggageNum;
    private int carTypeId;
    /**
     * maxPassenger is the chosen car type's passenger cap; maxBaggage is the allowance for the
     * current passenger count.
     */
    private int maxPassenger, maxBaggage;

    /**
     * Date last chosen in the date picker, with a zero-based month as in Calendar, used to open
     * the picker on that date again.
     */
    private int year;
    private int month;
    private int day;
    /**
     * Seeded in setDetail from now or a scheme booking_time, then replaced in the date dialog by
     * now plus ten minutes, which gives the time picker its start and same-day minimum.
     */
    private Calendar calendar;
    private BottomSheetDialog bottomSheetDialog;
    private MtaxiButton btnDeliveryInstant, btnDeliverySelectDate;
    /**
     * inTime equals the booking_delivery_select_time string when a delivery goes out right away
     * and is empty for a scheduled time; currentDate is the yyyy/MM/dd HH:mm moment the instant
     * option was tapped and stands in for the date then; phone is read from the member profile.
     */
    private String inTime, date, phone, currentDate;
    private int timeHour;
    private int timeMinute = 0;

    private TextView textReceiverTitle;
    private EditText editReceiverAddress, editReceiverPhone, editReceiverName, editReceiverFloor;
    private MtaxiButton btnReceiverComplete;
    /**
     * Both maps are keyed by position in point. receiverInfoMap holds the on-screen text with
     * empty parts dropped; receiverInfoMapSave holds name︱phone︱floor with every separator kept,
     * and is sent with the request and parsed back when the receiver form reopens.
     */
    private HashMap<Integer, String> receiverInfoMap = new HashMap<>();

    //記錄收件人資料
    private HashMap<Integer, String> receiverInfoMapSave = new HashMap<>();
    private TextView textOriginInfo, textDestInfo;
    private int hour;
    private int min;
    private String infoMsg;
    /**
     * Taken from the chosen car type: passenger count mapped to the most baggage allowed with that
     * many passengers.
     */
    private HashMap<Integer, Integer> hashMap = new HashMap<>();

    /**
     * otherFees lists the checked fee objects sent with the request; otherFeesHashMap maps a fee
     * id, which is also its checkbox id, to the fee.
     */
    private LinearLayout otherFeeLayout, checkBoxLayout;
    private ArrayList<BookingOtherFee> otherFees = new ArrayList<>();
    private HashMap<Integer, BookingOtherFee> otherFeesHashMap = new HashMap<>();
    private LinearLayout carTypeLayout;
    private MtaxiButton btnContactChange;
    /**
     * Labels of the list currently shown in a picker; a label's position is also the index into
     * its source list.
     */
    private String[] strings;
    private FusedLocationProviderClient locationClient;
    protected static final int REQUEST_MENU_MEMBER = 8;
    private BookingSetting bookingSetting;
    private static final int REQUEST_DRIVER_MESSAGE = 17;
    /**
     * One cached thread pool shared by every instance, running the geocoding and estimate tasks
     * off the main thread.
     */
    private static final ExecutorService TASK_EXECUTOR = Executors.newCachedThreadPool();

    /**
     * Receives replies from PlaceActivity, MenuMember and MsgsActivity, told apart by request
     * code.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {

            case REQUEST_ADDRESS:

                if (data != null) {
                    // PlaceActivity returns the whole stop list and the address note, and both
                    // replace local state; any non-null data is taken here whatever the
                    // resultCode, and driverMessage is rebuilt because addrDesc may have changed.
                    point = (ArrayList<Address>) data.getSerializableExtra("point");
                    addrDesc = data.getStringExtra("addr_desc");

                    setDriverMessage();


                    // Keeps at least an origin and a destination slot so the last index is never
                    // the origin; setPoint then redraws both ends and the midway rows.
                    if (point.size() < 2) {
                        point.add(null);
                    }
                    setPoint(point);
                }
                break;


            // Contact details may have been edited in MenuMember, so the name and phone are read
            // again.
            case REQUEST_MENU_MEMBER:
                updateName();
                break;


            case REQUEST_DRIVER_MESSAGE : //駕駛信息
                // Only a RESULT_OK reply changes the note and canned messages, and each extra is
                // applied only when present, so a missing one keeps the old value.
                if (resultCode == Activity.RESULT_OK) {
                    if (data.hasExtra("ps")) {
                        addrDesc = data.getStringExtra("ps");
                    }
                    if (data.hasExtra("driverCannedMessage")) {
                        dispMsg = (HashMap<String, DriverCannedMsg>) data.getSerializableExtra("driverCannedMessage");
                    }

                    setDriverMessage();
                }
                break;
        }
    }


    /**
     * 補齊起訖點並更新聯絡人
     */
    @Override
    public void onResume() {
        // Runs after onActivityResult when coming back from another screen. A slot added by the
        // add-stop button and left empty sits just before the destination, so removing index size
        // - 2 drops it: [origin, null, destination] becomes [origin, destination]. At most one
        // such slot is removed per call.
        super.onResume();

        if (point.size() < 2) {
            point.add(null);
        } else {
            //移除未選的中途點
            if (point.size() > 2 && point.get(point.size() - 2) == null) {
                point.remove(point.size() - 2);
            }
        }
        updateName();

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // findView must come before setListener and init, because both use the view fields and
        // init fills them through setDetail.
        root = inflater.inflate(R.layout.fragment_booking, container, false);
        findView();
        setListener();
        init();

        return root;
    }

    private void findView() {
        editDate = root.findViewById(R.id.edit_date);
        editOrigin = root.findViewById(R.id.edit_origin);
        editDestination = root.findViewById(R.id.edit_destination);
        btnDriverMsg = root.findViewById(R.id.btn_driver_message);
        editCarType = root.findViewById(R.id.edit_car_type);
        textPassengerNum = root.findViewById(R.id.text_passenger_number);
        textBaggageNum = root.findViewById(R.id.text_baggage_number);
        btnPassengerMinus = root.findViewById(R.id.btn_passenger_minus);
        btnPassengerPlus = root.findViewById(R.id.btn_passenger_plus);
        btnBaggagePlus = root.findViewById(R.id.btn_baggage_plus);
        btnBaggageMinus = root.findViewById(R.id.btn_baggage_minus);
        editContact = root.findViewById(R.id.edit_contact);
        btnCheckState = root.findViewById(R.id.btn_checkState);
        btnComplete = root.findViewById(R.id.btn_complete);
        pointLayout = root.findViewById(R.id.point_layout);
        hoursLayout = root.findViewById(R.id.layout_hours);
        editHours = root.findViewById(R.id.edit_hours);
        checkBoxLayout = root.findViewById(R.id.check_box_layout);
        otherFeeLayout = root.findViewById(R.id.other_fee_layout);
        btnContactChange = root.findViewById(R.id.btn_contact_change);
        btnAddPoint = root.findViewById(R.id.btn_add_point);

        carTypeLayout = root.findViewById(R.id.car_type_layout);
        textTitlePassenger = root.findViewById(R.id.text_title_passenger);
        textDeliveryNote = root.findViewById(R.id.text_delivery_note);
        passengerLayout = root.findViewById(R.id.passenger_layout);
        textBaggageDesc = root.findViewById(R.id.text_baggage_desc);
        originReceiverInfoLayout = root.findViewById(R.id.origin_receiver_info_layout);
        destReceiverInfoLayout = root.findViewById(R.id.dest_receiver_info_layout);

        btnOriginAddInfo = root.findViewById(R.id.btn_origin_add_info);
        btnDestAddInfo = root.findViewById(R.id.btn_dest_add_info);
        textDestInfo = root.findViewById(R.id.text_dest_info);
        textOriginInfo = root.findViewById(R.id.text_origin_info);

    }

    /**
     * Wires every control; the handlers read bookingSetting, point and the counters at tap time,
     * after init has filled them.
     */
    private void setListener() {
        editDate.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int arg1, int arg2, int arg3) {
                // A filled field gets the plain background and an empty one the stroked style;
                // origin and destination use the same rule below.
                if (s.length() > 0) {
                    editDate.setBackgroundResource(R.drawable.edit_text_dialog);
                } else {
                    editDate.setBackgroundResource(R.drawable.edit_text_dialog_stroke);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        editDate.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // Delivery bookings first offer the instant/scheduled sheet; other types go
                // straight to the date and then time pickers.
                if (bookingSetting.getTypes().equals("Delivery")) {
                    bottomSheetDialog.show();

                } else {
                    setSelectDialog("Date");
                }


            }
        });

        editOrigin.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                setAddress(0);
            }
        });

        btnAddPoint.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // Inserts an empty slot just before the destination and opens the address screen
                // on it: size 2 becomes 3 and target 1 is the new midway.
                point.add(point.size() - 1, null);
                setAddress(point.size() - 2);
            }
        });

        editOrigin.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence location, int arg1, int arg2, int arg3) {
                if (location.length() > 0) {
                    editOrigin.setBackgroundResource(R.drawable.edit_text_dialog);
                } else {
                    editOrigin.setBackgroundResource(R.drawable.edit_text_dialog_stroke);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        editDestination.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int arg1, int arg2, int arg3) {
                if (s.length() > 0) {
                    editDestination.setBackgroundResource(R.drawable.edit_text_dialog);
                } else {
                    editDestination.setBackgroundResource(R.drawable.edit_text_dialog_stroke);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        editDestination.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // The destination is always the last slot, however many midways there are.
                setAddress(point.size() - 1);
            }
        });

        btnDriverMsg.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // The current canned messages and note go to MsgsActivity; its reply comes back
                // under REQUEST_DRIVER_MESSAGE.
                Intent intent = new Intent(activity, MsgsActivity.class);
                Bundle pData = new Bundle();
                pData.putSerializable("driverCannedMessage", dispMsg);
                pData.putString("ps", addrDesc);
                intent.putExtras(pData);
                startActivityForResult(intent, REQUEST_DRIVER_MESSAGE);

            }
        });

        editHours.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                setSelectDialog("Hours");
            }
        });

        editCarType.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {

                // With no car types there is nothing to pick, so the tap is ignored.
                if (carTypeList.size() > 0) {
                    setSelectDialog("CarType");
                }
            }
        });

        btnPassengerMinus.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // Minus taps go to setPlusBtnUnLocked and plus taps to setPlusBtnLocked, keyed by
                // which button was pressed; both use the passenger-to-baggage map of the chosen
                // car type.
                setPlusBtnUnLocked("PassengerMinus", hashMap);
            }
        });

        btnPassengerPlus.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                setPlusBtnLocked("PassengerPlus", hashMap);
            }
        });

        btnBaggageMinus.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                setPlusBtnUnLocked("BaggageMinus", hashMap);
            }
        });

        btnBaggagePlus.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                setPlusBtnLocked("BaggagePlus",hashMap);
            }
        });

        btnCheckState.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                hideKeyboard();
                toBookingStateList();
            }
        });

        btnComplete.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                hideKeyboard();

                // Checks run in this order and only the first failure is shown: date, contact
                // name, phone, both ends set with a location, then origin and destination text
                // differing.
                if (editDate.getText().length() == 0) {
                    showInvalidDialog(getString(R.string.booking_hint_date), 0);

                } else if (editContact.getText().length() == 0) {
                    showInvalidDialog(getString(R.string.booking_hint_name), 0);

                } else if (phone.length() == 0) {
                    showInvalidDialog(getString(R.string.booking_hint_phone), 0);

                } else if (editOrigin.getText().length() == 0
                        || editDestination.getText().length() == 0
                        || point.get(0) == null
                        || point.get(point.size() - 1) == null
                        || (point.get(0) != null && point.get(0).getLocation() == null)
                        || (point.get(point.size() - 1) != null && point.get(point.size() - 1).getLocation() == null)) {
                    // Both end slots must hold an Address whose location is non-null; an address
                    // with no coordinates stops the booking here.
                    showInvalidDialog(getString(R.string.booking_note_error_address), 0);


                } else if (point != null
                        && point.size() == 2
                        && editOrigin.getText().toString().equals(editDestination.getText().toString())) {
                    //起訖點相同，無法預約
                    showInvalidDialog(getString(R.string.booking_note_error_address_same), 0);

                } else {
                    // The loading dialog stays up until getBookingEstimateHandler cancels it.
                    JDialog.showLoading(activity, getString(R.string.wating));

                    // For an instant delivery, editDate shows the select-time label, so the
                    // stamped currentDate is used as the date instead.
                    date = editDate.getText().toString().equals(getString(R.string.booking_delivery_select_time))
                            ? currentDate
                            : editDate.getText().toString();


                    // Picker dates begin with the booking_title text, which is removed before
                    // sending.
                    if (date.contains(getString(R.string.booking_title))) {
                        date = date.replace(getString(R.string.booking_title), "");
                    }

                    // The name is family name plus given name, a backspace character, then the
                    // title string; when both names are empty the name is empty.
                    StringBuilder fullName = new StringBuilder(
                            app.getMemberProfile().getFamilyName().length() <= 0
                                    && app.getMemberProfile().getName().length() <= 0 ?
                                    "" : app.getMemberProfile().getFamilyName() +
                                    app.getMemberProfile().getName() + "\b" +
                                    app.getMemberProfile().getTitleString());

                    GetBookingEstimate getBookingEstimate = new GetBookingEstimate(app, getBookingEstimateHandler);
                    // The request carries type, date, stops, hours found through editHours' stored
                    // index, name, phone, memo, counts parsed from the TextViews, car type id,
                    // checked fees, app type, the inTime flag and the full receiver map; the reply
                    // arrives on getBookingEstimateHandler.
                    getBookingEstimate.executeOnExecutor(TASK_EXECUTOR, getBookingEstimate.new Request(
                            bookingSetting.getTypes(),
                            inTime.equals(getString(R.string.booking_delivery_select_time)) ? currentDate : date,
                            point,
                            hoursList != null && hoursList.get(editHours.getId()) != null ? hoursList.get(editHours.getId()).getHours() : 0,
                            fullName.toString(), app.getPhone(),
                            "".equals(driverMessage.toString()) ? "" : driverMessage.toString(),
                            Integer.valueOf(textPassengerNum.getText().toString()),
                            Integer.valueOf(textBaggageNum.getText().toString()),
                            carTypeId,
                            otherFees,
                            getString(R.string.appTypeNew),
                            inTime,
                            receiverInfoMapSave));
                }
            }
        });

        btnOriginAddInfo.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {

                // The full receiver text saved for index 0 prefills the form; null textInfo is
                // fine because the origin branch writes textOriginInfo.
                showReceiverInfoAlert(0, null, getReceiverInfoSave(0));
            }
        });

        btnDestAddInfo.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // Destination receiver info is looked up under the current last index.
                showReceiverInfoAlert(point.size() - 1, null, getReceiverInfoSave(point.size() - 1));
            }
        });

        btnContactChange.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // MenuMember edits the member profile; the REQUEST_MENU_MEMBER reply refreshes the
                // contact line.
                Intent intent = new Intent(activity, MenuMember.class);
                startActivityForResult(intent, REQUEST_MENU_MEMBER);
            }
        });
    }

    //初始化資料
    private void init() {
        // Arguments come from newInstance; bookingSetting must be present because almost every
        // step below uses it.
        Bundle bundle = getArguments();

        currentAddr = (Address) bundle.getSerializable("currentAddr");
        // Either the isToList flag or the host's pending type "bookingstatelist" opens the booking
        // state list at once; the type is cleared first so the jump happens only once. The host
        // activity is cast to BookingMainActivity here.
        if (bundle.getBoolean("isToList") || ((BookingMainActivity) activity).getType() != null
                && ((BookingMainActivity) activity).getType().equals("bookingstatelist")) {
            ((BookingMainActivity) activity).setType(null);
            toBookingStateList();
        }

        // With no address passed in, the last known location is reverse geocoded into the origin;
        // without a granted location permission nothing is asked, and the lookup finishes after
        // setDetail has already filled the form.
        if (currentAddr == null) {
            locationClient = LocationServices.getFusedLocationProviderClient(activity);

            if (ActivityCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                    || ActivityCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                locationClient.getLastLocation().addOnSuccessListener(retargetGetLocationSuccessListener);
            }
        }

        // Lists are copied from the setting; a null onLocation or offLocation leaves that end open
        // for free entry.
        bookingSetting = (BookingSetting) bundle.getSerializable("bookingSetting");
        bookingType = bookingSetting.getTypes();
        offLocation = bookingSetting.getOffLocation();
        onLocation = bookingSetting.getOnLocation();
        hoursList = bookingSetting.getHours();
        carTypeList = bookingSetting.getCarType();

        //判斷此事件是否進入快速預約優先搜尋
        if (app.getSchemeData() != null) {
            // A plain scheme origin or destination becomes the default end, while an *_only
            // address replaces that end's fixed list with a single entry, so its picker offers
            // just that place.
            Address addressOrigin = (Address) app.getSchemeData().getSerializable("booking_origin_address");
            if (addressOrigin != null) {
                currentAddr = addressOrigin;
            }

            Address addressDestation = (Address) app.getSchemeData().getSerializable("booking_destation_address");
            if (addressDestation != null) {
                currentDestAddr = addressDestation;
            }

            Address originAddressOnly = (Address) app.getSchemeData().getSerializable("booking_origin_address_only");
            if (originAddressOnly != null) {
                onLocation = new ArrayList<>(1);
                onLocation.add(originAddressOnly);
            }

            Address destAddressOnly = (Address) app.getSchemeData().getSerializable("booking_destination_address_only");
            if (destAddressOnly != null) {
                offLocation = new ArrayList<>(1);
                offLocation.add(destAddressOnly);
            }
        }

        // The time sheet and driverMessage are built before setDetail, so the sheet exists before
        // editDate can be tapped.
        setDeliveryInstantBottomSheet();
        setDriverMessage();
        setDetail();
    }

    //設定初始狀態
    private void setDetail() {
        // Opened here because setDelivery, called a few lines below, reads the saved origin
        // receiver line.
        sharedPreferences = activity.getSharedPreferences("PickTeam", Context.MODE_PRIVATE);


        // App type "173" colours this button green; setDriverMessage applies the same check.
        if ("173".equals(getString(R.string.appTypeNew))) {
            btnAddPoint.setTextColor(getResources().getColor(R.color.green));
        }

        // A setting allowing no midways hides the add-stop button; setPoint keeps it hidden
        // because size - 2 is never below a cap of 0.
        if(bookingSetting.getMidWaysCount()==0){
            btnAddPoint.setVisibility(View.GONE);
        }
        //名字與電話自動更新
        updateName();
        // updateName runs first so phone is set before setDelivery builds the default origin
        // receiver line from it.
        setDelivery();

        calendar = Calendar.getInstance();
        if (app.getSchemeData() != null) {
            try {
                String sDate = app.getSchemeData().getString("booking_time", "");
                // A scheme booking_time of exactly 12 characters is parsed as yyyyMMddHHmm; any
                // other length or a parse failure keeps the current time.
                if (sDate.length() == 12) {
                    calendar.setTime(new SimpleDateFormat("yyyyMMddHHmm", Locale.TAIWAN).parse(sDate));
                }
            } catch (Exception e) {
            }
        }

        // The date field starts empty, which the submit check reports as missing; an empty inTime
        // means not instant.
        inTime = "";
        editDate.setText(inTime);
        // These open the date picker on the seeded day the first time.
        year = calendar.get(Calendar.YEAR);
        month = calendar.get(Calendar.MONTH);
        day = calendar.get(Calendar.DAY_OF_MONTH);
        hour = calendar.get(Calendar.HOUR_OF_DAY);
        min = calendar.get(Calendar.MINUTE);

        //Default設定
        point.add(0, onLocation != null ? onLocation.get(0) : currentAddr);
        // Default ends are the first fixed place when a list exists, else the passed or scheme
        // address, which may be null; each field id is set to 0 to match that first list entry.
        point.add(1, offLocation != null ? offLocation.get(0) : currentDestAddr);
        editOrigin.setText(point.get(0) == null ? null : point.get(0).getDisplay());
        editOrigin.setId(0);
        editDestination.setText(point.get(1) == null
                ? null : point.get(1).getDisplay());
        editDestination.setId(0);

        // Hours default to the first entry, shown as that number followed by the hour unit string;
        // the row is hidden unless the setting asks for it.
        hoursLayout.setVisibility(bookingSetting.getDisplayHour() ? View.VISIBLE : View.GONE);
        hours = hoursList != null
                ? hoursList.get(0).getHours() : 0;
        editHours.setText(hours + getString(R.string.hour));
        editHours.setId(0);
        // The first car type is preselected, and its id, passenger cap and passenger-to-baggage
        // map drive the counters.
        carTypeId = carTypeList.get(0).getId();
        editCarType.setText(carTypeList.get(0).getName());
        editCarType.setId(0);

        hashMap = carTypeList.get(0).getHashMap();
        maxPassenger = carTypeList.get(0).getMaxPassengers();

        // Fee checkboxes are built, then minus buttons already at their minimum are disabled.
        setOtherFees();
        limitPassengerMin();
        textDeliveryNote.setText(bookingSetting.getDeliveryNote());
    }

    // 起訖點選擇地址
    private void setAddress(int target) {
        // Target 0 is the origin and size - 1 the destination; each opens the fixed-place picker
        // when its list exists, otherwise PlaceActivity, and a midway always uses PlaceActivity.
        hideKeyboard();

        if (target == 0) {
            if (onLocation != null) {

                setSelectDialog("OnLocation");
            } else {
                toEditAddress(target);
            }
        } else if (target == point.size() - 1) {
            if (offLocation != null) {

                setSelectDialog("OffLocation");
            } else {
                toEditAddress(target);
            }
        } else {
            toEditAddress(target);
        }
    }

    /**
     * Shows an address for a stop and stores it in point; only the ends have text fields here, and
     * midway rows are drawn by setPoint.
     */
    private void updateAddress(Address addr, int target) {
        if (target == 0) {//起點
            editOrigin.setText(addr.getDisplay());
            setReceiverInfo(target, textOriginInfo);

        } else if (target == point.size() - 1) {//終點
            editDestination.setText(addr.getDisplay());
            setReceiverInfo(target, textDestInfo);

        }
        // Empty country and postal code mean the address lacks geocoded detail. Since && binds
        // tighter than ||, geocoding runs for a free-entry origin, a free-entry destination or any
        // midway; fixed-list ends are skipped.
        if ("".equals(addr.getCountry()) && "".equals(addr.getPostalCode())) {
            if (target == 0 && onLocation == null || target == point.size() - 1 && offLocation == null || target != 0 && target != point.size() - 1) {
                doAddressToGPS(addr, target);
            }

        } else {
            // An address with detail is stored at once; in the geocoding case the slot is written
            // when the lookup returns.
            point.set(target, addr);
        }
    }

    //設置起訖點選擇對話框
    private void setSelectDialog(String code) {

        // Builds a new picker dialog from item_booking_dialog on each call; code selects its
        // content, and an unknown code throws IllegalStateException.
        AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.picker_dialog);
        LayoutInflater inflater = activity.getLayoutInflater();
        View view = inflater.inflate(R.layout.item_booking_dialog, null);
        builder.setView(view);

        dialogTitle = view.findViewById(R.id.dialog_title);
        btnDialogOk = view.findViewById(R.id.btn_dialog_ok);
        dialogLayout = view.findViewById(R.id.layout_dialog);


        switch (code) {
            case "OnLocation":
                dialogTitle.setText(getResources().getText(R.string.booking_dialog_place));
                // Labels follow the source list's order, so a tapped position indexes straight
                // into onLocation; the other list cases work the same way.
                strings = new String[onLocation.size()];
                for (int i = 0; i < onLocation.size(); i++) {
                    strings[i] = onLocation.get(i).getDisplay();
                }
                setSelectList(editOrigin, strings);
                break;


            case "OffLocation":
                dialogTitle.setText(getResources().getText(R.string.booking_dialog_place));
                strings = new String[offLocation.size()];
                for (int i = 0; i < offLocation.size(); i++) {
                    strings[i] = offLocation.get(i).getDisplay();
                }
                setSelectList(editDestination, strings);
                break;


            case "Hours":
                dialogTitle.setText(getResources().getText(R.string.booking_dialog_hours));
                strings = new String[hoursList.size()];
                for (int i = 0; i < hoursList.size(); i++) {
                    strings[i] = hoursList.get(i).getDisplay();
                }
                setSelectList(editHours, strings);
                break;


            case "CarType":
                dialogTitle.setText(getResources().getText(R.string.booking_dialog_car_type));
                strings = new String[carTypeList.size()];
                for (int i = 0; i < carTypeList.size(); i++) {
                    strings[i] = carTypeList.get(i).getName();
                }
                setSelectList(editCarType, strings);
                break;


            case "Date":
                dialogTitle.setText(getResources().getText(R.string.booking_dialog_date));
                // The "date" tag tells the OK handler that the date step is showing; the button
                // reads next because a time step follows.
                btnDialogOk.setTag("date");
                btnDialogOk.setText(getResources().getText(R.string.next));

                // The picker opens on the last chosen date and refuses days before today.
                DatePicker datePicker = new DatePicker(new ContextThemeWrapper(activity, R.style.date_picker));
                datePicker.updateDate(year, month, day);
                datePicker.setMinDate(System.currentTimeMillis());
                dialogLayout.addView(datePicker);
                // Now plus ten minutes: the time picker's starting time and, when the chosen day
                // is that day, its earliest allowed time.
                calendar = Calendar.getInstance();
                calendar.add(Calendar.MINUTE, 10);

                btnDialogOk.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // The chosen date is kept in year, month and day so the picker reopens on
                        // it.
                        alertDialog.dismiss();
                        String tag = btnDialogOk.getTag().toString();

                        btnDialogOk.setText(getResources().getText(R.string.complete));

                        year = datePicker.getYear();
                        month = datePicker.getMonth();
                        day = datePicker.getDayOfMonth();

                        // Text becomes booking_title, a space, the date as yyyy/MM/dd with the
                        // zero-based month plus one, a space, then HH:mm once a time is set; 9:05
                        // is appended as 09:05.
                        StringBuilder builder = new StringBuilder(getString(R.string.booking_title) + " ");
                        builder.append(String.format("%d/%02d/%02d", datePicker.getYear(), datePicker.getMonth() + 1, datePicker.getDayOfMonth())).append(" ");
                        // The final true turns on 24-hour mode in this time picker library;
                        // editDate is written only in onTimeSet, so closing the time picker
                        // without a time leaves the date field as it was.
                        TimePickerDialog timePickerDialog = TimePickerDialog.newInstance(new TimePickerDialog.OnTimeSetListener() {
                            @Override
                            public void onTimeSet(TimePickerDialog view, int hourOfDay, int minute, int second) {
                                timeHour = hourOfDay;
                                timeMinute = minute;
                                builder.append(String.format("%02d:%02d", timeHour, timeMinute));
                                editDate.setText(builder.toString());
                            }
                        }, calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), true);
                        timePickerDialog.setAccentColor(activity.getResources().getColor(R.color.main_style));

                        timePickerDialog.setTitle(getResources().getString(R.string.booking_dialog_time));


                        // When the chosen date equals that of now + 10 minutes, times
                        // before it are blocked. Any other day allows the full day from 00:00.
                        if (year == calendar.get(Calendar.YEAR) && month == calendar.get(Calendar.MONTH)
                                && day == calendar.get(Calendar.DAY_OF_MONTH)) {

                            //重新設置最min 日期的時間
                            timePickerDialog.setMinTime(calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), 0);
                        } else {
                            //設置其他最min日期
                            timePickerDialog.setMinTime(0, 0, 0);
                        }

                        switch (tag) {
                            case "date":
                                // The date picker is removed before the time picker opens on the
                                // activity's fragment manager.
                                dialogLayout.removeAllViews();

                                timePickerDialog.show(activity.getSupportFragmentManager(), "");
                                break;
                        }
                    }
                });
                break;

            default:
                throw new IllegalStateException("Unexpected value: " + code);
        }

        // The dialog takes the full screen width with wrap-content height, and alertDialog now
        // refers to it for the list handlers.
        alertDialog = builder.create();
        alertDialog.show();
        Window window = alertDialog.getWindow();
        int height = ViewGroup.LayoutParams.WRAP_CONTENT;
        window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, height);
    }

    //選擇對話框
    private void setSelectList(final EditText editText, final String[] strings) {
        // A tap chooses an entry, so the OK button is hidden; the adapter is given the field's id,
        // which holds the index picked before.
        btnDialogOk.setVisibility(View.GONE);
        ListView listView = new ListView(activity);

        //建立layout參數，將對齊viewParent保持一致
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.CENTER_HORIZONTAL;

        listView.setLayoutParams(params);
        listView.setAdapter(new ListSelectAdapter(activity, R.layout.item_select_array, strings, editText.getId()));
        listView.setDivider(null);
        dialogLayout.addView(listView);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
                // The target field is recognised by comparing references.
                if (editText == editCarType) {
                    // A new car type resets passengers to 1 and baggage to 0, then
                    // setPlusBtnUnLocked with an empty key only re-checks the buttons against the
                    // new map.
                    hashMap = carTypeList.get(position).getHashMap();
                    carTypeId = carTypeList.get(position).getId();
                    maxPassenger = carTypeList.get(position).getMaxPassengers();
                    //初始化人數或行李數
                    textPassengerNum.setText("1");
                    textBaggageNum.setText("0");
                    //更新按鈕事件
                    setPlusBtnUnLocked("", hashMap);
                    // Label and index are written back; the index in the id is what later lookups
                    // such as hoursList.get(editHours.getId()) use.
                    editText.setText(strings[position]);
                    editText.setId(position);

                } else if (editText == editOrigin) {//起點
                    // Fixed places go straight into point, with no geocoding.
                    point.set(0, onLocation.get(position));
                    editText.setText(strings[position]);
                    editText.setId(position);

                } else if (editText == editDestination) {//終點
                    point.set(point.size() - 1, offLocation.get(position));
                    editText.setText(strings[position]);
                    editText.setId(position);

                } else if (editText == editHours) {//預約時數
                    hours = hoursList != null ? hoursList.get(position).getHours() : 0;
                    editText.setText(strings[position]);
                    editText.setId(position);
                }

                // The picker closes after any choice.
                alertDialog.dismiss();
            }
        });
    }

    //輸入起訖點dialog
    private void toEditAddress(int target) {
        // Lock flags are true when that end has a fixed list; the full stop list, midway cap,
        // target index, canned messages and note go along, and the edited list returns under
        // REQUEST_ADDRESS.
        Boolean isOriginLock = onLocation != null;
        Boolean isDestLock = offLocation != null;

        Intent intent = new Intent(activity, PlaceActivity.class);
        Bundle pData = new Bundle();
        pData.putSerializable("point", point);
        pData.putInt("midWaysCount", bookingSetting.getMidWaysCount());
        pData.putBoolean("isOriginLock", isOriginLock);
        pData.putBoolean("isDestLock", isDestLock);
        pData.putInt("target", target);
        pData.putSerializable("disp_msg", dispMsg);
        pData.putString("addr_desc", addrDesc);
        intent.putExtras(pData);
        startActivityForResult(intent, REQUEST_ADDRESS);
    }

    //自動計算人與行李
    private void setPlusBtnLocked(String key, HashMap<Integer, Integer> hashMap) {
        // Handles a plus tap: re-enables the matching minus button, adds one to the count, then
        // disables plus buttons that have reached their limits. A null map changes nothing.
        if (hashMap != null) {
            switch (key) {
                case "PassengerPlus":
                    btnPassengerMinus.setBackgroundResource(R.drawable.ic_minus_btn);
                    btnPassengerMinus.setEnabled(true);

                    //人數加一
                    textPassengerNum.setText((Integer.valueOf(textPassengerNum.getText().toString()) + 1) + "");
                    break;

                case "BaggagePlus":
                    btnBaggageMinus.setBackgroundResource(R.drawable.ic_minus_btn);
                    btnBaggageMinus.setEnabled(true);

                    //行李加一
                    textBaggageNum.setText((Integer.parseInt(textBaggageNum.getText().toString()) + 1) + "");
                    break;
            }

            // maxBaggage is the map's allowance for the new passenger count; in Delivery mode the
            // passenger text starts at 0, so the 0 entry is used.
            passengerNum = Integer.parseInt(textPassengerNum.getText().toString());
            maxBaggage = hashMap.get(passengerNum);
            baggageNum = Integer.parseInt(textBaggageNum.getText().toString());

            // Passenger plus locks once the car type's passenger cap is reached.
            if (passengerNum == maxPassenger) {
                btnPassengerPlus.setBackgroundResource(R.drawable.ic_plus_translucent_btn);
                btnPassengerPlus.setEnabled(false);
            }

            // Baggage plus locks once baggage reaches the allowance, and passenger plus may then
            // lock as well.
            if (baggageNum >= maxBaggage) {
                btnBaggagePlus.setBackgroundResource(R.drawable.ic_plus_translucent_btn);
                btnBaggagePlus.setEnabled(false);

                int result = 0;
                if (bookingType.equals("Delivery")) {

                    if (hashMap.get(0).equals(maxBaggage)) {
                        result = maxBaggage;
                    }
                } else {

                    // result becomes the highest passenger count whose allowance equals the
                    // current one. With map {1:3, 2:3, 3:2}, 2 passengers and 3 bags, maxBaggage
                    // is 3 and result is 2, equal to the passenger count, so passenger plus is
                    // disabled because a third passenger maps to a different allowance.
                    for (int i = 1; i <= hashMap.size(); i++) {
                        if (hashMap.get(i).equals(maxBaggage)) {
                            result = i;
                        }

                    }
                }

                if (result == Integer.valueOf(textPassengerNum.getText().toString())) {
                    btnPassengerPlus.setBackgroundResource(R.drawable.ic_plus_translucent_btn);
                    btnPassengerPlus.setEnabled(false);
                }
            }
        }
    }

    //取消計算人與行李
    private void setPlusBtnUnLocked(String key, HashMap<Integer, Integer> hashMap) {
        // Handles a minus tap, or with an empty key just a re-check: re-enables the matching plus
        // button, subtracts one, disables minus buttons at their minimum, then re-enables plus
        // buttons whose limits are no longer met.
        if (hashMap != null) {
            switch (key) {
                case "PassengerMinus":
                    btnPassengerPlus.setBackgroundResource(R.drawable.ic_plus_btn);
                    btnPassengerPlus.setEnabled(true);

                    //人數減一
                    textPassengerNum.setText((Integer.parseInt(textPassengerNum.getText().toString()) - 1) + "");
                    break;

                case "BaggageMinus":
                    btnBaggagePlus.setBackgroundResource(R.drawable.ic_plus_btn);
                    btnBaggagePlus.setEnabled(true);

                    //行李減一
                    textBaggageNum.setText((Integer.parseInt(textBaggageNum.getText().toString()) - 1) + "");
                    limitPassengerMin();
                    break;
            }

            limitPassengerMin();
            passengerNum = Integer.valueOf(textPassengerNum.getText().toString());
            maxBaggage = hashMap.get(passengerNum);
            baggageNum = Integer.parseInt(textBaggageNum.getText().toString());

            // Plus buttons come back only while baggage is under the allowance. With map {1:3,
            // 2:3, 3:2}, a cap of 4, 3 passengers and 2 bags, removing a bag leaves 1 below 2, so
            // baggage plus is enabled, and 3 below 4 enables passenger plus.
            if (baggageNum < maxBaggage) {
                btnBaggagePlus.setBackgroundResource(R.drawable.ic_plus_btn);
                btnBaggagePlus.setEnabled(true);

                if (passengerNum < maxPassenger) {
                    btnPassengerPlus.setBackgroundResource(R.drawable.ic_plus_btn);
                    btnPassengerPlus.setEnabled(true);
                }
            }
        }
    }

    private void limitPassengerMin() {
        // Disables passenger minus at 1 and baggage minus at the type's floor, 1 for Delivery and
        // 0 otherwise; it only disables, and the plus handlers re-enable.
        if (Integer.valueOf(textPassengerNum.getText().toString()) == 1) {
            btnPassengerMinus.setBackgroundResource(R.drawable.ic_minus_translucent_btn);
            btnPassengerMinus.setEnabled(false);
        }
        int v = bookingType.equals("Delivery") ? 1 : 0;
        if (Integer.valueOf(textBaggageNum.getText().toString()) == v) {
            btnBaggageMinus.setBackgroundResource(R.drawable.ic_minus_translucent_btn);
            btnBaggageMinus.setEnabled(false);
        }
    }

    //駕駛留言
    private void setDriverMessage() {
        // Canned messages become text through UiHelper.Map2Str, then the note follows after a
        // full-width comma, so canned text A and note B give "A，B". An empty result shows the
        // default prompt instead.
        driverMessage = new StringBuilder();

        if (dispMsg != null && dispMsg.size() > 0) {
            String msgPs = UiHelper.Map2Str(dispMsg);
            driverMessage.append(msgPs);
        }

        if (addrDesc != null && addrDesc.length() > 0) {
            if (driverMessage.length() > 0) {
                driverMessage.append("，");
            }
            driverMessage.append(addrDesc);
        }


        if (driverMessage.length() == 0) {//沒有留言
            btnDriverMsg.setText(getString(R.string.booking_dispatch_driver_message));

            // The colour depends only on the app type, green for "173" and red otherwise, in both
            // branches.
            if ("173".equals(getString(R.string.appTypeNew))) {
                btnDriverMsg.setTextColor(getResources().getColor(R.color.green));
            } else {
                btnDriverMsg.setTextColor(getResources().getColor(R.color.red));
            }

        } else {//填入留言
            btnDriverMsg.setText(driverMessage);

            if ("173".equals(getString(R.string.appTypeNew))) {
                btnDriverMsg.setTextColor(getResources().getColor(R.color.green));
            } else {
                btnDriverMsg.setTextColor(getResources().getColor(R.color.red));
            }

        }
    }

    private void setOtherFees() {
        // With no fees in the setting the section is hidden. Otherwise fees are indexed by id, and
        // each gets a bold CheckBox whose view id is the fee id.
        if (bookingSetting.getOtherFees() != null) {
            otherFeeLayout.setVisibility(View.VISIBLE);

            for (int i = 0; i < bookingSetting.getOtherFees().size(); i++) {
                otherFeesHashMap.put(bookingSetting.getOtherFees().get(i).getId(), bookingSetting.getOtherFees().get(i));
            }

            for (int i = 0; i < bookingSetting.getOtherFees().size(); i++) {
                TableRow tableRow = new TableRow(activity);
                TableRow.LayoutParams params = new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT);
                params.bottomMargin = 15;
                tableRow.setLayoutParams(params);


                CheckBox checkBox = new CheckBox(activity);
                checkBox.setId(bookingSetting.getOtherFees().get(i).getId());
                checkBox.setText(bookingSetting.getOtherFees().get(i).getName());
                checkBox.setTextSize(14);
                checkBox.setTypeface(null, Typeface.BOLD);
                checkBox.setButtonDrawable(R.drawable.booking_checkbox);
                checkBox.setPadding(20, 5, 0, 15);
                tableRow.addView(checkBox);
                checkBoxLayout.addView(tableRow);

                checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        if (isChecked) {
                            // The view id leads back to the fee object; checking adds it to
                            // otherFees and unchecking removes it, and that list is what the
                            // request and the estimate page receive.
                            otherFees.add(otherFeesHashMap.get(checkBox.getId()));
                        } else {
                            otherFees.remove(otherFeesHashMap.get(checkBox.getId()));
                        }
                    }
                });
            }

        }else {
            otherFeeLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Routes an estimate reply by status: "Ok" goes on, possibly after a warning; "Err" with
     * estimated hours offers to switch hours; anything else shows the message.
     */
    private void getEstimate(final BookingEstimate estimate) {


        if (estimate.getStatus().equals("Ok")) {

            // A non-empty alert string gets a dialog whose two buttons either open the booking
            // state list or go on to the estimate page.
            if (estimate.getBookingEstimateAlertString() != null && estimate.getBookingEstimateAlertString().length() > 0) {
                JDialog.showDialog(activity, getString(R.string.note),
                        estimate.getBookingEstimateAlertString(),
                        getString(R.string.booking_check_state),
                        getString(R.string.booking_note_old_order_continue),
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                toBookingStateList();
                            }
                        }, true,
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                getBookingInfo(estimate);
                            }
                        }, -1);
            } else {
                getBookingInfo(estimate);
            }

        } else if (estimate.getStatus().equals("Err") && estimate.getEstHours() > 0) {
            // The reply's estimated hours drive the change-hours button in showInvalidDialog.
            showInvalidDialog(estimate.getMsg(), estimate.getEstHours());
        } else {
            showInvalidDialog(estimate.getMsg(), 0);
        }
    }

    private void toBookingStateList() {
        // Opens BookingStateList with empty arguments through startFragment; the callback it
        // registers afterwards does nothing.
        BookingStateList nextFragment = new BookingStateList();
        Bundle bundle = new Bundle();
        nextFragment.setArguments(bundle);
        startFragment(nextFragment, "bookingState");

        nextFragment.setCallBackData(new BookingStateList.CallBackData() {

            @Override
            public void callBackData() {
            }
        });
    }

    private void getBookingInfo(BookingEstimate estimate) {
        // Passes the estimate page the reply, type, the same date chosen for the request, stops,
        // inTime, memo, hours through editHours' stored index, counts, car type, fees and the full
        // receiver map.
        BookingEstimateFragment nextFragment = new BookingEstimateFragment();
        Bundle bundle = new Bundle();
        bundle.putSerializable("bookingEstimate", estimate);
        bundle.putString("type", bookingSetting.getTypes());
        bundle.putString("date", inTime.equals(getString(R.string.booking_delivery_select_time)) ? currentDate : date);
        bundle.putSerializable("point", point);
        bundle.putString("inTime", inTime);
        bundle.putSerializable("memo", "".equals(driverMessage.toString()) ? "" : driverMessage.toString());
        bundle.putInt("hours", hoursList != null && hoursList.get(editHours.getId()) != null
                ? hoursList.get(editHours.getId()).getHours()
                : 0);
        bundle.putInt("passengers", Integer.valueOf(textPassengerNum.getText().toString()));
        bundle.putInt("baggage", Integer.valueOf(textBaggageNum.getText().toString()));
        bundle.putInt("carTypeId", carTypeId);
        bundle.putSerializable("otherFees", otherFees);
        bundle.putSerializable("receiverInfoMapSave", receiverInfoMapSave);
        nextFragment.setArguments(bundle);
        startFragment(nextFragment, "bookingEstimateFragment");
    }

    private void showInvalidDialog(String strMsg, double estimateHours) {

        // A non-zero estimateHours adds a button that switches the hours pick; zero shows the
        // message with a single OK button.
        if (estimateHours != 0) {
            // Hours are rounded up to a whole number, so 2.3 gives "3", which replaces @hours in
            // the button label.
            final String strHours = String.valueOf((int) Math.ceil(estimateHours));
            String changeHours = getString(R.string.booking_note_change_hours).replace("@hours", strHours);

            JDialog.showDialog(activity, getString(R.string.note), strMsg,
                    getString(R.string.cancel), changeHours, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    }, true, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            // The hours entry whose value text equals that number becomes the
                            // selection, with text, hours and index set as a picker tap would set
                            // them; with no match nothing is changed.
                            for (int i = 0; i < hoursList.size(); i++) {

                                if (strHours.equals(String.valueOf(hoursList.get(i).getHours()))) {
                                    editHours.setText(hoursList.get(i).getDisplay());
                                    hours = hoursList.get(i).getHours();
                                    editHours.setId(i);
                                    dialog.dismiss();
                                }
                            }
                        }
                    }, -1);
        } else {
            JDialog.showDialog(activity, getString(R.string.note), strMsg, -1, getString(R.string.ok),
                    new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
        }

    }

    //隱藏虛擬鍵盤
    private void hideKeyboard() {
        InputMethodManager imm =
                (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);

        // Find the currently focused view, so we can grab the correct window token from it.
        View view = activity.getCurrentFocus();
        // If no view currently has focus, create a new one, just so we can grab a window token from it
        if (view == null) {
            view = new View(activity);
        }
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    //起訖點反地址轉回gps
    private void doAddressToGPS(Address tmp, int target) {
        // Looks up the address text with Geocoding, using the map API type from the app settings,
        // and copies country, district, street and postal code onto the same Address before
        // storing it at target. A null result leaves point as it was, and the loading dialog is
        // cancelled either way.
        JDialog.showLoading(activity, getString(R.string.wating));

        OnTaskCompleted onTaskCompleted = new OnTaskCompleted() {

            @Override
            public void onTaskCompleted(Object addr) {
                JDialog.cancelLoading();

                if (addr != null) {
                    tmp.setCountry(((Address) addr).getCountry());
                    tmp.setDistrict(((Address) addr).getDistrict());
                    tmp.setStreet(((Address) addr).getStreet());
                    tmp.setPostalCode(((Address) addr).getPostalCode());
                    point.set(target, tmp);
                }
            }
        };

        Geocoding geocoding = new Geocoding(app, onTaskCompleted, app.getMapApiSetting().getType());
        String[] put = {tmp.getAddress()};
        geocoding.executeOnExecutor(TASK_EXECUTOR, put);
    }

    /**
     * 中間站點
     *
     * @param point
     */
    public void setPoint(ArrayList<Address> point) {
        //先清空
        if (pointLayout != null) {
            // Redraws everything from the given list, so the old midway rows are cleared first.
            pointLayout.removeAllViews();
        }

        // Add-stop stays visible only while the midway count, size - 2, is below the cap; with a
        // cap of 2 and size 4 it is hidden.
        if ((point.size() - 2) >= bookingSetting.getMidWaysCount()) {
            btnAddPoint.setVisibility(View.GONE);
        } else {
            btnAddPoint.setVisibility(View.VISIBLE);
        }

        // Ends update their edit fields, or clear them when null; each non-null midway gets an
        // inflated row, and a null midway gets none.
        for (int j = 0; j < point.size(); j++) {
            if (j == 0 || j == point.size() - 1) {
                if (point.get(j) != null) {

                    updateAddress(point.get(j), j);

                } else {
                    if (j == 0) {
                        editOrigin.setText("");
                    } else if (j == point.size() - 1) {
                        editDestination.setText("");
                    }
                }
            } else {
                if (point.get(j) != null) {
                    // For a midway, updateAddress only stores or geocodes the address, since it
                    // has no end field to write.
                    updateAddress(point.get(j), j);

                    //中間站點
                    LayoutInflater inflater = LayoutInflater.from(activity);
                    View v = inflater.inflate(R.layout.item_booking_point, null);

                    LinearLayout layout = v.findViewById(R.id.midway_receiver_info_layout);
                    MtaxiButton btnMidAddInfo = v.findViewById(R.id.btn_midway_add_info);
                    final TextView textPoint = v.findViewById(R.id.edit_midway);
                    final TextView textMidwayInfo = v.findViewById(R.id.text_midway_info);
                    TextView title = v.findViewById(R.id.text_midway);

                    // Delivery rows show receiver info controls with the delivery midway title and
                    // the text saved for that index.
                    if (bookingType.equals("Delivery")) {
                        title.setText(getString(R.string.booking_delivery_title_midway));
                        destReceiverInfoLayout.setVisibility(View.VISIBLE);
                        layout.setVisibility(View.VISIBLE);
                        setReceiverInfo(j, textMidwayInfo);
                    }

                    textPoint.setText(point.get(j).getDisplay());
                    pointLayout.addView(v);

                    // The loop index is captured so each row edits the address and receiver info
                    // for its own position.
                    final int finalJ = j;
                    textPoint.setOnClickListener(new OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            setAddress(finalJ);
                        }
                    });
                    btnMidAddInfo.setOnClickListener(new OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            showReceiverInfoAlert(finalJ, textMidwayInfo, getReceiverInfoSave(finalJ));
                        }
                    });
                }
            }
        }
    }

    private void updateName() {
        // Reads phone for the submit check and builds the contact line as full name, a space, then
        // the phone; with no names it is a space and the phone.
        phone = app.getMemberProfile().getPhone();
        StringBuilder fullName = new StringBuilder(
                app.getMemberProfile().getFamilyName().length() <= 0
                        && app.getMemberProfile().getName().length() <= 0 ?
                        "" : app.getMemberProfile().getFamilyName() +
                        app.getMemberProfile().getName() + "\b" +
                        app.getMemberProfile().getTitleString());

        fullName.append(" ").append(phone);
        editContact.setText(fullName.toString());
    }

    private void setDelivery() {

        // Delivery mode only: shows receiver info on both ends, loads the origin receiver line
        // from preferences or builds it from the profile, hides the driver message, car type and
        // passenger controls, and starts at 0 passengers and 1 package.
        if (bookingType.equals("Delivery")) {

            destReceiverInfoLayout.setVisibility(View.VISIBLE);
            originReceiverInfoLayout.setVisibility(View.VISIBLE);

            if (sharedPreferences.contains("bookingOriginInfo")) {
                textOriginInfo.setText(sharedPreferences.getString("bookingOriginInfo", ""));
                receiverInfoMap.put(0, sharedPreferences.getString("bookingOriginInfo", ""));
                receiverInfoMapSave.put(0, sharedPreferences.getString("bookingOriginInfo", ""));
            } else {
                StringBuilder fullName = new StringBuilder(
                        app.getMemberProfile().getFamilyName().length() <= 0
                                && app.getMemberProfile().getName().length() <= 0 ?
                                "" : app.getMemberProfile().getFamilyName() +
                                app.getMemberProfile().getName() + "\b" +
                                app.getMemberProfile().getTitleString());

                // The built line is name︱phone, or the phone alone with no name; it goes into both
                // receiver maps under index 0.
                fullName.append(fullName.length() > 0 ? "︱" : "").append(phone);

                textOriginInfo.setText(fullName.toString());
                receiverInfoMap.put(0, fullName.toString());
                receiverInfoMapSave.put(0, fullName.toString());
            }

            btnDriverMsg.setVisibility(View.GONE);
            carTypeLayout.setVisibility(View.GONE);
            passengerLayout.setVisibility(View.GONE);
            textTitlePassenger.setText(getString(R.string.booking_title_package_number));
            textBaggageDesc.setText(R.string.booking_title_baggage_delivery);
            textBaggageDesc.setTextSize(13);

            // Baggage starts at 1, the Delivery floor that limitPassengerMin checks.
            textBaggageNum.setText("1");
            textPassengerNum.setText("0");
        }
    }

    //送貨立即寄送
    private void setDeliveryInstant() {
        bottomSheetDialog.dismiss();
        // Closes the sheet and moves the check mark: on instant when inTime holds the select-time
        // label, on the scheduled option otherwise.
        if (inTime.equals(getString(R.string.booking_delivery_select_time))) {
            btnDeliveryInstant.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_box_check, 0);
            btnDeliverySelectDate.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_box_no_check, 0);
        } else {
            btnDeliveryInstant.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_box_no_check, 0);
            btnDeliverySelectDate.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_box_check, 0);
        }
    }

    private void setDeliveryInstantBottomSheet() {
        // Built once in init and reused; the editDate click only shows it.
        bottomSheetDialog = new BottomSheetDialog(activity);
        LayoutInflater inflater = LayoutInflater.from(activity);
        View view = inflater.inflate(R.layout.slide_select_time, null);

        btnDeliveryInstant = view.findViewById(R.id.btn_delivery_instant);
        btnDeliverySelectDate = view.findViewById(R.id.btn_delivery_select_date);

        bottomSheetDialog.setContentView(view);
        bottomSheetDialog.dismiss();


        btnDeliveryInstant.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {

                // Instant sending puts the label into inTime and editDate, which the submit code
                // reads as a flag, and stamps the current time in the default locale.
                inTime = getString(R.string.booking_delivery_select_time);
                editDate.setText(inTime);
                currentDate = new SimpleDateFormat("yyyy/MM/dd HH:mm", Locale.getDefault()).format(new Date());
                setDeliveryInstant();
            }
        });

        btnDeliverySelectDate.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // Clearing inTime marks a scheduled delivery; the date and time pickers then fill
                // editDate.
                inTime = "";
                setSelectDialog("Date");
                setDeliveryInstant();
            }
        });
    }

    /**
     * Opens a form for the receiver's name, phone and floor at a stop: target selects the title
     * and map key, textInfo is a midway row's label, and info is the saved name︱phone︱floor text.
     */
    private void showReceiverInfoAlert(final int target, final TextView textInfo, String info) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.picker_dialog);
        LayoutInflater inflater = activity.getLayoutInflater();
        View view = inflater.inflate(R.layout.item_delivery_receiver_info, null);
        builder.setView(view);

        textReceiverTitle = view.findViewById(R.id.text_receiver_title);
        editReceiverAddress = view.findViewById(R.id.edit_receiver_address);
        editReceiverFloor = view.findViewById(R.id.edit_receiver_floor);
        editReceiverPhone = view.findViewById(R.id.edit_receiver_phone);
        editReceiverName = view.findViewById(R.id.edit_receiver_name);
        btnReceiverComplete = view.findViewById(R.id.btn_receiver_complete);

        if (target == 0) {
            textReceiverTitle.setText(getString(R.string.booking_delivery_origin_receiver_title));
        } else if (target == point.size() - 1) {
            textReceiverTitle.setText(getString(R.string.booking_delivery_dest_receiver_title));
        } else {
            textReceiverTitle.setText(getString(R.string.booking_delivery_midway_receiver_title));
        }

        // The stop's address is shown at half opacity.
        if (point.get(target) != null) {
            editReceiverAddress.setText(point.get(target).getDisplay());
            editReceiverAddress.setAlpha(.5f);
        }

        if (info != null && info.length() > 0) {
            // split drops trailing empty strings, hence the length checks: "A︱︱3F" gives ["A", "",
            // "3F"], while "A︱︱" gives only ["A"].
            String[] tmp = info.split("︱");
            if (tmp.length > 0) {
                editReceiverName.setText(tmp[0]);
            }
            if (tmp.length > 1) {
                editReceiverPhone.setText(tmp[1]);
            }
            if (tmp.length > 2) {
                editReceiverFloor.setText(tmp[2]);
            }
        }

        btnReceiverComplete.setOnClickListener(v -> {
            StringBuilder receiverInfo1 = new StringBuilder(editReceiverName.getText());
            StringBuilder receiverInfoString = new StringBuilder(editReceiverName.getText());

            // The full form always has three fields: name A with no phone and floor 3F gives
            // "A︱︱3F" here and "A︱3F" in the display form below.
            receiverInfoString.append("︱").append(editReceiverPhone.getText()).append("︱").append(editReceiverFloor.getText());
            if (editReceiverPhone.getText().length() > 0) {

                receiverInfo1.append(receiverInfo1.length() > 0 ? "︱" : "").append(editReceiverPhone.getText());
            }
            if (editReceiverFloor.getText().length() > 0) {
                receiverInfo1.append(receiverInfo1.length() > 0 ? "︱" : "").append(editReceiverFloor.getText());
            }

            // Only origin info goes to preferences, in display form, so setDelivery shows it again
            // next time.
            if (target == 0) {
                sharedPreferences.edit().putString("bookingOriginInfo", receiverInfo1.toString()).apply();
                textOriginInfo.setText(receiverInfo1.toString());

            } else if (target == point.size() - 1) {
                textDestInfo.setText(receiverInfo1.toString());
            } else {
                if (textInfo != null) {
                    textInfo.setText(receiverInfo1.toString());
                }
            }

            // Both maps use the stop's position in point as key, not the address itself.
            receiverInfoMap.put(target, receiverInfo1.toString());
            receiverInfoMapSave.put(target, receiverInfoString.toString());
            alertDialog.dismiss();
        });


        alertDialog = builder.create();
        alertDialog.show();

        Window window = alertDialog.getWindow();
        int height = ViewGroup.LayoutParams.WRAP_CONTENT;
        window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, height);

    }

    private void setReceiverInfo(int target, TextView textInfo) {
        // Sets textInfo to the display text stored for target and leaves it unchanged when nothing
        // non-empty is stored.
        if (receiverInfoMap != null && receiverInfoMap.size() > 0) {
            for (int key : receiverInfoMap.keySet()) {
                infoMsg = receiverInfoMap.get(key);
                if (key == target && infoMsg.length() > 0) {
                    textInfo.setText(infoMsg);
                }
            }
        }
    }


    private String getReceiverInfoSave(int target) {
        // Returns the full-form text stored for target, or an empty string when nothing non-empty
        // is stored.
        String info = "";
        if (receiverInfoMapSave != null && receiverInfoMapSave.size() > 0) {
            for (int key : receiverInfoMapSave.keySet()) {
                String value = receiverInfoMapSave.get(key);
                if (key == target && value.length() > 0) {
                    info = value;
                }
            }
        }

        return info;
    }

    private void doPositionToAddress(LatLng gps) {
        // Reverse geocodes a coordinate and, on a non-null result, passes the reply's address to
        // updateAddress as the origin.
        OnTaskCompleted doneHandler = new OnTaskCompleted() {

            @Override
            public void onTaskCompleted(Object result) {
                if (result != null) {
                    updateAddress(((ReverseGeocoding.Response) result).getAddress(), 0);
                }
            }
        };

        ReverseGeocoding reverseGeocoding = new ReverseGeocoding(app, doneHandler,
                app.getMapApiSetting().getType());

        reverseGeocoding
                .executeOnExecutor(TASK_EXECUTOR,
                        gps);

    }

    /**
     * Created with the fragment, so it already exists when init registers it with getLastLocation.
     */
    private OnSuccessListener<Location> retargetGetLocationSuccessListener = new OnSuccessListener<Location>() {
        @Override
        public void onSuccess(Location location) {
            // Got last known location. In some rare situations this can be null.
            if (location != null) {
                LatLng gps = new LatLng(location.getLatitude(), location.getLongitude());
                doPositionToAddress(gps);
            }
        }
    };


    /**
     * Cancels the loading dialog shown at submit, then hands a reply to getEstimate or, on null,
     * shows the no-response message.
     */
    private OnTaskCompleted<BookingEstimate> getBookingEstimateHandler = new OnTaskCompleted<BookingEstimate>() {

        @Override
        public void onTaskCompleted(BookingEstimate result) {
            JDialog.cancelLoading();
            if (result != null) {
                getEstimate(result);
            } else {
                showInvalidDialog(getString(R.string.no_resp), 0);
            }
        }
    };

    /**
     * Empty public constructor, which the platform needs to recreate fragments; data comes in
     * through newInstance arguments.
     */
    public BookingFragment() {
    }

    /**
     * The keys set here are the ones init reads back.
     */
    public static BookingFragment newInstance(Address currentAddr, BookingSetting bookingSetting, boolean isToList) {
        Bundle args = new Bundle();
        args.putSerializable("currentAddr", currentAddr);
        args.putSerializable("bookingSetting", bookingSetting);
        args.putBoolean("isToList", isToList);

        BookingFragment fragment = new BookingFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * The form BookingMainActivity builds its pages with. This form reads only the origin (the
     * first entry of point, null when point is null or empty), the setting and isToList; the
     * other values stay with BookingMainActivity.
     */
    public static BookingFragment newInstance(ArrayList<Address> point, BookingSetting bookingSetting, boolean isToList,
                                              String msgCallcar, boolean isBookOnly, int addBookingTime,
                                              BookingRemind bookingRemind, String airportTerminal, PayMethod selectedPaymethod,
                                              String promoCode, boolean back) {
        return newInstance(point != null && point.size() > 0 ? point.get(0) : null, bookingSetting, isToList);
    }
}
