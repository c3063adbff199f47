/*
 * Shows one airport pickup booking, received as a serialized BookingState argument, and offers the
 * actions that can still be taken on it. onCreateView binds the widgets, wires the click
 * listeners, then reads the booking and fills the screen. The listeners read bookingState only
 * when tapped, so setting them up before init has loaded it works. From here the user can open the
 * change screen, cancel the pickup through CancelAirportPickupB320, scan a QR code in MenuQrcode
 * to check in, or open navigation, a terminal map image or a guide page. setDetail hides the
 * change, cancel and check buttons once the booking is finished, and shows either the guide button
 * or the navigation and map buttons, depending on whether a guide URL exists.
 */
package com.obtetec.gettaxi.booking;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.UnderlineSpan;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.obtetec.gettaxi.BaseFragment;
import com.obtetec.gettaxi.MWebView;
import com.obtetec.gettaxi.OnTaskCompleted;
import com.obtetec.gettaxi.R;
import com.obtetec.gettaxi.asynctask.CancelAirportPickupB320;
import com.obtetec.gettaxi.bean.TmpMpayBean;
import com.obtetec.gettaxi.data.BookingState;
import com.obtetec.gettaxi.menu.MenuQrcode;
import com.obtetec.gettaxi.view.MtaxiButton;
import com.obtetec.util.JDialog;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;

public class BookingAirportFragment extends BaseFragment {
    public View root;

    public MtaxiButton btnBack;
    public MtaxiButton btnChange;
    public MtaxiButton btnCancel;
    public MtaxiButton btnCheck;

    public TextView textPhone1;
    public TextView textPhone2;

    public TextView textDate;
    public TextView textState;
    public TextView textOrigin;
    public TextView textDestination;
    public TextView textUser;
    public TextView textPassenger;
    public TextView textLargeBaggage;
    public TextView textMediumBaggage;
    public TextView textSmallBaggage;

    public MtaxiButton btnMap;
    public MtaxiButton btnNavigation;
    public MtaxiButton btnGuide;
    public TextView textPin;
    public TextView textScreenshot;
    public TextView textPay;
    public TextView textPayState;
    public TextView textAmt;

    /**
     * Loaded by init from the "bookingState" argument. setDetail and every listener that needs
     * booking data read it, and the change screen receives it again as its own argument.
     */
    public BookingState bookingState;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        root = inflater.inflate(R.layout.fragment_booking_airport, container, false);

        // findView must run first, because setListener and init both use the widget fields it
        // assigns.
        findView();
        setListener();
        init();

        return root;
    }

    private void findView() {
        btnBack = root.findViewById(R.id.btn_back);
        btnChange = root.findViewById(R.id.btn_change);
        btnCancel = root.findViewById(R.id.btn_cancel);
        btnCheck = root.findViewById(R.id.btn_check);

        textPhone1 = root.findViewById(R.id.text_phone_1);
        textPhone2 = root.findViewById(R.id.text_phone_2);

        textDate = root.findViewById(R.id.text_date);
        textState = root.findViewById(R.id.text_state);
        textOrigin = root.findViewById(R.id.text_origin);
        textDestination = root.findViewById(R.id.text_destination);
        textUser = root.findViewById(R.id.text_user);
        textPassenger = root.findViewById(R.id.text_passenger);
        textLargeBaggage = root.findViewById(R.id.text_large_baggage);
        textMediumBaggage = root.findViewById(R.id.text_medium_baggage);
        textSmallBaggage = root.findViewById(R.id.text_small_baggage);

        btnMap = root.findViewById(R.id.btn_map);
        btnNavigation = root.findViewById(R.id.btn_navigation);
        btnGuide = root.findViewById(R.id.btn_guide);
        textPin = root.findViewById(R.id.text_pin);
        textScreenshot = root.findViewById(R.id.text_screenshot);
        textPay = root.findViewById(R.id.text_pay);
        textPayState = root.findViewById(R.id.text_pay_state);
        textAmt = root.findViewById(R.id.text_amt);
    }

    private void setListener() {
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        btnChange.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BookingAirportChangeFragment fragment = new BookingAirportChangeFragment();

                Bundle bundle = new Bundle();
                // The change screen gets the same booking under the same "bookingState" key this
                // fragment reads in init.
                bundle.putSerializable("bookingState", bookingState);
                fragment.setArguments(bundle);

                startFragment(fragment, "bookingAirportChangeFragment");

                // Once the change screen calls back, this screen also finishes, so the user does
                // not return to the booking details as they were before the change.
                fragment.setCallBackData(new BookingAirportChangeFragment.CallBackData() {
                    @Override
                    public void callbackData() {
                        finish();
                    }
                });
            }
        });

        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                JDialog.showDialog(activity,
                        app.getString(R.string.note),
                        app.getString(R.string.booking_airport_cancel_hint), -1,
                        app.getString(R.string.ok),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Each confirmed cancel gets its own single-thread executor.
                                // Calling shutdown right after submitting lets the queued task run
                                // to the end and then releases the thread.
                                ExecutorService cancelExecutor = Executors.newSingleThreadExecutor();
                                new CancelAirportPickupB320(app, new OnTaskCompleted<CancelAirportPickupB320.Response>() {
                                    @Override
                                    public void onTaskCompleted(CancelAirportPickupB320.Response response) {
                                        // Only a non-null response whose status is exactly "Ok"
                                        // gives feedback. Any other status or a null response
                                        // shows nothing, and the screen stays open.
                                        if (response != null && response.getStatus().equals("Ok")) {
                                            JDialog.showDialog(activity,
                                                    app.getString(R.string.note),
                                                    app.getString(R.string.booking_airport_cancel_success), -1,
                                                    app.getString(R.string.understand),
                                                    new DialogInterface.OnClickListener() {
                                                        @Override
                                                        public void onClick(DialogInterface dialog, int which) {
                                                            finish();

                                                            dialog.dismiss();
                                                        }
                                                    });
                                        }
                                    }
                                }).executeOnExecutor(cancelExecutor, bookingState.getPin());
                                cancelExecutor.shutdown();

                                dialog.dismiss();
                            }
                        },
                        app.getString(R.string.back),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
            }
        });

        btnCheck.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //check
                if (activity.checkCameraPermission()) {
                    // A fresh TmpMpayBean is put on the app before each scan starts.
                    app.mTmpMpayBean = new TmpMpayBean();

                    Intent it = new Intent(activity, MenuQrcode.class);
                    Bundle bundle = new Bundle();
                    // The pickup type is passed to the scanner as "terminal", together with the
                    // booking PIN.
                    bundle.putString("terminal", bookingState.getPickupType());
                    bundle.putString("pin", bookingState.getPin());
                    it.putExtras(bundle);

                    activity.startActivity(it);
                } else {
                    // Without camera permission, the tap only asks for it; the user has to tap
                    // again after granting it.
                    activity.requestCameraPermission();
                }
            }
        });

        btnNavigation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Builds a Google Maps navigation URI to the booking origin's coordinates, with
                // mode=w for walking directions.
                String uri = "google.navigation:q=" + bookingState.getOrigin().getLocation().latitude + "," + bookingState.getOrigin().getLocation().longitude + "&mode=w";
                Intent it = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(uri));
                // Restricting the intent to the Maps package stops any other app from handling the
                // navigation URI.
                it.setPackage("com.google.android.apps.maps");
                startActivity(it);
            }
        });

        btnMap.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Fragment fragment = new BookingPhoto();

                Uri imgUri;
                // A pickup type of "1" shows the terminal 1 image; any other value shows the
                // terminal 2 image.
                if (bookingState.getPickupType().equals("1")) {
                    imgUri = Uri.parse("android.resource://" + activity.getPackageName() + "//drawable/ic_terminal1");
                } else {
                    imgUri = Uri.parse("android.resource://" + activity.getPackageName() + "//drawable/ic_terminal2");
                }

                Bundle bundle = new Bundle();
                bundle.putString("imgUrl", imgUri.toString());
                fragment.setArguments(bundle);

                startFragment(fragment, "bookingOrderPhoto");
            }
        });

        btnGuide.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MWebView.open(activity, "", bookingState.getGuideUrl());
            }
        });
    }

    private void init() {
        // The booking must be loaded before setDetail, which dereferences it for every field.
        bookingState = (BookingState) getArguments().getSerializable("bookingState");

        //call
        setPhoneCall();

        //detail
        setDetail();
    }

    public final void setPhoneCall() {
        setLinkMethod(textPhone1);
        setLinkMethod(textPhone2);
    }

    public final void setLinkMethod(TextView textView) {
        // Rebuilds the text as a plain SpannableString, so any spans the view already had are
        // dropped and replaced by the ones added below.
        SpannableString spannableString = new SpannableString(textView.getText().toString());

        // Each phone-like run that Patterns.PHONE finds in the text gets three spans over the same
        // range: a click handler, the link color and an underline.
        Matcher phoneMatcher = Patterns.PHONE.matcher(spannableString);
        while (phoneMatcher.find()) {
            // The matched number is copied into a final local so that each span dials its own
            // number rather than the last match.
            final String phoneNum = phoneMatcher.group();

            ClickableSpan phoneClick = new ClickableSpan() {
                @Override
                public void onClick(View widget) {
                    // Tapping a number opens the dialer with that number only when phone
                    // permission is held; otherwise it only requests permission.
                    if (checkPhonePermission()) {
                        Intent intent = new Intent(Intent.ACTION_DIAL);
                        intent.setData(Uri.parse("tel:" + phoneNum));
                        startActivity(intent);
                    } else {
                        requestPhonePermission();
                    }
                }
            };

            spannableString.setSpan(phoneClick, phoneMatcher.start(), phoneMatcher.end(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            spannableString.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.text_link)), phoneMatcher.start(), phoneMatcher.end(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            spannableString.setSpan(new UnderlineSpan(), phoneMatcher.start(), phoneMatcher.end(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        textView.setText(spannableString);
        // Without LinkMovementMethod, the TextView would not pass taps to the ClickableSpans.
        textView.setMovementMethod(LinkMovementMethod.getInstance());
    }

    private void setDetail() {
        //btn
        textScreenshot.setTextColor(getResources().getColor(app.getString(R.string.appTypeNew).equals("173") ? R.color.text_btn : R.color.Light_Red));
        btnNavigation.setTextColor(getResources().getColor(app.getString(R.string.appTypeNew).equals("173") ? R.color.text_btn : R.color.Light_Red));
        btnMap.setTextColor(getResources().getColor(app.getString(R.string.appTypeNew).equals("173") ? R.color.text_btn : R.color.Light_Red));

        textPin.setText(bookingState.getPin());

        textDate.setText(bookingState.getDate());
        textState.setText(bookingState.getState());
        textOrigin.setText(bookingState.getOrigin().getDisplay());
        textDestination.setText(bookingState.getDestination().getDisplay());
        textUser.setText(bookingState.getName());
        textPassenger.setText(String.valueOf(bookingState.getPassengersNumber()));
        textLargeBaggage.setText(String.valueOf(bookingState.getLargeLug()));
        textMediumBaggage.setText(String.valueOf(bookingState.getMidLug()));
        textSmallBaggage.setText(String.valueOf(bookingState.getSmallLug()));

        // A payUI of 0 shows cash; any other value shows the credit-card label.
        textPay.setText((bookingState.getPayUI() == 0) ? app.getString(R.string.cash) : app.getString(R.string.mpay_confirm_paymethod_credit_card_unknow));
        // Only "OK" and "ERR" change the pay state text; any other status leaves whatever the
        // layout provides.
        if (bookingState.getPayStatus().equals("OK")) {
            textPayState.setText(app.getString(R.string.booking_airport_pay_state_success));
        } else if (bookingState.getPayStatus().equals("ERR")) {
            textPayState.setText(app.getString(R.string.booking_airport_pay_state_failure));
        }
        // The amount line appears only for a non-empty amount, substituted for "@price" in the
        // template; an amount of "500" replaces "@price" with "500".
        if (bookingState.getAmt().length() > 0) {
            textAmt.setText(app.getString(R.string.mpay_confirm_pay_info_price_msg).replace("@price", bookingState.getAmt()));
        }

        // Any one of these conditions hides all three action buttons: disposed, complete, expired,
        // a check-in time recorded, or a cancel time recorded. Otherwise they keep their layout
        // visibility.
        if (bookingState.isDispose() || bookingState.isComplete() || bookingState.isExpired()
                || bookingState.getCheckInTime().length() > 0 || bookingState.getCancelTime().length() > 0) {
            btnCancel.setVisibility(View.GONE);
            btnChange.setVisibility(View.GONE);
            btnCheck.setVisibility(View.GONE);
        }

        // A non-empty guide URL shows only the guide button, and an empty one shows only
        // navigation and map, so exactly one of the two sets is visible.
        btnGuide.setVisibility(bookingState.getGuideUrl().length() > 0 ? View.VISIBLE : View.GONE);
        btnNavigation.setVisibility(bookingState.getGuideUrl().length() > 0 ? View.GONE : View.VISIBLE);
        btnMap.setVisibility(bookingState.getGuideUrl().length() > 0 ? View.GONE : View.VISIBLE);
    }

    public interface CallBackData {
    }
}
