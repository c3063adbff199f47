/*
 * Shows ride history as two swipeable pages, common rides and reserved rides, under a tab strip,
 * with a back button that closes the screen. The pager is built before the tabs are bound to it,
 * so tab positions follow fragment order. A fragment can register a FragmentSkipInterface to move
 * the pager. A detail screen started with REQUEST_MENU_TRAVEL_DETAIL that returns RESULT_OK also
 * closes this screen with RESULT_OK.
 */
package com.obtetec.gettaxi.menu;

import android.content.Intent;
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

public class MenuHistory extends ModuleActivity {

    public static final int REQUEST_MENU_TRAVEL_DETAIL = 90;
    private MtaxiButton btnBack;
    private ViewPager mViewPager;
    private TabLayout cTablayout;

    private List<String> tabs = new ArrayList<>();
    private FragmentSkipInterface mFragmentSkipInterface;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_menu_history);
        findView();
        setListener();
        init();
    }

    private void init() {
        setViewPager();
        cTablayout.setupWithViewPager(mViewPager);
        // setupWithViewPager fills the tabs from the adapter, so this runs afterwards to replace
        // them with the two string-resource titles; the pager link stays, so tab 0 maps to the
        // common page and tab 1 to the reserved page.
        setTabLayout();
    }

    private void findView() {
        btnBack = (MtaxiButton) findViewById(R.id.btn_back);
        mViewPager = (ViewPager) findViewById(R.id.viewPager);
        cTablayout = (TabLayout) findViewById(R.id.tab_travel);
    }

    public void setTabLayout() {
        cTablayout.removeAllTabs();
        tabs.add(getString(R.string.menu_history_tab_common_travel));
        tabs.add(getString(R.string.menu_history_tab_reserve_travel));
        for (int i = 0; i < tabs.size(); i++) {
            TabLayout.Tab cTab1 = cTablayout.newTab().setText(tabs.get(i));
            cTablayout.addTab(cTab1);
        }
    }

    private void setViewPager() {
        MenuFragmentCommonTravel commonTravel = new MenuFragmentCommonTravel();
        MenuFragmentReserveTravel reserveTravel = new MenuFragmentReserveTravel();

        // Both fragments receive the same extras Bundle, which is null when the starting Intent
        // carried none.
        Bundle bundle = getIntent().getExtras();
        commonTravel.setArguments(bundle);
        reserveTravel.setArguments(bundle);

        List<Fragment> fragments = new ArrayList<>();
        fragments.add(commonTravel);
        fragments.add(reserveTravel);
        ViewPagerFragmentAdapter adapter = new ViewPagerFragmentAdapter(getSupportFragmentManager(), fragments);
        mViewPager.setAdapter(adapter);
    }

    private void setListener() {
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    public void setFragmentSkipInterface(FragmentSkipInterface mFragmentSkipInterface) {
        this.mFragmentSkipInterface = mFragmentSkipInterface;
    }

    public void skipToFragment() {
        // Does nothing until a fragment has registered through setFragmentSkipInterface; the
        // registered callback decides which page to show.
        if (mFragmentSkipInterface != null)
            mFragmentSkipInterface.gotoFragment(mViewPager);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case REQUEST_MENU_TRAVEL_DETAIL:
                // A detail result of RESULT_OK is passed up: this screen also returns RESULT_OK
                // and closes, while other result codes leave it open.
                if (resultCode == RESULT_OK) {
                    setResult(RESULT_OK);
                    finish();
                }
                break;
        }
    }

    public interface FragmentSkipInterface {
        void gotoFragment(ViewPager mViewPager);
    }
}
