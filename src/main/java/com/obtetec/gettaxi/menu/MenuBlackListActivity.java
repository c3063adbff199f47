/*
 * Hosts two tabs, trip history and blacklist, each shown by a BlackListFragment in a ViewPager2.
 * setTabLayout adds the two titled tabs and selects the first one. initViewPager creates both
 * fragments up front and gives each its mode flag and a list through arguments. The two listeners
 * keep the selected tab and the current page in step.
 */
package com.obtetec.gettaxi.menu;

import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.viewpager2.adapter.FragmentStateAdapter;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.tabs.TabLayout;
import com.obtetec.gettaxi.BaseActivity;
import com.obtetec.gettaxi.R;
import com.obtetec.gettaxi.data.History;
import com.obtetec.gettaxi.view.MtaxiButton;

import java.util.ArrayList;
import java.util.List;

/**
 * 黑名單、歷史行程共用頁面
 */

public class MenuBlackListActivity extends BaseActivity {
    public MtaxiButton btnBack;
    public TabLayout tabLayout;
    public ViewPager2 viewPager;
    public List<String> tabList = new ArrayList<>();
    public ArrayList<History> historyList = new ArrayList<>();
    public ArrayList<History> blackList = new ArrayList<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_menu_black_list);
        findView();
        setListener();
        init();
    }

    private void init() {
        setTabLayout();
        initViewPager();
    }

    private void findView() {
        btnBack = findViewById(R.id.btn_back);
        viewPager = findViewById(R.id.viewPager);
        tabLayout = findViewById(R.id.tabLayout);
    }

    private void setListener() {

        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // Tab taps move the pager, and swiping the pager selects the matching tab.
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {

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
        });

        viewPager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
            @Override
            public void onPageSelected(int position) {
                TabLayout.Tab tab = tabLayout.getTabAt(position);
                // Only an unselected tab is selected here, which avoids a redundant selection
                // callback that would call setCurrentItem again for the same page.
                if (tab != null && !tab.isSelected()) {
                    tab.select();
                }
            }
        });

    }

    public void setTabLayout() {
        tabLayout.removeAllTabs();
        tabList.add(app.getString(R.string.menu_main_page_history_title));
        tabList.add(app.getString(R.string.menu_blacklist_tab));
        for (int i = 0; i < tabList.size(); i++) {
            TabLayout.Tab tab = tabLayout.newTab().setText(tabList.get(i));
            tabLayout.addTab(tab);
        }
        // Tab 0 exists at this point, because the loop above has just added the titles.
        tabLayout.getTabAt(0).select();
    }

    public final void initViewPager() {
        // Both fragments are created once here, and createFragment hands back these same instances
        // rather than making new ones.
        BlackListFragment historyFragment = new BlackListFragment();
        BlackListFragment blackListFragment = new BlackListFragment();
        // 每個分頁各自的參數
        Bundle historyBundle = new Bundle();
        Bundle blackListBundle = new Bundle();
        // With only two pages, a limit of one keeps the other page alive, so both fragments stay
        // created while the user switches tabs.
        viewPager.setOffscreenPageLimit(1);
        viewPager.setAdapter(new FragmentStateAdapter(this) {
            @Override
            public int getItemCount() {
                // This count must match the switch below. For any other position, createFragment
                // would return null from a method marked @NonNull.
                return 2;
            }

            @NonNull
            @Override
            public Fragment createFragment(int position) {
                Fragment fragment = null;
                switch (position) {
                    case 0:
                        // "isBlackList" is the key that BlackListFragment.init reads. false gives
                        // the history tab and true gives the blacklist tab.
                        historyBundle.putBoolean("isBlackList", false);
                        historyBundle.putSerializable("blackList", historyList);
                        historyFragment.setArguments(historyBundle);
                        fragment = historyFragment;
                        break;
                    case 1:
                        blackListBundle.putBoolean("isBlackList", true);
                        blackListBundle.putSerializable("blackList", blackList);
                        blackListFragment.setArguments(blackListBundle);
                        fragment = blackListFragment;
                        break;
                }
                return fragment;
            }
        });

    }
}
