/*
 * Hosts a two-page tabbed screen, with the processing page at position 0 and the history page at
 * position 1. Both pages are built once as fields and given the same arguments bundle. The static
 * icStateActive flag is true from onResume to onPause; the processing page reads it to decide
 * whether to keep polling, and onPause also drops its queued poll. The back button reports to the
 * registered CallBackData and closes the screen, and refresh asks both pages to fetch again.
 */
package com.obtetec.gettaxi.booking;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewpager2.adapter.FragmentStateAdapter;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.tabs.TabLayout;
import com.obtetec.gettaxi.BaseFragment;
import com.obtetec.gettaxi.R;
import com.obtetec.gettaxi.view.MtaxiButton;

public class BookingStateList extends BaseFragment implements TabLayout.OnTabSelectedListener {

    private View root;
    private MtaxiButton btnBack, btnRefresh;
    private TabLayout tabLayout;
    private ViewPager2 viewPager;
    private int bookingId;

    // 用來判斷此頁面是否處於 onResume 狀態，供子頁面決定是否輪詢
    public static boolean icStateActive = false;

    /**
     * Implementers override the form they need. The list itself calls callBackData() when it is
     * left by its back button, which reaches callBackData(false) unless overridden; screens opened
     * from booking pages (BookingTourReserve) call callBackData(boolean) directly.
     */
    public interface CallBackData {
        default void callBackData() {
            callBackData(false);
        }

        default void callBackData(boolean isSetReturn) {
        }
    }
    /**
     * Stays null until setCallBackData is called; the back button reads it at click time.
     */
    private CallBackData callBackData;

    public void setCallBackData(CallBackData callBackData) {
        this.callBackData = callBackData;
    }

    /**
     * The pages are created eagerly so onResume and the refresh button can call them directly, and
     * createFragment hands back these same instances instead of new ones.
     */
    private BookingStateProcessing bookingStateProcessing = new BookingStateProcessing();
    private BookingStateHistory bookingStateHistory = new BookingStateHistory();

    @Override
    public void onResume() {
        super.onResume();
        icStateActive = true;
        // The pages resume before this list when it opens with a transition, so the processing
        // page starts its fetch and polling here.
        bookingStateProcessing.getBookingState();
    }

    /**
     * Both steps stop polling: removing the queued runnable stops the next scheduled run, and
     * clearing icStateActive makes any run that still fires skip its fetch.
     */
    @Override
    public void onPause() {
        super.onPause();
        icStateActive = false;
        if (bookingStateProcessing.handler != null && bookingStateProcessing.runnable != null) {
            bookingStateProcessing.handler.removeCallbacks(bookingStateProcessing.runnable);
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull final LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        root = inflater.inflate(R.layout.fragment_booking_state_main, container, false);
        // findView must run first, because setListener and init use the views it looks up.
        findView();
        setListener();
        init();
        return root;
    }

    @Override
    public void onTabSelected(TabLayout.Tab tab) {
        // Tab index maps straight to pager item: 0 is processing, 1 is history.
        viewPager.setCurrentItem(tab.getPosition());

    }

    @Override
    public void onTabUnselected(TabLayout.Tab tab) {
    }

    @Override
    public void onTabReselected(TabLayout.Tab tab) {
    }

    private void findView() {
        btnBack = root.findViewById(R.id.btn_back);
        tabLayout = root.findViewById(R.id.tabLayout);
        viewPager = root.findViewById(R.id.viewPager);
        btnRefresh = root.findViewById(R.id.btn_refresh);
    }

    private void setListener() {
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no listener registered, the back button neither reports nor closes the
                // screen.
                if (callBackData != null) {
                    callBackData.callBackData();
                    finish();
                }
            }
        });
        btnRefresh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each page's getBookingState returns early when that page is not visible, so
                // usually only the shown page actually fetches.
                bookingStateProcessing.getBookingState();
                bookingStateHistory.getBookingState();
            }
        });

    }

    private void init() {
        tabLayout.addOnTabSelectedListener(this);
        final Bundle bundle = getArguments();
        // The fragment must be created with an arguments bundle, because getArguments() is
        // dereferenced here without a check.
        bookingId = bundle.getInt("bookingId");

        // Swiping is turned off, so the tabs are the only way to change page.
        viewPager.setUserInputEnabled(false);
        // The pages are hosted through the activity's fragment manager but tied to this fragment's
        // lifecycle.
        FragmentStateAdapter adapter = new FragmentStateAdapter(activity.getSupportFragmentManager(), getLifecycle()) {
            @NonNull
            @Override
            public BaseFragment createFragment(int position) {
                switch (position) {
                    case 0:
                        bookingId = bundle.getInt("bookingId");
                        // Both pages receive this same bundle; the processing page reads bookingId
                        // from it to pick the row to scroll to.
                        bookingStateProcessing.setArguments(bundle);
                        return bookingStateProcessing;
                    case 1:
                        bookingStateHistory.setArguments(bundle);
                        return bookingStateHistory;
                }
                // Never reached in practice, since getItemCount limits positions to 0 and 1.
                return null;
            }

            @Override
            public int getItemCount() {
                return 2;
            }
        };
        viewPager.setAdapter(adapter);
    }
}
