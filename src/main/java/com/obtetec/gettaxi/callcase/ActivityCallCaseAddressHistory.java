/*
 * Hosts two address-list pages, pickup at position 0 and delivery at position 1, in a ViewPager2
 * driven only by a TabLayout. init reads the login values and address id from the intent and
 * passes them to each page's factory. Swiping is turned off, so onTabSelected is the only way to
 * change pages.
 */
package com.obtetec.gettaxi.callcase;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.viewpager2.adapter.FragmentStateAdapter;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.tabs.TabLayout;
import com.obtetec.gettaxi.BaseActivity;
import com.obtetec.gettaxi.R;
import com.obtetec.gettaxi.view.MtaxiButton;

public class ActivityCallCaseAddressHistory extends BaseActivity implements TabLayout.OnTabSelectedListener {
    public TabLayout tabLayout;
    public ViewPager2 viewPager;
    public MtaxiButton btnBack;
    public int tabIndex;
    public String userAccount, userPassword, userExtension, callCaseAddressId;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_call_case_address_history);
        findView();
        setListener();
        init();
    }

    private void findView() {
        btnBack = findViewById(R.id.btn_back);
        tabLayout = findViewById(R.id.tabLayout);
        viewPager = findViewById(R.id.viewPager);
    }

    private void setListener() {
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    private void init() {
        Intent intent = getIntent();
        tabIndex = intent.getIntExtra("tabIndex", 0);
        userAccount = intent.getStringExtra("userAccount");
        userPassword = intent.getStringExtra("userPassword");
        userExtension = intent.getStringExtra("userExtension");
        callCaseAddressId = intent.getStringExtra("callCaseAddressId");
        tabLayout.addOnTabSelectedListener(this);
        // With swiping off, the page and the selected tab cannot drift apart.
        viewPager.setUserInputEnabled(false);
        initViewPagerAdapter();
        // A tabIndex outside the tab range gives null, so no tab is selected and the pager stays
        // on page 0.
        TabLayout.Tab tabAt = tabLayout.getTabAt(tabIndex);
        if (tabAt != null) {
            tabAt.select();
        }
    }

    public final void initViewPagerAdapter() {
        viewPager.setAdapter(new FragmentStateAdapter(this) {
            @NonNull
            @Override
            public Fragment createFragment(int position) {
                // getItemCount returns 2, so only positions 0 and 1 are requested.
                switch (position) {
                    case 0:
                        return CallCaseAddressPickup.newInstance(userAccount, userPassword, userExtension, callCaseAddressId);
                    case 1:
                        return CallCaseAddressDelivery.newInstance(userAccount, userPassword, userExtension, callCaseAddressId);
                }
                return null;
            }

            @Override
            public int getItemCount() {
                return 2;
            }
        });
    }

    @Override
    public void onTabSelected(TabLayout.Tab tab) {
        viewPager.setCurrentItem(tab.getPosition());
    }

    @Override
    public void onTabUnselected(TabLayout.Tab tab) {
    }

    @Override
    public void onTabReselected(TabLayout.Tab tab) {
    }
}
