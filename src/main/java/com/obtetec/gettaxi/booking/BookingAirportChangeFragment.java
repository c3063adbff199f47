/*
 * Lets the user change an existing airport pickup booking and submit the change. onCreateView
 * looks up the views, wires the listeners, then init reads the BookingState argument, fills the
 * form from it and loads the pickup points shown under the origin in the background. The pickers,
 * the counters and the destination screen all edit shared state: point (origin and destination),
 * airportNumber, calendar and the four count text views. The Complete button reads all of that to
 * build one DoAirportPickupB320 request. After a reply whose status is "Ok", a dialog appears, and
 * its button runs the optional callback and closes the screen.
 */
package com.obtetec.gettaxi.booking;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.obtetec.gettaxi.BaseFragment;
import com.obtetec.gettaxi.OnTaskCompleted;
import com.obtetec.gettaxi.R;
import com.obtetec.gettaxi.adapter.BookingOriginAdapter;
import com.obtetec.gettaxi.asynctask.DoAirportPickupB320;
import com.obtetec.gettaxi.asynctask.GetBookingAirportPickupList;
import com.obtetec.gettaxi.callcar.PlaceActivity;
import com.obtetec.gettaxi.data.Address;
import com.obtetec.gettaxi.data.BookingState;
import com.obtetec.gettaxi.view.MtaxiButton;
import com.obtetec.util.ClickableRecyclerView;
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
 * Counts are held only as text in the count views, and every handler parses them back with
 * Integer.valueOf or parseInt, so each of those views must always hold a plain integer.
 */
public class BookingAirportChangeFragment extends BaseFragment {

    /**
     * The inflated layout; findView looks up every child through it, so onCreateView must assign
     * it first.
     */
    public View root;
    /**
     * Stays null until the pickup list reply arrives in getBookingAirportPickupList, so the origin
     * list has no rows to click before then.
     */
    public BookingOriginAdapter bookingOriginAdapter;

    public MtaxiButton btnBack;
    public MtaxiButton btnComplete;

    public TextView textName;
    public EditText editOrigin;
    public ClickableRecyclerView listOrigin;
    public EditText editDestination;
    public MtaxiButton btnPayMethod;
    public MtaxiButton btnPassengerMinus;
    public MtaxiButton btnPassengerPlus;
    public MtaxiButton btnSmallBaggageMinus;
    public MtaxiButton btnSmallBaggagePlus;
    public MtaxiButton btnMediumBaggageMinus;
    public MtaxiButton btnMediumBaggagePlus;
    public MtaxiButton btnLargeBaggageMinus;
    public MtaxiButton btnLargeBaggagePlus;
    public TextView textSmallBaggageNumber;
    public TextView textMediumBaggageNumber;
    public TextView textLargeBaggageNumber;
    public TextView textPassengerNum;


    public BookingState bookingState;

    /**
     * Origin at index 0 and destination at index 1, added in setDetail. It is sent whole with the
     * request and handed to PlaceActivity, whose result replaces only index 1.
     */
    public ArrayList<Address> point = new ArrayList<>();

    /**
     * Only the pickup entries whose display text contains 桃園; it is rebuilt from scratch on each
     * list reply.
     */
    public ArrayList<Address> airportPickupList;

    /**
     * One-based position of the chosen pickup. It starts from the booking's pickup type and
     * becomes position + 1 on a list click; the value 1 selects the first row and any other value
     * the second.
     */
    public int airportNumber = 0;
    /**
     * Optional; when set, it is called once after a successful change, just before finish.
     */
    public CallBackData callBackData;

    /**
     * Ceiling used by the baggage minus handlers, which assign 4 each time; the plus handlers and
     * setLimit compare against a literal 4 instead.
     */
    public int maxBaggage;
    /**
     * Scratch values that the counter handlers parse from the text views; the text itself stays
     * the real count.
     */
    public int baggageNum;
    public int passengerNum;
    public TextView textDate;
    /**
     * Date parts of the last confirmed time, with month zero-based as Calendar.MONTH gives it.
     * They seed the date picker when its dialog is first built.
     */
    public int year, month, day, hour, min;
    public View viewDate;
    /**
     * Built on the first showDateTimePicker call and then reused, so it keeps the user's last
     * choice between openings.
     */
    public AlertDialog dialogDateTimePicker;

    /**
     * Time chosen in the time picker but not yet confirmed; it is copied into hour and min only
     * when Confirm is pressed.
     */
    public int timeHour, timeMinute;
    /**
     * Pickup time sent by Complete: the parsed booking time, or the current time when parsing
     * fails, overwritten on each Confirm.
     */
    public Calendar calendar;

    /**
     * Order matters here: setListener and init use views that findView looks up, and init then
     * fills those views from the arguments.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        root = inflater.inflate(R.layout.fragment_booking_airport_change, container, false);
        findView();
        setListener();
        init();
        return root;
    }

    private void findView() {
        btnBack = root.findViewById(R.id.btn_back);
        btnComplete = root.findViewById(R.id.btn_complete);
        viewDate = root.findViewById(R.id.view_date);
        textDate = root.findViewById(R.id.text_date);
        textName = root.findViewById(R.id.text_name);
        editOrigin = root.findViewById(R.id.edit_origin);
        listOrigin = root.findViewById(R.id.list_origin);
        editDestination = root.findViewById(R.id.edit_destination);
        btnPayMethod = root.findViewById(R.id.btn_paymethod);
        btnPassengerMinus = root.findViewById(R.id.btn_passenger_minus);
        btnPassengerPlus = root.findViewById(R.id.btn_passenger_plus);
        btnSmallBaggageMinus = root.findViewById(R.id.btn_small_baggage_minus);
        btnSmallBaggagePlus = root.findViewById(R.id.btn_small_baggage_plus);
        btnMediumBaggageMinus = root.findViewById(R.id.btn_medium_baggage_minus);
        btnMediumBaggagePlus = root.findViewById(R.id.btn_medium_baggage_plus);
        btnLargeBaggageMinus = root.findViewById(R.id.btn_large_baggage_minus);
        btnLargeBaggagePlus = root.findViewById(R.id.btn_large_baggage_plus);
        textSmallBaggageNumber = root.findViewById(R.id.text_small_baggage_number);
        textMediumBaggageNumber = root.findViewById(R.id.text_medium_baggage_number);
        textLargeBaggageNumber = root.findViewById(R.id.text_large_baggage_number);
        textPassengerNum = root.findViewById(R.id.text_passenger_number);
    }

    private void setListener() {
        // Back closes the screen without sending anything.
        btnBack.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        btnComplete.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // The reply handler runs JDialog.cancelLoading for every reply. It shows the
                // success dialog only for a non-null reply whose status equals "Ok", so any other
                // reply leaves the screen open with the form unchanged.
                DoAirportPickupB320 doAirportPickupB320 = new DoAirportPickupB320(app, new OnTaskCompleted<DoAirportPickupB320.Response>() {
                    @Override
                    public void onTaskCompleted(DoAirportPickupB320.Response response) {
                        JDialog.cancelLoading();
                        if (response != null && response.getStatus().equals("Ok")) {
                            JDialog.showDialog(activity, app.getString(R.string.note), app.getString(R.string.booking_airport_change_success),
                                    AlertDialog.BUTTON_POSITIVE, app.getString(R.string.call_case_to_record),
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialogInterface, int i) {
                                            dialogInterface.dismiss();
                                            // The callback runs before finish so the caller can
                                            // act while this fragment is still attached.
                                            if (callBackData != null) {
                                                callBackData.callbackData();
                                            }
                                            finish();
                                        }
                                    });
                        }
                    }
                });
                // Locale.US keeps ASCII digits whatever the device locale. The picked 9:05
                // would be sent as "...T09:05:00".
                SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);

                // A fresh single-thread executor is created per press. shutdown right after
                // submitting still lets the queued task run; it only refuses further tasks, so the
                // thread ends when the request is done.
                ExecutorService executor = Executors.newSingleThreadExecutor();
                // Arguments go in Request's order: time, airportNumber, point, name, then
                // passengers, large, medium and small counts (not the button order), then the pin
                // as a string. The time comes from calendar, so if the picker is never confirmed
                // the booking's original time is sent.
                doAirportPickupB320.executeOnExecutor(executor,
                        doAirportPickupB320.new Request(df.format(calendar.getTime()), airportNumber, point,
                                bookingState.getName(),
                                Integer.valueOf(textPassengerNum.getText().toString()),
                                Integer.valueOf(textLargeBaggageNumber.getText().toString()),
                                Integer.valueOf(textMediumBaggageNumber.getText().toString()),
                                Integer.valueOf(textSmallBaggageNumber.getText().toString()),
                                String.valueOf(bookingState.getPin()), null, null));
                executor.shutdown();
            }
        });

        // The date field's background follows whether the date text is empty. Both setDetail and
        // Confirm set this text, so both trigger the switch.
        textDate.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (s.length() > 0) {
                    viewDate.setBackgroundResource(R.drawable.edit_text_dialog);
                } else {
                    viewDate.setBackgroundResource(R.drawable.edit_text_dialog_stroke);
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        });

        viewDate.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                showDateTimePicker();
            }
        });

        // Position 0 gives airportNumber 1 and the label 一; position 1 gives 2 and 二. The
        // adapter's highlighted row is kept in step with the choice.
        listOrigin.setOnItemClickListener(new ClickableRecyclerView.OnItemClickListener() {
            @Override
            public void onClick(View view, int position, int id) {
                airportNumber = position + 1;
                bookingOriginAdapter.setSelectIndex(position);
                editOrigin.setText(app.getString(R.string.booking_airport_origin).replace("@airportNumber", airportNumber == 1 ? "一" : "二"));
            }
        });

        // Each minus calls setPlusBtnUnLocked and each plus calls setPlusBtnLocked with a case
        // string. The string must match a case label exactly, or the click changes nothing.
        btnPassengerMinus.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                setPlusBtnUnLocked("PassengerMinus");
            }
        });

        btnPassengerPlus.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                setPlusBtnLocked("PassengerPlus");
            }
        });

        btnSmallBaggageMinus.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                setPlusBtnUnLocked("SmallBaggageMinus");
            }
        });

        btnSmallBaggagePlus.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                setPlusBtnLocked("SmallBaggagePlus");
            }
        });

        btnMediumBaggageMinus.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                setPlusBtnUnLocked("MediumBaggageMinus");
            }
        });


        btnMediumBaggagePlus.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                setPlusBtnLocked("MediumBaggagePlus");
            }
        });

        btnLargeBaggageMinus.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                setPlusBtnUnLocked("LargeBaggageMinus");
            }
        });

        btnLargeBaggagePlus.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                setPlusBtnLocked("LargeBaggagePlus");
            }
        });

        // Target 1 is passed on to PlaceActivity, and its result comes back in onActivityResult
        // under request code 7.
        editDestination.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                toEditAddress(1, null);
            }
        });
    }

    private void init() {
        // The arguments must carry a BookingState under "bookingState"; setDetail dereferences it
        // at once.
        bookingState = (BookingState) getArguments().getSerializable("bookingState");
        // setDetail runs before the list request so that airportNumber is already known when the
        // reply picks which row to highlight.
        setDetail();
        getBookingAirportPickupList();
    }

    private void setDetail() {
        // Order defines the indexes that onActivityResult and the request rely on: origin first,
        // destination second.
        point.add(bookingState.getOrigin());
        point.add(bookingState.getDestination());

        setDate();

        // Name and phone are joined with no separator.
        textName.setText(bookingState.getName() + bookingState.getPhone());
        editOrigin.setText(bookingState.getOrigin().getDisplay());
        editDestination.setText(bookingState.getDestination().getDisplay());
        textDate.setText(bookingState.getDate());

        // Seeds the pickup choice from the stored booking so the list reply can preselect it.
        airportNumber = Integer.valueOf(bookingState.getPickupType());

        textPassengerNum.setText(String.valueOf(bookingState.getPassengersNumber()));
        textLargeBaggageNumber.setText(String.valueOf(bookingState.getLargeLug()));
        textMediumBaggageNumber.setText(String.valueOf(bookingState.getMidLug()));
        textSmallBaggageNumber.setText(String.valueOf(bookingState.getSmallLug()));

        // The passenger minus is enabled here whatever the count; setLimit turns it off again when
        // the count is 1.
        btnPassengerMinus.setBackgroundResource(R.drawable.ic_minus_btn_enable);
        btnPassengerMinus.setEnabled(true);

        // setLimit() reads the count text views, so it must run after they are filled above. It
        // disables the passenger minus when the count is 1.
        setLimit();
    }

    private void setDate() {
        calendar = Calendar.getInstance();

        // The stored date must match "yyyy-MM-dd HH:mm"; a text ending in "09:05" gives hour 9 and
        // min 5. On any parse failure the empty catch leaves calendar at the current time, and the
        // fields below take the current date.
        try {
            String targetTime = bookingState.getDate();
            Date date = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.TAIWAN).parse(targetTime);
            calendar.setTime(date);
        } catch (Exception e) {
        }

        // Calendar.MONTH is zero-based, so month stays zero-based here, matching what
        // DatePicker.updateDate expects.
        year = calendar.get(Calendar.YEAR);
        month = calendar.get(Calendar.MONTH);
        day = calendar.get(Calendar.DAY_OF_MONTH);
        hour = calendar.get(Calendar.HOUR_OF_DAY);
        min = calendar.get(Calendar.MINUTE);
    }

    private void getBookingAirportPickupList() {
        GetBookingAirportPickupList getBookingAirportPickupList =
                new GetBookingAirportPickupList(pickupList -> {
                    // A null reply leaves the origin list as it was; only a non-null reply creates
                    // the adapter and makes listOrigin visible.
                    if (pickupList != null) {
                        airportPickupList = new ArrayList<>();
                        for (Address addr : (ArrayList<Address>) pickupList) {
                            if (addr.getDisplay().contains("桃園")) {
                                airportPickupList.add(addr);
                            }
                        }
                        bookingOriginAdapter = new BookingOriginAdapter(activity);
                        listOrigin.setAdapter(bookingOriginAdapter);
                        bookingOriginAdapter.setList(airportPickupList);
                        listOrigin.setVisibility(View.VISIBLE);
                        // airportNumber 1 highlights row 0 and any other value row 1, the inverse
                        // of the click handler's position + 1.
                        bookingOriginAdapter.setSelectIndex(airportNumber == 1 ? 0 : 1);
                    }
                });
        ExecutorService executor = Executors.newSingleThreadExecutor();
        getBookingAirportPickupList.executeOnExecutor(executor,
                getBookingAirportPickupList.new Request(app.getLocaleStr().equals("zh_TW")));
        executor.shutdown();
    }

    /**
     * Raises the named count by one, enables its minus button, and disables its plus button once
     * the new value reaches 4. For example, small baggage at 3 becomes 4, its minus turns on and
     * its plus turns off. An unknown name matches no case and changes nothing.
     */
    private void setPlusBtnLocked(String buttonName) {

        switch (buttonName) {

            //人數加號設定
            case "PassengerPlus":
                // The count is read back from the text view, so the view is the only source of
                // truth for the current value.
                passengerNum = Integer.valueOf(textPassengerNum.getText().toString());
                textPassengerNum.setText(String.valueOf(passengerNum + 1));
                btnPassengerMinus.setBackgroundResource(R.drawable.ic_minus_btn_enable);
                btnPassengerMinus.setEnabled(true);
                // Reparses the new text to test the ceiling, so the check sees the value just
                // written.
                if (Integer.valueOf(textPassengerNum.getText().toString()) >= 4) {
                    btnPassengerPlus.setBackgroundResource(R.drawable.ic_plus_btn_disable);
                    btnPassengerPlus.setEnabled(false);
                }

                break;
            //行李箱大加號設定
            case "LargeBaggagePlus":
                baggageNum = Integer.valueOf(textLargeBaggageNumber.getText().toString());
                textLargeBaggageNumber.setText(String.valueOf(baggageNum + 1));
                btnLargeBaggageMinus.setBackgroundResource(R.drawable.ic_minus_btn_enable);
                btnLargeBaggageMinus.setEnabled(true);
                if (Integer.valueOf(textLargeBaggageNumber.getText().toString()) >= 4) {
                    btnLargeBaggagePlus.setBackgroundResource(R.drawable.ic_plus_btn_disable);
                    btnLargeBaggagePlus.setEnabled(false);
                }
                break;
            //行李箱中加號設定
            case "MediumBaggagePlus":
                baggageNum = Integer.valueOf(textMediumBaggageNumber.getText().toString());
                textMediumBaggageNumber.setText(String.valueOf(baggageNum + 1));
                btnMediumBaggageMinus.setBackgroundResource(R.drawable.ic_minus_btn_enable);
                btnMediumBaggageMinus.setEnabled(true);
                if (Integer.valueOf(textMediumBaggageNumber.getText().toString()) >= 4) {
                    btnMediumBaggagePlus.setBackgroundResource(R.drawable.ic_plus_btn_disable);
                    btnMediumBaggagePlus.setEnabled(false);
                }
                break;
            //行李箱小加號設定
            case "SmallBaggagePlus":
                baggageNum = Integer.valueOf(textSmallBaggageNumber.getText().toString());
                textSmallBaggageNumber.setText(String.valueOf(baggageNum + 1));
                btnSmallBaggageMinus.setBackgroundResource(R.drawable.ic_minus_btn_enable);
                btnSmallBaggageMinus.setEnabled(true);
                if (Integer.valueOf(textSmallBaggageNumber.getText().toString()) >= 4) {
                    btnSmallBaggagePlus.setBackgroundResource(R.drawable.ic_plus_btn_disable);
                    btnSmallBaggagePlus.setEnabled(false);
                }
                break;
        }

    }


    //解鎖加號按鈕
    private void setPlusBtnUnLocked(String buttonName) {

        // Lowers the named count by one and re-enables its plus button. The floor differs by
        // counter: 1 for passengers and 0 for baggage, so large baggage at 1 becomes 0 and its
        // minus is disabled. The method never checks the floor itself; the disabled minus at the
        // floor is what stops the count going lower.
        switch (buttonName) {
            //人數減號設定
            case "PassengerMinus":
                //btnMinus將上一個按鈕的顏色及Enable設為可用
                btnPassengerPlus.setBackgroundResource(R.drawable.ic_plus_btn);
                btnPassengerPlus.setEnabled(true);

                //次數變數為目前textCount減一的結果
                passengerNum = Integer.parseInt(textPassengerNum.getText().toString());
                passengerNum = passengerNum - 1;
                //textCount配合變數以設定次數,且次數變數減一每次點一下減號
                textPassengerNum.setText(passengerNum + "");

                //數量小於上限時解鎖加號
                if (passengerNum < 4) {
                    btnPassengerPlus.setBackgroundResource(R.drawable.ic_plus_btn);
                    btnPassengerPlus.setEnabled(true);
                }
                //次數變數為1也就是目前次數已為最小值，讓減號按鈕鎖定
                if (passengerNum == 1) {
                    btnPassengerMinus.setBackgroundResource(R.drawable.ic_minus_btn_disable);
                    btnPassengerMinus.setEnabled(false);
                }
                break;

            //大行李箱減號設定
            case "LargeBaggageMinus":

                //btnMinus將上一個按鈕的顏色及Enable設為可用
                btnLargeBaggagePlus.setBackgroundResource(R.drawable.ic_plus_btn);
                btnLargeBaggagePlus.setEnabled(true);
                //次數變數為目前textCount減一的結果
                baggageNum = Integer.parseInt(textLargeBaggageNumber.getText().toString());
                baggageNum = baggageNum - 1;
                //textCount配合變數以設定次數,且次數變數減一每次點一下減號
                textLargeBaggageNumber.setText(baggageNum + "");
                // Reassigned on every baggage decrement, so the field holds 4 only after one of
                // these cases has run.
                maxBaggage = 4;
                //數量小於上限時解鎖加號
                if (baggageNum < maxBaggage) {
                    btnLargeBaggagePlus.setBackgroundResource(R.drawable.ic_plus_btn);
                    btnLargeBaggagePlus.setEnabled(true);
                }
                //次數變數為0也就是目前次數已為最小值，讓減號按鈕鎖定
                if (baggageNum == 0) {
                    btnLargeBaggageMinus.setBackgroundResource(R.drawable.ic_minus_btn_disable);
                    btnLargeBaggageMinus.setEnabled(false);
                }

                break;
            //中行李箱減號設定
            case "MediumBaggageMinus":

                //btnMinus將上一個按鈕的顏色及Enable設為可用
                btnMediumBaggagePlus.setBackgroundResource(R.drawable.ic_plus_btn);
                btnMediumBaggagePlus.setEnabled(true);
                //次數變數為目前textCount減一的結果
                baggageNum = Integer.parseInt(textMediumBaggageNumber.getText().toString());
                baggageNum = baggageNum - 1;
                //textCount配合變數以設定次數,且次數變數減一每次點一下減號
                textMediumBaggageNumber.setText(baggageNum + "");
                maxBaggage = 4;
                //數量小於上限時解鎖加號
                if (baggageNum < maxBaggage) {
                    btnMediumBaggagePlus.setBackgroundResource(R.drawable.ic_plus_btn);
                    btnMediumBaggagePlus.setEnabled(true);
                }
                //次數變數為0也就是目前次數已為最小值，讓減號按鈕鎖定
                if (baggageNum == 0) {
                    btnMediumBaggageMinus.setBackgroundResource(R.drawable.ic_minus_btn_disable);
                    btnMediumBaggageMinus.setEnabled(false);
                }

                break;
            //小行李箱減號設定
            case "SmallBaggageMinus":

                //btnMinus將上一個按鈕的顏色及Enable設為可用
                btnSmallBaggagePlus.setBackgroundResource(R.drawable.ic_plus_btn);
                btnSmallBaggagePlus.setEnabled(true);
                //次數變數為目前textCount減一的結果
                baggageNum = Integer.parseInt(textSmallBaggageNumber.getText().toString());
                baggageNum = baggageNum - 1;
                //textCount配合變數以設定次數,且次數變數減一每次點一下減號
                textSmallBaggageNumber.setText(baggageNum + "");
                maxBaggage = 4;
                //數量小於上限時解鎖加號
                if (baggageNum < maxBaggage) {
                    btnSmallBaggagePlus.setBackgroundResource(R.drawable.ic_plus_btn);
                    btnSmallBaggagePlus.setEnabled(true);
                }
                //次數變數為0也就是目前次數已為最小值，讓減號按鈕鎖定
                if (baggageNum == 0) {
                    btnSmallBaggageMinus.setBackgroundResource(R.drawable.ic_minus_btn_disable);
                    btnSmallBaggageMinus.setEnabled(false);
                }

                break;

        }

    }

    /**
     * Builds the date and time dialog on the first call only and shows it on every call. Confirm
     * writes the choice into calendar, the date fields and the date text; Cancel only hides it.
     */
    private void showDateTimePicker() {
        if (dialogDateTimePicker == null) {
            final AlertDialog.Builder builder = new AlertDialog.Builder(requireContext());
            LayoutInflater inflater = requireActivity().getLayoutInflater();
            View dialogView = inflater.inflate(R.layout.dialog_booking_date_time, null, false);
            builder.setView(dialogView);
            dialogDateTimePicker = builder.create();

            MtaxiButton btnInstant = dialogView.findViewById(R.id.btn_delivery_instant);
            MtaxiButton btnCancel = dialogView.findViewById(R.id.btn_cancel);
            MtaxiButton btnConfirm = dialogView.findViewById(R.id.btn_confirm);
            DatePicker datePicker = dialogView.findViewById(R.id.date_picker);
            MtaxiButton btnTime = dialogView.findViewById(R.id.btn_time);

            // The pending time is seeded from hour and min only when the dialog is first built;
            // later openings keep whatever the time picker last set.
            timeHour = hour;
            timeMinute = min;

            // now is captured once, at build time, so both the minimum date and the same-day check
            // below refer to that moment and not to later openings.
            Calendar now = Calendar.getInstance();
            datePicker.setMinDate(now.getTimeInMillis());
            // updateDate runs after setMinDate and uses the zero-based month held in the month
            // field.
            datePicker.updateDate(year, month, day);

            btnTime.setText(String.format("%02d:%02d", hour, min));
            btnTime.setOnClickListener(view -> {
                // A new time picker is created on each tap, starting from the pending time. Its
                // listener updates the button text and the pending time; the last argument turns
                // off 24-hour mode.
                TimePickerDialog tpd = TimePickerDialog.newInstance((view1, hourOfDay, minute, second) -> {
                    btnTime.setText(String.format("%02d:%02d", hourOfDay, minute));
                    timeHour = hourOfDay;
                    timeMinute = minute;
                }, timeHour, timeMinute, false);

                // Earlier times are blocked only when the selected date is the same day as now;
                // other days allow any time.
                if (datePicker.getYear() == now.get(Calendar.YEAR) &&
                        datePicker.getMonth() == now.get(Calendar.MONTH) &&
                        datePicker.getDayOfMonth() == now.get(Calendar.DAY_OF_MONTH)) {
                    tpd.setMinTime(now.get(Calendar.HOUR_OF_DAY), now.get(Calendar.MINUTE), 0);
                }
                tpd.setAccentColor(activity.getResources().getColor(R.color.Light_Red));
                tpd.show(requireFragmentManager(), "time_picker");
            });

            // The instant option is dimmed and disabled, so this screen only accepts a scheduled
            // time.
            btnInstant.setAlpha(0.5f);
            btnInstant.setEnabled(false);

            // Cancel keeps the pending timeHour and timeMinute, so they reappear the next time the
            // time picker opens.
            btnCancel.setOnClickListener(view -> dialogDateTimePicker.dismiss());

            btnConfirm.setOnClickListener(view -> {
                // calendar.set leaves seconds and milliseconds as they were, so the sent time
                // keeps the seconds the calendar already held.
                calendar.set(datePicker.getYear(), datePicker.getMonth(),
                        datePicker.getDayOfMonth(), timeHour, timeMinute);

                year = datePicker.getYear();
                month = datePicker.getMonth();
                day = datePicker.getDayOfMonth();
                hour = timeHour;
                min = timeMinute;

                // Text is the title, a space, then "year/MM/dd HH:mm". DatePicker months are
                // zero-based, so month index 2, day 5 and 9:05 give "/03/05 09:05".
                SpannableStringBuilder sb = new SpannableStringBuilder(app.getString(R.string.booking_title)).append(" ");
                int start = sb.length();
                sb.append(String.format("%d/%02d/%02d", datePicker.getYear(), datePicker.getMonth() + 1, datePicker.getDayOfMonth()))
                        .append(" ").append(String.format("%02d:%02d", timeHour, timeMinute));

                ForegroundColorSpan foregroundColorSpan = new ForegroundColorSpan(ContextCompat.getColor(requireContext(), R.color.Light_Red));
                // The span starts after the title and covers only the date and time, so only those
                // are drawn in Light_Red.
                sb.setSpan(foregroundColorSpan, start, sb.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                // Setting the text also fires the watcher on textDate, which switches the date
                // field's background.
                textDate.setText(sb);
                dialogDateTimePicker.dismiss();
            });
        }
        dialogDateTimePicker.show();
    }

    /**
     * Must be set before the user completes the change to take effect, since it is read only in
     * the success dialog.
     */
    public void setCallBackData(CallBackData callBackData) {
        this.callBackData = callBackData;
    }

    /**
     * Single callback fired after the server accepts the change.
     */
    public interface CallBackData {
        void callbackData();
    }

    /**
     * Handles the reply from PlaceActivity started by toEditAddress; request code 7 must match the
     * code used there.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // 目的地編輯回來
        if ((requestCode == 7) && (resultCode == Activity.RESULT_OK)) {
            // The result must carry the address list under "point".
            if (data != null) {
                ArrayList<Address> temp = (ArrayList<Address>) data.getSerializableExtra("point");
                // The check needs a non-null destination and a non-empty origin text. Only the
                // destination is copied back, so the origin stays as loaded, matching the
                // isOriginLock flag sent.
                if ((temp.get(1) != null) && (temp.get(0).getDisplay().length() > 0)) {
                    point.set(1, temp.get(1));
                    editDestination.setText(point.get(1).getDisplay());
                }
            }
        }
    }

    private void toEditAddress(int target, Address keyword) {
        // Opens PlaceActivity with the current point list, the origin locked and the destination
        // editable. target tells it which entry to edit, and keyword is added only when non-null.
        Intent intent = new Intent(activity, PlaceActivity.class);
        Bundle bundle = new Bundle();
        bundle.putSerializable("point", point);
        bundle.putInt("midWaysCount", 2);
        bundle.putBoolean("isFromBooking", true);
        bundle.putBoolean("isOriginLock", true);
        bundle.putBoolean("isDestLock", false);
        bundle.putInt("target", target);
        bundle.putSerializable("disp_msg", null);
        bundle.putString("addr_desc", "");
        bundle.putString("msg_callcar", "");

        if (keyword != null) {
            bundle.putSerializable("keyword", keyword);
        }

        intent.putExtras(bundle);
        // Request code 7 is what onActivityResult filters on.
        startActivityForResult(intent, 7);
    }

    /**
     * Sets the buttons from counts already in the text views, so it must run after those views are
     * filled. Ceiling checks come first and floor checks second. A count strictly between the
     * bounds leaves its buttons untouched.
     */
    private void setLimit() {
        //人數部份
        if (Integer.valueOf(textPassengerNum.getText().toString()) >= 4) {
            // At 4 or more, plus is disabled and minus enabled, so the count can only go down.
            btnPassengerPlus.setBackgroundResource(R.drawable.ic_plus_btn_disable);
            btnPassengerPlus.setEnabled(false);
            btnPassengerMinus.setBackgroundResource(R.drawable.ic_minus_btn_enable);
            btnPassengerMinus.setEnabled(true);
        }
        //小行李箱部份
        if (Integer.valueOf(textSmallBaggageNumber.getText().toString()) >= 4) {
            btnSmallBaggagePlus.setBackgroundResource(R.drawable.ic_plus_btn_disable);
            btnSmallBaggagePlus.setEnabled(false);
            btnSmallBaggageMinus.setBackgroundResource(R.drawable.ic_minus_btn_enable);
            btnSmallBaggageMinus.setEnabled(true);
        }
        //中行李箱部份
        if (Integer.valueOf(textMediumBaggageNumber.getText().toString()) >= 4) {
            btnMediumBaggagePlus.setBackgroundResource(R.drawable.ic_plus_btn_disable);
            btnMediumBaggagePlus.setEnabled(false);
            btnMediumBaggageMinus.setBackgroundResource(R.drawable.ic_minus_btn_enable);
            btnMediumBaggageMinus.setEnabled(true);
        }

        //大行李箱部份
        if (Integer.valueOf(textLargeBaggageNumber.getText().toString()) >= 4) {
            btnLargeBaggagePlus.setBackgroundResource(R.drawable.ic_plus_btn_disable);
            btnLargeBaggagePlus.setEnabled(false);
            btnLargeBaggageMinus.setBackgroundResource(R.drawable.ic_minus_btn_enable);
            btnLargeBaggageMinus.setEnabled(true);
        }

        if (Integer.valueOf(textPassengerNum.getText().toString()) == 1) {
            // Passenger floor is 1, unlike the baggage floors of 0 below.
            btnPassengerMinus.setBackgroundResource(R.drawable.ic_minus_btn_disable);
            btnPassengerMinus.setEnabled(false);
        }
        //小行李箱部份
        if (Integer.valueOf(textSmallBaggageNumber.getText().toString()) == 0) {
            btnSmallBaggageMinus.setBackgroundResource(R.drawable.ic_minus_btn_disable);
            btnSmallBaggageMinus.setEnabled(false);
        }

        //中行李箱部份
        if (Integer.valueOf(textMediumBaggageNumber.getText().toString()) == 0) {
            btnMediumBaggageMinus.setBackgroundResource(R.drawable.ic_minus_btn_disable);
            btnMediumBaggageMinus.setEnabled(false);
        }

        //大行李箱部份
        if (Integer.valueOf(textLargeBaggageNumber.getText().toString()) == 0) {
            btnLargeBaggageMinus.setBackgroundResource(R.drawable.ic_minus_btn_disable);
            btnLargeBaggageMinus.setEnabled(false);
        }
    }
}
