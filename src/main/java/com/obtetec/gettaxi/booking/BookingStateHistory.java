/*
 * Lists the user's booking states in a clickable recycler view and opens a detail screen for a
 * tapped entry. Loading starts from onResume or when the fragment becomes visible: getBookingState
 * runs GetBookingOrder with the app's phone number, and its handler refills the adapter. A tap
 * stores the chosen BookingState, getBookingOrderDetail fetches its details behind a loading
 * dialog, and the detail handler passes both into a new BookingDetail fragment. The adapter must
 * exist before the state handler fires, so view setup in onCreateView or setUserVisibleHint comes
 * first.
 */
package com.obtetec.gettaxi.booking;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;

import com.obtetec.gettaxi.BaseFragment;
import com.obtetec.gettaxi.OnTaskCompleted;
import com.obtetec.gettaxi.R;
import com.obtetec.gettaxi.adapter.BookingStateAdapter;
import com.obtetec.gettaxi.asynctask.GetBookingOrder;
import com.obtetec.gettaxi.asynctask.GetBookingOrderDetail;
import com.obtetec.gettaxi.data.BookingOrderDetail;
import com.obtetec.gettaxi.data.BookingState;
import com.obtetec.util.ClickableRecyclerView;
import com.obtetec.util.JDialog;

import java.util.ArrayList;
import java.util.concurrent.Executors;

public class BookingStateHistory extends BaseFragment {

    private View root;
    private ClickableRecyclerView clickableRecyclerView;
    private BookingStateAdapter bookingHistoryAdapter;
    private BookingState bookingState;
    private ArrayList<BookingState> bookingStates = new ArrayList<>();
    private ArrayList<BookingOrderDetail> bookingOrderDetailList = new ArrayList<>();
    private GetBookingOrder getBookingOrder;
    /**
     * Records whether setUserVisibleHint last saw an already created view; onCreateView skips its
     * own view setup when this is true.
     */
    private boolean isViewShown = false;

    @Override
    public void onResume() {
        super.onResume();
        getBookingState();
    }

    /**
     * Runs on each visibility change; with a view already built it rebuilds the adapter and
     * reloads, otherwise it clears isViewShown so onCreateView does the setup instead.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (getView() != null) {
            isViewShown = true;
            initBookingListAdapter();
            getBookingState();
        } else {
            isViewShown = false;
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        root = inflater.inflate(R.layout.fragment_booking_state, container, false);
        if (!isViewShown) {
            findView();
            setListener();
            init();
        }
        return root;
    }

    private void findView() {
        clickableRecyclerView = root.findViewById(R.id.recyclerView);
    }

    private void setListener() {
        clickableRecyclerView.setOnItemClickListener(new ClickableRecyclerView.OnItemClickListener() {
            @Override
            public void onClick(View v, int position, int view_id) {
                bookingState = bookingStates.get(position);
                getBookingOrderDetail();
            }
        });
    }

    private void init() {
        initBookingListAdapter();
    }


    private void initBookingListAdapter() {
        // The adapter is built on bookingStates, the same list the click listener reads by
        // position.
        bookingHistoryAdapter = new BookingStateAdapter(activity, bookingStates);
        clickableRecyclerView.setLayoutManager(new LinearLayoutManager(activity));
        clickableRecyclerView.setAdapter(bookingHistoryAdapter);
    }

    public void getBookingState() {
        // Does nothing while the fragment is hidden or has no activity, so a visibility hint for
        // an off-screen page makes no request.
        if (isVisible() && activity != null) {
            // A previous request that is still running is cancelled before a new one starts, and
            // each request gets its own new single-thread executor.
            if (getBookingOrder != null) {
                if (getBookingOrder.getStatus() == AsyncTask.Status.RUNNING) {
                    getBookingOrder.cancel(true);
                }
            }
            getBookingOrder = new GetBookingOrder(app, getBookingStateHandler);
            // The request carries the app type string resource and the phone number stored in the
            // app.
            getBookingOrder.executeOnExecutor(Executors.newSingleThreadExecutor(), getBookingOrder.new Request(getString(R.string.appTypeNew), app.getPhone()));
        }
    }

    public void getBookingOrderDetail() {
        // Relies on bookingState having been set by the item click; the dialog stays up until the
        // detail handler cancels it.
        JDialog.showLoading(activity, getString(R.string.wating));
        GetBookingOrderDetail getBookingOrderDetail = new GetBookingOrderDetail(app, getBookingOrderDetailHandler);
        getBookingOrderDetail.executeOnExecutor(Executors.newSingleThreadExecutor(), getBookingOrderDetail.new Request(bookingState.getType(), String.valueOf(bookingState.getBookingId())));
    }

    private OnTaskCompleted<ArrayList<BookingOrderDetail>> getBookingOrderDetailHandler = new OnTaskCompleted<ArrayList<BookingOrderDetail>>() {
        @Override
        public void onTaskCompleted(ArrayList<BookingOrderDetail> bookingOrderDetails) {
            JDialog.cancelLoading();
            // A null result only closes the dialog; otherwise the details and the tapped state go
            // to BookingDetail as serializable arguments under fixed keys, and that fragment is
            // started with the tag bookingDetail.
            if (bookingOrderDetails != null) {
                bookingOrderDetailList = bookingOrderDetails;
                Bundle bundle = new Bundle();
                BookingDetail bookingDetail = new BookingDetail();
                bundle.putSerializable("bookingOrderDetailList", bookingOrderDetailList);
                bundle.putSerializable("bookingState", bookingState);
                bookingDetail.setArguments(bundle);
                startFragment(bookingDetail, "bookingDetail");
            }
        }
    };

    private OnTaskCompleted<ArrayList<ArrayList<BookingState>>> getBookingStateHandler = new OnTaskCompleted<ArrayList<ArrayList<BookingState>>>() {
        @Override
        public void onTaskCompleted(ArrayList<ArrayList<BookingState>> data) {
            // Only the inner list at index 1 is displayed, and the adapter is cleared just before
            // refilling, so a null or empty result leaves the previous rows on screen.
            if (data != null && data.size() > 0) {
                bookingHistoryAdapter.clear();
                for (int i = 0; i < data.get(1).size(); i++) {
                    bookingHistoryAdapter.add(data.get(1).get(i));
                }
            }
        }
    };
}
