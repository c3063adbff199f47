/*
 * Hosts four tab pages in a ViewPager2: the call-case form, history records, bill search and a web
 * page. Swiping is turned off, so only the TabLayout listener changes pages. The login state
 * arrives in the intent, is handed to the form page, and supplies the account for the web page's
 * query. A complete bar, shown only on the first tab, forwards its button to the form fragment's
 * doCallCase, and back reports RESULT_OK so the login screen behind this one closes too.
 */
package com.obtetec.gettaxi.callcase;

import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.viewpager2.adapter.FragmentStateAdapter;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.tabs.TabLayout;
import com.obtetec.gettaxi.BaseActivity;
import com.obtetec.gettaxi.R;
import com.obtetec.gettaxi.WebViewFragment;
import com.obtetec.gettaxi.callcase.data.CallCaseLoginState;
import com.obtetec.gettaxi.view.MtaxiButton;

public class ActivityMainCallCase extends BaseActivity {
    /**
     * Kept as a field so the complete button and the adapter's first page share one instance.
     */
    public CallCaseFragment callCaseFragment = new CallCaseFragment();
    public MtaxiButton btnBack, btnComplete;
    public ViewPager2 viewPager;
    public LinearLayout layoutComplete;
    public TabLayout tabLayout;
    public CallCaseLoginState callCaseLoginState;

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_call_case);

        // After recreation the fragment manager reattaches its own CallCaseFragment. Picking it up
        // here keeps the complete button pointed at the instance actually on screen, not the fresh
        // one from the field initializer.
        if (savedInstanceState != null) {
            for (Fragment restored : getSupportFragmentManager().getFragments()) {
                if (restored instanceof CallCaseFragment) {
                    callCaseFragment = (CallCaseFragment) restored;
                }
            }
        }

        findView();
        setListener();
        init();
    }

    private void findView() {
        btnBack = findViewById(R.id.btn_back);

        viewPager = findViewById(R.id.viewPager);
        tabLayout = findViewById(R.id.tabLayout);

        layoutComplete = findViewById(R.id.layout_complete);
        btnComplete = findViewById(R.id.btn_complete);
    }

    private void setListener() {
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // RESULT_OK tells ActivityCallCaseLogin to finish as well, instead of clearing its
                // form.
                setResult(RESULT_OK);
                finish();
            }
        });

        btnComplete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                callCaseFragment.doCallCase();
            }
        });
    }

    private void init() {
        // Read before initTab so that createFragment can pass it to the pages.
        callCaseLoginState = ((CallCaseLoginState) getIntent().getSerializableExtra("callCaseLoginState"));
        initTab();
    }

    public final void initTab() {
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                viewPager.setCurrentItem(tab.getPosition());

                // Only the form page at position 0 has something to complete, so the bar is hidden
                // on the other three.
                if (tab.getPosition() == 0) {
                    layoutComplete.setVisibility(View.VISIBLE);
                } else {
                    layoutComplete.setVisibility(View.GONE);
                }
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });

        // With swiping disabled, pages change only through the tab listener above.
        viewPager.setUserInputEnabled(false);
        viewPager.setAdapter(new FragmentStateAdapter(this) {
            @Override
            public int getItemCount() {
                // Must match the four cases in createFragment; any other position would leave the
                // fragment null.
                return 4;
            }

            @Override
            @NonNull
            public Fragment createFragment(int position) {
                Fragment fragment = null;
                Bundle bundle;

                switch (position) {
                    case 0:
                        // Position 0 reuses the field instance and sets the login state as its
                        // arguments each time the adapter asks for it.
                        fragment = callCaseFragment;
                        bundle = new Bundle();
                        bundle.putSerializable("callCaseLoginState", callCaseLoginState);
                        callCaseFragment.setArguments(bundle);
                        break;
                    case 1:
                        fragment = new CallCaseHistoryRecordFragment();
                        break;
                    case 2:
                        fragment = new CallCaseSearchBill();
                        break;
                    case 3:
                        fragment = new WebViewFragment();
                        String url = "https://wallet-trail.example/driver";

                        // The login account and the app's phone are appended as query parameters,
                        // which Uri.Builder encodes.
                        Uri.Builder uriBuilder = Uri.parse(url).buildUpon();
                        uriBuilder .appendQueryParameter("fexacc", callCaseLoginState.getAccount());
                        uriBuilder .appendQueryParameter("member", app.getPhone());

                        bundle = new Bundle();
                        bundle.putString("url", uriBuilder.toString());
                        fragment.setArguments(bundle);
                        break;
                }

                return fragment;
            }
        });
    }

    public void toHistoryRecord() {
        // Selecting tab 1 fires the listener, which moves the pager to history and hides the
        // complete bar.
        tabLayout.getTabAt(1).select();
    }
}
