/*
 * Shows a horizontal, page-by-page carousel of guide pages from AdvertisementDatas.LoginGuide and
 * closes itself when the user reaches the end. onCreate binds the views, installs a scroll
 * listener and a tap listener, and then fills the list with an AdAdapter behind a PagerSnapHelper.
 * The activity finishes when the scroll settles exactly on page index 4, or when the item at
 * position 3 is tapped.
 */
package com.obtetec.gettaxi.login;

import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.PagerSnapHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.obtetec.gettaxi.R;
import com.obtetec.gettaxi.adapter.AdAdapter;
import com.obtetec.gettaxi.bean.AdvertisementDatas;
import com.obtetec.gettaxi.view.MtaxiActivity;
import com.obtetec.util.ClickableRecyclerView;

import java.util.ArrayList;

public class ActivityLoginGuide extends MtaxiActivity {
    public ConstraintLayout layoutAd;
    public ClickableRecyclerView listAd;
    public AdAdapter adAdapter;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login_guide);
        findView();
        setListener();
        init();
    }

    private void findView() {
        layoutAd = findViewById(R.id.layout_ad);
        listAd = findViewById(R.id.list_ad);
    }

    private void setListener() {
        listAd.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(
                    @NonNull RecyclerView recyclerView, int a, int b) {

                super.onScrolled(recyclerView, a, b);
                int currentX = listAd.computeHorizontalScrollOffset();  // 目前滾動位置

                // This only acts when the offset is an exact multiple of the first attached
                // child's width, which is when snapping has settled on a page boundary. For
                // example, with 1080px pages an offset of 4320 gives 4320 % 1080 == 0 and 4320 /
                // 1080 == 4, so the guide closes on the fifth page. The null check skips the early
                // scroll callbacks that run before any child is laid out.
                if (listAd.getChildAt(0) != null && currentX % listAd.getChildAt(0).getMeasuredWidth() == 0) {
                    if ((currentX / listAd.getChildAt(0).getMeasuredWidth()) == 4)
                        finish();
                }
            }
        });

        listAd.setOnItemClickListener(new ClickableRecyclerView.OnItemClickListener() {
            @Override
            public void onClick(View view, int position, int listId) {
                // Tapping the fourth page (adapter position 3) also closes the guide, without
                // waiting for a swipe.
                if(position == 3){
                    finish();
                }
            }
        });
    }

    private void init() {
        layoutAd.setBackgroundColor(getResources().getColor(R.color.white));
        setAdAdapter();
    }

    private void setAdAdapter() {
        ArrayList<AdvertisementDatas> adDatas = new ArrayList<>();
        adDatas = AdvertisementDatas.LoginGuide(this);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this, RecyclerView.HORIZONTAL, false);
        listAd.setLayoutManager(layoutManager);
        // Snapping makes every fling stop on one whole page, so the offset reaches the exact
        // multiples that the scroll listener tests for.
        PagerSnapHelper snapHelper = new PagerSnapHelper();
        snapHelper.attachToRecyclerView(listAd);
        adAdapter = new AdAdapter(app, this, adDatas, "popup", "", true);
        listAd.setAdapter(adAdapter);
    }
}
