/*
 * Shows the details of one tour from the "tourTravel" argument: an image carousel, the name, group
 * and hours, a price with an optional struck-through part, the original price when it differs,
 * colored note tags and description content. init closes the fragment early when the tour or its
 * detail is missing, so setDetail, addDescNote and initAdapter can rely on both being present. The
 * complete button opens BookingTourReserve with the tour's order information, the "bookingSetting"
 * argument and the tour serial number, and closes this fragment once that screen calls back.
 */
package com.obtetec.gettaxi.booking;

import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.StrikethroughSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.PagerSnapHelper;
import androidx.recyclerview.widget.SnapHelper;

import com.google.android.flexbox.FlexboxLayout;
import com.obtetec.gettaxi.BaseFragment;
import com.obtetec.gettaxi.R;
import com.obtetec.gettaxi.TaxiApp;
import com.obtetec.gettaxi.adapter.BookingTourDescContentAdapter;
import com.obtetec.gettaxi.adapter.BookingTourImageAdapter;
import com.obtetec.gettaxi.data.BookingSetting;
import com.obtetec.gettaxi.data.BookingTour;
import com.obtetec.gettaxi.view.MtaxiButton;
import com.obtetec.util.CirclePagerIndicatorDecoration;
import com.obtetec.util.ClickableRecyclerView;
import com.obtetec.util.StrikeThroughSpanTextView;

public class BookingTourDetailFragment extends BaseFragment {
    public View root;

    /**
     * Set in init from the application context; used for string lookups and by the image adapter.
     */
    public TaxiApp app;
    public BookingTour.TourTravel tourTravel;
    public BookingSetting bookingSetting;
    public BookingTourImageAdapter bookingTourImageAdapter;
    public BookingTourDescContentAdapter descContentAdapter;

    public MtaxiButton btnBack;
    public MtaxiButton btnShare;
    public ClickableRecyclerView recyclerTourImage;
    public TextView textImgTourDetail;
    public TextView textTour;
    public TextView textTourGroup;
    public TextView textTourHour;
    public TextView textPrice;
    public StrikeThroughSpanTextView textOriginalPrice;
    public MtaxiButton btnComplete;
    public ClickableRecyclerView recyclerDescContent;
    public FlexboxLayout layoutDescNote;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        root = inflater.inflate(R.layout.fragment_booking_tour_detail, container, false);
        findView();
        setListener();
        init();

        return root;
    }

    //===================fragment initial===================
    private void findView() {
        btnBack = (MtaxiButton) root.findViewById(R.id.btn_back);
        btnShare = (MtaxiButton) root.findViewById(R.id.btn_share);
        recyclerTourImage = (ClickableRecyclerView) root.findViewById(R.id.recycler_tour_img);
        textImgTourDetail = (TextView) root.findViewById(R.id.text_img_tour_detail);
        textTour = (TextView) root.findViewById(R.id.text_tour);
        textTourGroup = (TextView) root.findViewById(R.id.text_tour_group);
        textTourHour = (TextView) root.findViewById(R.id.text_tour_hour);
        textPrice = (TextView) root.findViewById(R.id.text_price);
        btnComplete = (MtaxiButton) root.findViewById(R.id.btn_complete);
        recyclerDescContent = (ClickableRecyclerView) root.findViewById(R.id.recycler_desc_content);
        layoutDescNote = (FlexboxLayout) root.findViewById(R.id.layout_desc_note);
        textOriginalPrice = (StrikeThroughSpanTextView) root.findViewById(R.id.text_original_price);
    }

    private void setListener() {
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        btnShare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });

        btnComplete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BookingTourReserve tourReserve = new BookingTourReserve();
                Bundle bundle = new Bundle();
                bundle.putSerializable("tourOrderInformation", tourTravel.getTourOrderInformation());
                bundle.putSerializable("bookingSetting", bookingSetting);
                bundle.putString("tourSn",String.valueOf(tourTravel.getSn()));
                tourReserve.setArguments(bundle);
                // The callback is set after the reserve fragment starts; any call to it closes
                // this fragment, whatever the action flag says.
                startFragment(tourReserve, "bookingTourReserve");

                tourReserve.setCallBackData(new BookingStateList.CallBackData() {
                    @Override
                    public void callBackData(boolean action) {
                        finish();
                    }
                });
            }
        });
    }

    private void init() {
        app = (TaxiApp) TaxiApp.getAppContext();

        Bundle bundle = getArguments();
        tourTravel = (BookingTour.TourTravel) bundle.getSerializable("tourTravel");
        bookingSetting = (BookingSetting) bundle.getSerializable("bookingSetting");

        // Returning here matters, because the later steps dereference the tour and its detail
        // without further checks.
        if(tourTravel == null || tourTravel.getTourDetail() == null) {
            finish();
            return;
        }
        setDetail();
        addDescNote();
        initAdapter();
    }

    private void initAdapter(){
        // Each list is optional; a null list leaves its recycler without an adapter.
        if(tourTravel.getTourDetail().getDescContentList() != null) {
            descContentAdapter = new BookingTourDescContentAdapter(activity, tourTravel.getTourDetail().getDescContentList());
            recyclerDescContent.setAdapter(descContentAdapter);
        }

        if(tourTravel.getTourDetail().getImageList() != null){
            bookingTourImageAdapter = new BookingTourImageAdapter(app, activity, tourTravel.getTourDetail().getImageList());
            recyclerTourImage.setAdapter(bookingTourImageAdapter);
            // PagerSnapHelper makes the carousel settle on one image per swipe, with the
            // decoration drawn over it.
            recyclerTourImage.addItemDecoration(new CirclePagerIndicatorDecoration());
            SnapHelper snapHelper = new PagerSnapHelper();
            snapHelper.attachToRecyclerView(recyclerTourImage);
        }
    }

    public final void addDescNote() {
        // Each note becomes a single-line TextView added to the flexbox, which wraps the tags into
        // rows; the 30-pixel right and bottom margins space them apart.
        for(BookingTour.DescNote descNote : tourTravel.getDescNoteList()) {
            TextView descNoteText = new TextView(activity);
            descNoteText.setText(descNote.getContent());
            // Color.parseColor throws IllegalArgumentException for a string it cannot parse, so
            // note colors must be valid color strings such as "#RRGGBB".
            descNoteText.setTextColor(Color.parseColor(descNote.getContentTextColor()));
            // setTextSize with a single float takes the size in scaled pixels (sp).
            descNoteText.setTextSize(descNote.getContentSize());
            // Alpha on the view fades the whole tag, text and background alike, from 0 (clear) to
            // 1 (opaque).
            descNoteText.setAlpha((float) descNote.getContentTextAlpha());
            descNoteText.setBackgroundColor(Color.parseColor(descNote.getContentBackGroundColor()));
            descNoteText.setPadding(10,0,10,0);
            descNoteText.setMaxLines(1);

            Drawable drawable = descNoteText.getBackground();
            // The background alpha is scaled from the 0..1 range to the drawable's 0..255 range
            // and truncated, so 0.5 becomes 127.
            drawable.setAlpha((int)(descNote.getContentBackGroundAlpha()*255.0));
            descNoteText.setBackground(drawable);

            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT);
            lp.setMargins(0, 0, 30, 30);
            descNoteText.setLayoutParams(lp);

            layoutDescNote.addView(descNoteText);
        }
    }
    private void setDetail() {
        textImgTourDetail.setText(tourTravel.getTourGroup());
        // The overlay label gets a dark gray background at alpha 50 of 255, which is about 20%
        // opaque.
        textImgTourDetail.setBackgroundColor(activity.getResources().getColor(R.color.dark_gray));
        Drawable drawable = textImgTourDetail.getBackground();
        drawable.setAlpha(50);
        textImgTourDetail.setBackground(drawable);
        textTour.setText(tourTravel.getName());
        textTour.setTextSize(tourTravel.getNameSize());
        textTourGroup.setText(tourTravel.getTourGroup());
        textTourHour.setText(tourTravel.getTourHour() + app.getString(R.string.hour));
        // A price containing "&" is rendered by setStrikeThrough; any other price is shown as is.
        if (tourTravel.getPrice().contains("&")) {
            setStrikeThrough(textPrice, tourTravel.getPrice());
        } else {
            textPrice.setText(tourTravel.getPrice());
        }
        // Green is used only when the app type string equals "173"; every other app type gets
        // light red.
        textPrice.setTextColor("173".equals(app.getString(R.string.appTypeNew)) ?activity.getResources().getColor(R.color.green): activity.getResources().getColor(R.color.Light_Red));

        // The original price is shown only when it differs from the price; otherwise its
        // visibility is left as the layout sets it.
        if(!tourTravel.getOriginalPrice().equals(tourTravel.getPrice())){
            textOriginalPrice.setPaintColor(getResources().getColor(R.color.text_warning));
            textOriginalPrice.setVisibility(View.VISIBLE);
            textOriginalPrice.setText(tourTravel.getOriginalPrice());
        }
    }

    public final void setStrikeThrough(TextView view, String orgPrice) {
        // Splits on "&" and uses parts 1 and 2, ignoring part 0: "x&300&250" shows "300 250" with
        // "300" struck through. With fewer than three parts the view's text is not changed, so it
        // keeps whatever it showed before.
        String[] s = orgPrice.split("&");
        if (s.length > 2) {
        StringBuilder builder = new StringBuilder(s[1]).append(" ").append(s[2]);
        SpannableString span = new SpannableString(builder.toString());
        StrikethroughSpan strikeThrough = new StrikethroughSpan();
        // The span covers exactly the characters of part 1; SPAN_EXCLUSIVE_EXCLUSIVE keeps text
        // inserted at either edge outside the span.
        span.setSpan(strikeThrough, 0, s[1].length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        view.setText(span);
        }
    }
}
