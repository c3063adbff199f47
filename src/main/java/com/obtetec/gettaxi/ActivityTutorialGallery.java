/*
 * Shows a swipeable gallery of tutorial images from the "help_gallery" Intent extra, with a
 * "current of total" indicator and a close button. init checks the list and sets the first
 * indicator value; setViewPager then builds the PinchImageViewPagerAdapter and attaches the
 * page-change and item-click listeners, which both read the shared list field. Tapping an item
 * opens its link either through an ACTION_VIEW intent or in MWebView, depending on its mode.
 */
package com.obtetec.gettaxi;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager.widget.ViewPager;

import com.obtetec.gettaxi.adapter.PinchImageViewPagerAdapter;
import com.obtetec.gettaxi.data.TutorialGallery;
import com.obtetec.gettaxi.view.MtaxiButton;

import java.util.ArrayList;

public class ActivityTutorialGallery extends AppCompatActivity {

    private MtaxiButton btnClose;
    private ViewPager viewPager;
    private TextView textIndicator;

    /**
     * Set once in init and read later by both listeners; it is non-empty whenever the pager is set
     * up, because init returns before setViewPager otherwise.
     */
    private ArrayList<TutorialGallery> list;

    private PinchImageViewPagerAdapter viewPagerAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tutorial_gallery);

        findView();
        setListener();
        init();
    }

    private void findView() {
        btnClose = findViewById(R.id.btn_close);
        viewPager = findViewById(R.id.view_pager_help);
        textIndicator = findViewById(R.id.text_indicator);
    }

    private void setListener() {
        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    private void init() {
        list = (ArrayList<TutorialGallery>) getIntent().getSerializableExtra("help_gallery");
        if (list == null || list.size() == 0) {
            finish();
            return;
        }
        // Fills the template's @num and @total placeholders and counts pages from 1, so a list of
        // 4 items first shows 1 and 4.
        textIndicator.setText(getString(R.string.help_gallery_indicator)
                .replace("@num", "1")
                .replace("@total", String.valueOf(list.size())));

        setViewPager();
    }

    private void setViewPager() {

        viewPagerAdapter = new PinchImageViewPagerAdapter(this, list);
        viewPager.setAdapter(viewPagerAdapter);
        setViewPagerScrolled();
        setViewPagerClick();
    }

    private void setViewPagerScrolled() {
        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Positions are zero-based, so position 2 in a 5-item list shows 3 and 5.
                textIndicator.setText(getString(R.string.help_gallery_indicator)
                        .replace("@num", String.valueOf(position + 1))
                        .replace("@total", String.valueOf(list.size())));
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
    }

    private void setViewPagerClick() {
        viewPagerAdapter.setItemClickListener(new OnViewClickListener() {
            @Override
            public void onItemClickListener(View view, int position) {
                // 依 mode, 開啟系統連結, 網頁
                TutorialGallery item = list.get(position);
                // Mode "2" hands the link to whichever app handles ACTION_VIEW for that URI. Mode
                // "3" opens it in MWebView with the item name as the title. Other modes and empty
                // links do nothing.
                switch (item.getMode()) {
                    case "2":
                        if(item.getLink().length() > 0) {
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(item.getLink())));
                        }
                        break;
                    case "3":
                        if (item.getLink().length() > 0) {
                            MWebView.open(ActivityTutorialGallery.this, item.getName(), item.getLink());
                        }
                        break;
                }
            }
        });
    }
}
