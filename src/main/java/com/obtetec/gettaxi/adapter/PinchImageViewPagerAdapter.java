/*
 * Pages through TutorialGallery images as zoomable PinchImageView pages in a ViewPager.
 * instantiateItem builds a new view for each page, starts a Glide load of that item's image URL,
 * adds the view to the container and wires a click that reports the page position to the listener.
 * destroyItem removes that view, and setPrimaryItem loads the image again into the page that
 * becomes current. The pinchImageView field ends up holding whichever page was created or made
 * primary most recently.
 */
package com.obtetec.gettaxi.adapter;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;

import com.bumptech.glide.Glide;
import com.obtetec.gettaxi.OnViewClickListener;
import com.obtetec.gettaxi.data.TutorialGallery;
import com.obtetec.gettaxi.view.PinchImageView;

import java.util.ArrayList;

public class PinchImageViewPagerAdapter extends PagerAdapter{

    private ArrayList<TutorialGallery> tutorialGalleryArrayList;
    private Activity activity;
    /**
     * Points to the page most recently created by instantiateItem or made current by
     * setPrimaryItem.
     */
    private PinchImageView pinchImageView;
    /**
     * Must be set through setItemClickListener before any page is tapped, because the click
     * handler calls it without a null check.
     */
    private OnViewClickListener listener;

    public void setItemClickListener(OnViewClickListener listener) {
        this.listener = listener;
    }

    public PinchImageViewPagerAdapter(Activity activity, ArrayList<TutorialGallery> tutorialGalleryArrayList) {
        this.tutorialGalleryArrayList = tutorialGalleryArrayList;
        this.activity = activity;
    }

    @Override
    public int getItemPosition(@NonNull Object object) {
        // Returns the object's index in the gallery list, or POSITION_NONE when it is absent. On
        // notifyDataSetChanged, ViewPager destroys and recreates pages marked POSITION_NONE.
        int index = tutorialGalleryArrayList.indexOf(object);
        if (index == -1)
            return POSITION_NONE;
        else
            return index;
    }

    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position) {
        // Each call creates a fresh view; the object returned here is the key that ViewPager later
        // passes to destroyItem, setPrimaryItem and isViewFromObject.
        pinchImageView = new PinchImageView(activity);
        try {
            Glide.with(activity).load(tutorialGalleryArrayList.get(position).getImgUrl()).into(pinchImageView);
        }catch (Exception e) {
        }
        container.addView(pinchImageView);

        pinchImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is captured from this instantiateItem call, so a tap always reports
                // the page index the view was built for.
                listener.onItemClickListener(v, position);
            }
        });

        return pinchImageView;
    }

    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        // The object is the PinchImageView returned by instantiateItem, so it can be removed
        // directly as a View.
        container.removeView((View) object);
    }

    @Override
    public void setPrimaryItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        // The current page's key object is its PinchImageView, so it can be cast back and loaded
        // again with that position's image.
        pinchImageView = (PinchImageView) object;

        try {
            Glide.with(activity).load(tutorialGalleryArrayList.get(position).getImgUrl()).into(pinchImageView);
        }catch (Exception e) {
        }
    }

    @Override
    public int getCount() {
        return tutorialGalleryArrayList.size();
    }

    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
        // Each page's key object is its own view, so a plain identity check matches a view to its
        // page.
        return view == object;
    }
}
