/*
 * Lists the tours of one tour group in a clickable RecyclerView and opens a
 * BookingTourDetailFragment for the tour that is tapped. The tour list, route and booking setting
 * come in through newInstance. init reads them when the view is created, and onResume builds the
 * adapter, so the list is refilled each time the fragment resumes. When route is above zero, init
 * opens the detail of the tour with that serial number without waiting for a tap.
 */
package com.obtetec.gettaxi.booking;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.obtetec.gettaxi.BaseFragment;
import com.obtetec.gettaxi.R;
import com.obtetec.gettaxi.TaxiApp;
import com.obtetec.gettaxi.adapter.BookingTourAdapter;
import com.obtetec.gettaxi.data.BookingSetting;
import com.obtetec.gettaxi.data.BookingTour;
import com.obtetec.util.ClickableRecyclerView;

import java.util.ArrayList;

public class BookingTourListFragment extends BaseFragment {
    public View root;
    public ClickableRecyclerView recyclerViewTourList;
    public BookingTourAdapter bookingTourAdapter;
    public int route;
    public BookingTour.TourTravel selectTourTravel;
    public BookingSetting bookingSetting;
    public TaxiApp app;

    /**
     * Starts empty and is replaced in init by the list from the arguments. It becomes null if the
     * arguments hold none, and initAdapter checks for that.
     */
    public ArrayList<BookingTour.TourTravel> tourTravelList = new ArrayList<>();

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The adapter is rebuilt on every resume, so coming back from the detail page shows a
        // fresh adapter over the same list.
        initAdapter();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        root = inflater.inflate(R.layout.fragment_booking_tour_list, container, false);
        findView();
        setListener();
        init();
        return root;
    }

    private void findView() {
        recyclerViewTourList = (ClickableRecyclerView) root.findViewById(R.id.recycler_tour_list);
    }

    private void setListener() {
        recyclerViewTourList.setOnItemClickListener(new ClickableRecyclerView.OnItemClickListener() {
            @Override
            public void onClick(View view, int position, int viewType) {

                // The tapped position is resolved through the adapter, so it indexes the list the
                // adapter was built with.
                BookingTour.TourTravel tourTravel = bookingTourAdapter.getItem(position);
                Fragment fragment = new BookingTourDetailFragment();
                Bundle bundle = new Bundle();
                bundle.putSerializable("tourTravel", tourTravel);
                // The booking setting is forwarded so the detail page receives it along with the
                // chosen tour.
                bundle.putSerializable("bookingSetting", bookingSetting);
                fragment.setArguments(bundle);
                startFragmentWithAnimation(fragment, "bookingTourDetailFragment", FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
            }
        });
        recyclerViewTourList.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // The listener removes itself at once, so it runs for the first layout pass only.
                recyclerViewTourList.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                int height = recyclerViewTourList.getHeight();
            }
        });
    }

    private void init() {
        app = (TaxiApp) requireContext().getApplicationContext();
        Bundle bundle = getArguments();
        // Unchecked cast; newInstance stores this value as an ArrayList of TourTravel.
        tourTravelList = (ArrayList<BookingTour.TourTravel>) bundle.getSerializable("tourTravelList");
        route = bundle.getInt("route");
        bookingSetting = (BookingSetting) bundle.getSerializable("bookingSetting");
        // A route of 0, which is also what getInt returns when the key is missing, means no tour
        // is preselected.
        if (route > 0) {
            selectTourTravel();
        }
    }

    private void initAdapter() {
        if (tourTravelList != null) {
            bookingTourAdapter = new BookingTourAdapter(activity, tourTravelList);
            recyclerViewTourList.setAdapter(bookingTourAdapter);
            // Full width and wrap-content height replace whatever layout params the layout file
            // gave the RecyclerView.
            LinearLayout.LayoutParams linearLayoutParams = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            recyclerViewTourList.setLayoutParams(linearLayoutParams);
        }
    }

    public static BookingTourListFragment newInstance(ArrayList<BookingTour.TourTravel> tourTravelList, int route, BookingSetting bookingSetting) {
        Bundle bundle = new Bundle();
        bundle.putSerializable("tourTravelList", tourTravelList);
        bundle.putSerializable("bookingSetting", bookingSetting);
        bundle.putInt("route", route);
        BookingTourListFragment bookingTourListFragment = new BookingTourListFragment();
        bookingTourListFragment.setArguments(bundle);
        return bookingTourListFragment;
    }

    /**
     * Finds the first tour whose serial number equals route and opens its detail page. Example:
     * route 12 over tours with serial numbers 5, 12 and 12 picks the second entry and stops. If
     * nothing matches, selectTourTravel stays null and no page opens.
     */
    public final void selectTourTravel() {

        for (BookingTour.TourTravel tourTravel : tourTravelList) {
            if (tourTravel.getSn() == route) {
                selectTourTravel = tourTravel;
                break;
            }
        }

        if (selectTourTravel != null) {
            Fragment fragment = new BookingTourDetailFragment();
            Bundle bundle = new Bundle();
            bundle.putSerializable("tourTravel", selectTourTravel);
            fragment.setArguments(bundle);
            startFragmentWithAnimation(fragment, "bookingTourDetailFragment", FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        }
    }
}
