/*
 * Hosts the e-signing record screen as two tabs over a ViewPager, with the usable list fragment
 * first and the used list second. findView does all the wiring: the adapter must be set before
 * setupWithViewPager links the tabs. setTabLayout then replaces the adapter-derived tabs with ones
 * titled from string resources. Tab positions match fragment positions, so tab i shows fragment i.
 */
package com.obtetec.gettaxi.menu;

import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.obtetec.gettaxi.ModuleActivity;
import com.obtetec.gettaxi.R;
import com.obtetec.gettaxi.adapter.ViewPagerFragmentAdapter;
import com.obtetec.gettaxi.view.MtaxiButton;

import java.util.ArrayList;
import java.util.List;

/**
 * 電子簽單記錄管理
 */

public class MenuSigning extends ModuleActivity {

    public MtaxiButton btnBack;

    public ViewPager mViewPager;
    public TabLayout sTablayout;
    /**
     * Titles that setTabLayout appends, in the same order the fragments are added.
     */
    public List<String> tabs=new ArrayList<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_menu_signing);
        findView();
        setListener();
        init();
    }

    private void init() {

    }

    private void findView() {
        btnBack = findViewById(R.id.btn_back);
        mViewPager = findViewById(R.id.viewPager);
        sTablayout=findViewById(R.id.tab_signing);
        setViewPager();
        sTablayout.setupWithViewPager(mViewPager);
        setTabLayout();
    }

    public void setTabLayout(){
        // Clears the tabs that setupWithViewPager created, so the resource-titled tabs below are
        // the only ones. The pager link stays, so selecting a tab still moves to the page at the
        // same index.
        sTablayout.removeAllTabs();
        tabs.add(app.getString(R.string.menu_pay_setting_signing_enable));
        tabs.add(app.getString(R.string.menu_pay_setting_signing_used));
        for(int i=0;i<tabs.size();i++){
            TabLayout.Tab tab=sTablayout.newTab().setText(tabs.get(i));
            sTablayout.addTab(tab);
        }
    }

    private void setViewPager(){
        MenuSigningUsable menuSigningEnable=new MenuSigningUsable();
        MenuSigningUsed menuSigningUsed=new MenuSigningUsed();
        List<Fragment> fragments=new ArrayList<>();
        fragments.add(menuSigningEnable);
        fragments.add(menuSigningUsed);
        // The adapter gets the activity's fragment manager and the fragment list in insertion
        // order, which fixes the page order.
        ViewPagerFragmentAdapter viewPagerFragmentAdapter=new ViewPagerFragmentAdapter(getSupportFragmentManager(),fragments);
        mViewPager.setAdapter(viewPagerFragmentAdapter);
    }

    private void setListener() {
        // 返回
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
