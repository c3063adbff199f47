/*
 * Binds the tour list rows. Each row shows a Glide-loaded image, a tour-group label over a
 * translucent dark background, the name, the duration and the price. The original price is shown
 * only when it differs from the current one. Each row also gets a flexible line of styled note
 * chips built from the tour's desc notes. Price strings containing "&" are split and shown with
 * one part struck through.
 */
package com.obtetec.gettaxi.adapter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.StrikethroughSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.google.android.flexbox.FlexboxLayout;
import com.obtetec.gettaxi.R;
import com.obtetec.gettaxi.data.BookingTour;
import com.obtetec.util.ArrayListRecyclerAdapter;
import com.obtetec.util.StrikeThroughSpanTextView;

import java.util.ArrayList;

public class BookingTourAdapter extends ArrayListRecyclerAdapter<BookingTour.TourTravel, BookingTourAdapter.VH> {

    public BookingTourAdapter(Context context, ArrayList<BookingTour.TourTravel> tourList) {
        super(context, tourList);
    }

    /**
     * Views of one tour row; textOriginalPrice draws its own strike line in the colour set by
     * setPaintColor.
     */
    public class VH extends RecyclerView.ViewHolder {
        public ImageView imgTour;
        public TextView textImgTourGroup;
        public TextView textTour;
        public TextView textTourGroup;
        public TextView textTourHour;
        public TextView textPrice;
        public StrikeThroughSpanTextView textOriginalPrice;
        public FlexboxLayout layoutDescNote;

        public VH(@NonNull View v) {
            super(v);
            imgTour = v.findViewById(R.id.img_tour);
            textImgTourGroup = v.findViewById(R.id.text_img_tour_group);
            textTour = v.findViewById(R.id.text_tour);
            textTourGroup = v.findViewById(R.id.text_tour_group);
            textTourHour = v.findViewById(R.id.text_tour_hour);
            textPrice = v.findViewById(R.id.text_price);
            textOriginalPrice = v.findViewById(R.id.text_original_price);
            layoutDescNote = v.findViewById(R.id.layout_desc_note);
        }
    }

    @NonNull
    @Override
    public VH onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_booking_tour_list, parent, false);
        return new VH(view);
    }

    @Override
    public void onBindViewHolder(@NonNull VH holder, int position) {
        BookingTour.TourTravel tourTravel = getItem(position);

        Glide.with(context).load(tourTravel.getImage()).into(holder.imgTour);
        holder.textImgTourGroup.setText(tourTravel.getTourGroup());
        holder.textTour.setText(tourTravel.getName());
        // setBackgroundColor installs a colour drawable; setting its alpha to 50 of 255 leaves the
        // dark grey at about 20% opacity.
        holder.textImgTourGroup.setBackgroundColor(context.getResources().getColor(R.color.dark_gray));
        Drawable drawable = holder.textImgTourGroup.getBackground();
        drawable.setAlpha(50);
        holder.textImgTourGroup.setBackground(drawable);
        holder.textTourGroup.setText(tourTravel.getTourGroup());
        // The duration is shown as the raw hour value followed directly by the localised hour
        // unit.
        holder.textTourHour.setText(tourTravel.getTourHour() + context.getString(R.string.hour));
        // 優惠價格
        if (tourTravel.getPrice().contains("&")) {
            // Only prices containing "&" go through setStrikeThrough; any other price is shown as
            // plain text.
            setStrikeThrough(holder.textPrice, tourTravel.getPrice());
        } else {
            holder.textPrice.setText(tourTravel.getPrice());
        }
        // The price colour depends only on whether the appTypeNew resource equals "173": green if
        // it does, light red otherwise.
        holder.textPrice.setTextColor("173".equals(context.getString(R.string.appTypeNew)) ? context.getResources().getColor(R.color.green) : context.getResources().getColor(R.color.Light_Red));

        // 原價
        if (!tourTravel.getOriginalPrice().equals(tourTravel.getPrice())) {
            // Visibility is set in both branches because rows are recycled and may still show the
            // previous tour's original price.
            holder.textOriginalPrice.setPaintColor(context.getResources().getColor(R.color.text_warning));
            holder.textOriginalPrice.setVisibility(View.VISIBLE);
            holder.textOriginalPrice.setText(tourTravel.getOriginalPrice());
        } else {
            holder.textOriginalPrice.setVisibility(View.GONE);
        }

        // Clears chips left by a recycled row; without this, notes from earlier tours would pile
        // up.
        holder.layoutDescNote.removeAllViews();
        for (BookingTour.DescNote descNote : tourTravel.getDescNoteList()){
            TextView textDesc = new TextView(context);
            textDesc.setText(descNote.getContent());
            // Each colour string must be in a form Color.parseColor accepts, such as "#RRGGBB", or
            // binding throws IllegalArgumentException.
            textDesc.setTextColor(Color.parseColor(descNote.getContentTextColor()));
            textDesc.setTextSize(descNote.getContentSize());
            textDesc.setAlpha((float) descNote.getContentTextAlpha());
            textDesc.setBackgroundColor(Color.parseColor(descNote.getContentBackGroundColor()));
            textDesc.setPadding(10, 0, 10, 0);
            textDesc.setMaxLines(1);
            Drawable descDrawable = textDesc.getBackground();
            // The background alpha is a 0–1 fraction scaled to 0–255, so 0.4 becomes 102.
            descDrawable.setAlpha((int) (descNote.getContentBackGroundAlpha() * 255));
            textDesc.setBackground(descDrawable);

            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT
            );
            // The 25 right and 30 bottom margins are raw pixels, as is the padding above.
            params.setMargins(0, 0, 25, 30);
            textDesc.setLayoutParams(params);
            holder.layoutDescNote.addView(textDesc);
        }
    }

    /**
     * Splits the price on "&" and needs at least three parts. It shows part 1 struck through, a
     * space, then part 2, and drops part 0. For example, "x&300&250" becomes "300 250" with "300"
     * struck. With fewer parts the TextView is left unchanged.
     */
    private void setStrikeThrough(TextView tv, String price){
        String pricePart[] = price.split("&");

        if (pricePart.length > 2) {
            StringBuilder priceText = new StringBuilder(pricePart[1]).append(" ").append(pricePart[2]);
            Spannable originalPrice = new SpannableString(priceText.toString());
            originalPrice.setSpan(new StrikethroughSpan(), 0, pricePart[1].length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            tv.setText(originalPrice);
        }
    }
}
