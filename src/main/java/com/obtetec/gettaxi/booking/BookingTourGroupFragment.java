/*
 * Shows tour packages grouped into tabs, one tab per tour group, with a ViewPager2 page per group
 * that holds a BookingTourListFragment for that group's tours. On creation it reads route, promo
 * code and booking setting from its arguments, then either uses tour data already held by the
 * application object or fetches it in the background. Both paths end in setTourTab and then
 * initViewPager, in that order, because initViewPager selects tabs that setTourTab creates. Tab
 * selection moves the pager and restyles tabs through the listener methods. When no usable tour
 * data arrives and the host is in tour booking mode, the host is switched to its custom-tour view.
 */
package com.obtetec.gettaxi.booking;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.viewpager2.adapter.FragmentStateAdapter;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.tabs.TabLayout;
import com.obtetec.gettaxi.BaseFragment;
import com.obtetec.gettaxi.OnTaskCompleted;
import com.obtetec.gettaxi.R;
import com.obtetec.gettaxi.TaxiApp;
import com.obtetec.gettaxi.asynctask.GetBookingTourList;
import com.obtetec.gettaxi.data.BookingSetting;
import com.obtetec.gettaxi.data.BookingTour;
import com.obtetec.gettaxi.view.MtaxiButton;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class BookingTourGroupFragment extends BaseFragment implements TabLayout.OnTabSelectedListener {
    public View root;
    public TabLayout tabTourGroup;
    public ViewPager2 viewPager2;
    public TaxiApp app;
    public BookingTour bookingTour;
    /**
     * Serial number of a tour to preselect; any value above zero makes initViewPager pick that
     * tour's group, and each list page gets it to open the tour itself.
     */
    public int route;
    public String promoCode;
    public MtaxiButton btnCheckState, btnCustom;
    public BookingSetting bookingSetting;
    public LinearLayout layoutAction;

    /**
     * Callback for the background fetch. A response is stored and rendered only if the fragment is
     * still attached and the response carries a group list. Otherwise, if the host reports tour
     * booking, control moves to the custom-tour view instead of staying on this page. The cast
     * requires the host activity to be a BookingMainActivity.
     */
    public OnTaskCompleted<BookingTour> getBookingTourListHandler = new OnTaskCompleted<BookingTour>() {
        @Override
        public void onTaskCompleted(BookingTour response) {
            if (isAdded() && response != null && response.getTourTravelList() != null) {
                bookingTour = response;
                setTourTab();
                initViewPager();
                layoutAction.setVisibility(View.VISIBLE);
            } else if (((BookingMainActivity) activity).isBookingTour()){
                ((BookingMainActivity) activity).setTourCustom();
            }
        }
    };

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // Anything the superclass wrote into the bundle is removed, so this fragment contributes
        // no saved-instance values.
        outState.clear();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        // When the page becomes visible with no tour data yet, because the fetch is still pending
        // or has failed, and the host is in tour booking mode, the host is switched to the
        // custom-tour view. The activity null check covers calls made before attachment.
        if (isVisibleToUser && bookingTour == null && activity != null) {
            if (((BookingMainActivity) activity).isBookingTour()) {
                ((BookingMainActivity) activity).setTourCustom();
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        root = inflater.inflate(R.layout.fragment_booking_tour_group, container, false);
        // Views are found before listeners are set on them, and init comes last because it may
        // render tabs at once from cached data, which needs both in place.
        findView();
        setListener();
        init();
        return root;
    }

    private void findView() {

        tabTourGroup = (TabLayout) root.findViewById(R.id.tab_tour_group);
        viewPager2 = (ViewPager2) root.findViewById(R.id.viewPager);
        btnCheckState = (MtaxiButton) root.findViewById(R.id.btn_checkState);
        btnCustom = (MtaxiButton) root.findViewById(R.id.btn_custom);
        layoutAction = (LinearLayout) root.findViewById(R.id.layout_action);
    }

    private void setListener() {

        btnCheckState.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Fragment fragment = new BookingStateList();
                Bundle bundle = new Bundle();
                // The state list is opened with bookingId -1 rather than the id of a specific
                // booking.
                bundle.putInt("bookingId", -1);
                fragment.setArguments(bundle);
                startFragment(fragment, "bookingState");
            }
        });

        btnCustom.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                ((BookingMainActivity) activity).setTourCustom();
            }
        });

    }

    private void init() {

        app = (TaxiApp) requireContext().getApplicationContext();
        // Precondition: the fragment was built through newInstance, which puts these three keys.
        // getInt returns 0 when route is absent, which means no preselection.
        Bundle bundle = getArguments();
        route = bundle.getInt("route");
        promoCode = bundle.getString("promoCode");
        bookingSetting = (BookingSetting) bundle.getSerializable("bookingSetting");
        // The fetch is skipped when bookingTour is already set, so a recreated view of an instance
        // that kept its data does not request it again.
        if (isAdded() && bookingTour == null) {
            getBookingTourList();
        }
    }

    public final void getBookingTourList() {
        // A new background request is made only when the application object holds no tour data. It
        // runs on a one-thread executor that is shut down right after submission; the queued task
        // still finishes, and the thread then ends.
        if (app.getBookingTour() == null) {
            GetBookingTourList getBookingTourList = new GetBookingTourList(app, getBookingTourListHandler);
            ExecutorService executor = Executors.newSingleThreadExecutor();
            getBookingTourList.executeOnExecutor(executor,
                    getBookingTourList.new Request(app.getString(R.string.appTypeNew), promoCode));
            executor.shutdown();
        } else {
            bookingTour = app.getBookingTour();
            // The cached path renders only when there is at least one group. An empty or missing
            // list leaves the tab bar and pager empty and keeps the action layout hidden.
            if (bookingTour.getTourTravelList() != null && bookingTour.getTourTravelList().size() > 0) {
                setTourTab();
                initViewPager();
                layoutAction.setVisibility(View.VISIBLE);
            }
        }
    }

    public final void setTourTab() {
        // The listener is registered before tabs are added, so selection events raised while the
        // tabs are built reach onTabSelected.
        tabTourGroup.addOnTabSelectedListener(this);
        // Tabs from an earlier call are cleared so groups are not listed twice.
        tabTourGroup.removeAllTabs();
        if (bookingTour != null && bookingTour.getTourTravelList() != null) {
            for (BookingTour.TourTravelList tourTravelList : bookingTour.getTourTravelList()) {
                // Each tab uses a custom TextView. setTabSelected and setTabUnSelected look it up
                // by the id tab, so the inflated view must carry that id.
                TextView tabView = (TextView) LayoutInflater.from(activity).inflate(R.layout.tab_booking_tour, null);
                tabView.setText(tourTravelList.getTourGroup());
                TabLayout.Tab tab = tabTourGroup.newTab().setCustomView(tabView);
                // Every new tab starts in the unselected style; the selected style is applied only
                // through onTabSelected.
                setTabUnSelected(tab);
                if (tab != null) {
                    tabTourGroup.addTab(tab);
                }
            }
            // When there is at least one group, the first group is the default selection.
            if (tabTourGroup.getTabCount() > 0) {
                tabTourGroup.getTabAt(0).select();
            }
        }
    }

    /**
     * Selected style: full opacity and a red-outlined background. The text is green when the app
     * type string equals "173" and light red for any other value.
     */
    private void setTabSelected(TabLayout.Tab tab) {
        if (tab.getCustomView() != null) {
            TextView textView = tab.getCustomView().findViewById(R.id.tab);
            textView.setTextColor("173".equals(app.getString(R.string.appTypeNew)) ? getResources().getColor(R.color.green) : getResources().getColor(R.color.Light_Red));
            textView.setBackground(getResources().getDrawable(R.drawable.background_red_stroke_round_corner_circle));
            textView.setAlpha(1.0f);
        }
    }

    /**
     * Unselected style: comment-colored text, a gray outline and 70% opacity, so unselected groups
     * look dimmed beside the selected one.
     */
    private void setTabUnSelected(TabLayout.Tab tab) {
        if (tab.getCustomView() != null) {
            TextView textView = tab.getCustomView().findViewById(R.id.tab);
            textView.setTextColor(getResources().getColor(R.color.text_comment));
            textView.setBackground(getResources().getDrawable(R.drawable.background_gray_stroke_round_corner_circle));
            textView.setAlpha(0.7f);
        }
    }

    private void initViewPager() {
        // Swiping is disabled, so pages change only when a tab is selected.
        viewPager2.setUserInputEnabled(false);
        viewPager2.setAdapter(new FragmentStateAdapter(activity) {
            @Override
            public @NonNull Fragment createFragment(int position) {
                // Each page gets its group's tours plus route and bookingSetting, so a page can
                // open the route's tour on its own.
                return BookingTourListFragment.newInstance(bookingTour.getTourTravelList().get(position).getTourTravel(), route, bookingSetting);
            }

            @Override
            public int getItemCount() {
                return bookingTour.getTourTravelList().size();
            }
        });

        // Preselects the group that contains the tour whose serial number equals route. Example:
        // route 12, group 0 holds tours 5 and 7, group 1 holds 12; tab 1 is selected, and
        // onTabSelected moves the pager to page 1. The break leaves only the inner loop, so later
        // groups are still scanned and a later match would be the one left selected.
        if (route > 0) {
            for (int i = 0; i < bookingTour.getTourTravelList().size(); i++) {
                for (BookingTour.TourTravel tourTravel : bookingTour.getTourTravelList().get(i).getTourTravel()) {
                    if (tourTravel.getSn() == route) {
                        tabTourGroup.getTabAt(i).select();
                        break;
                    }
                }
            }
        }
    }

    @Override
    public void onTabSelected(TabLayout.Tab tab) {
        // Tab position equals page position because tabs and pages are built from the same list in
        // the same order.
        viewPager2.setCurrentItem(tab.getPosition());
        setTabSelected(tab);
    }

    @Override
    public void onTabUnselected(TabLayout.Tab tab) {
        setTabUnSelected(tab);
    }

    @Override
    public void onTabReselected(TabLayout.Tab tab) {

    }

    /**
     * Packs the three values into the arguments that init reads back under the same keys.
     */
    public static BookingTourGroupFragment newInstance(int route, BookingSetting bookingSetting, String promoCode) {
        BookingTourGroupFragment bookingTourGroupFragment = new BookingTourGroupFragment();
        Bundle bundle = new Bundle();
        bundle.putSerializable("bookingSetting", bookingSetting);
        bundle.putInt("route", route);
        bundle.putString("promoCode", promoCode);
        bookingTourGroupFragment.setArguments(bundle);
        return bookingTourGroupFragment;
    }
}
