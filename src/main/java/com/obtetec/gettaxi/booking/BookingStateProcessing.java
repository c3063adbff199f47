/*
 * Shows the user's in-progress bookings and keeps them fresh by polling. getBookingState starts a
 * GetBookingOrder request, cancelling one still running. Its handler replaces the rows with the
 * first list of the result, scrolls once to the booking given in the arguments, and schedules
 * another fetch five seconds later while BookingStateList.icStateActive is true. Tapping a row
 * stops polling and loads that booking's detail, which opens BookingDetail and refetches the list
 * when the detail closes. The handler and runnable are public so the enclosing list can cancel a
 * queued poll on pause.
 */
package com.obtetec.gettaxi.booking;

import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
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

public class BookingStateProcessing extends BaseFragment {

    private View root;
    private ClickableRecyclerView clickableRecyclerView;
    /**
     * scrollPosition keeps its last value (initially 0) when no row matches bookingId.
     */
    private int bookingId, scrollPosition = 0;
    private boolean isViewShown = false;
    /**
     * Set in init and cleared after the first non-empty result, so later polls do not jump the
     * list back to the booking.
     */
    private boolean scrollPending = false;
    private BookingStateAdapter bookingProcessingAdapter;
    /**
     * The adapter is built over this list, and the click handler indexes it by row position.
     */
    private ArrayList<BookingState> bookingStates = new ArrayList<>();
    private ArrayList<BookingOrderDetail> bookingOrderDetailList = new ArrayList<>();
    private BookingState bookingState;
    private GetBookingOrder getBookingOrder;

    public Handler handler = new Handler();
    public Runnable runnable = new Runnable() {
        @Override
        public void run() {
            // The flag is checked when the run fires, because a run can still be queued after the
            // list has paused.
            if (BookingStateList.icStateActive)
                getBookingState();
        }
    };

    @Override
    public void onResume() {
        super.onResume();
        if (BookingStateList.icStateActive) {
            getBookingState();
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Having a view means the page was already built, so only the adapter and data are
        // renewed; otherwise isViewShown=false lets onCreateView do full setup.
        if (getView() != null) {
            isViewShown = true;
            initBookingListAdapter();
            getBookingState();
        } else {
            isViewShown = false;
        }
    }

    @Override
    @Nullable
    public View onCreateView(@NonNull final LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState
    ) {
        root = inflater.inflate(R.layout.fragment_booking_state, container, false);
        // Setup runs only while isViewShown is false, that is, unless setUserVisibleHint last ran
        // with a view present.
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
            public void onClick(View v, int position, int viewType) {

                // Row position is used directly as an index into bookingStates.
                bookingState = bookingStates.get(position);
                getBookingOrderDetail();
                // Polling stops while the detail is loaded and shown; closing the detail calls
                // getBookingState, which restarts it.
                if (handler != null && runnable != null) {
                    handler.removeCallbacks(runnable);
                }

            }
        });

    }

    private void init() {
        bookingId = getArguments().getInt("bookingId");
        // The data arrives asynchronously, so the real scroll is deferred to the first result; the
        // call below usually sees an empty list and scrolls to scrollPosition.
        scrollPending = true;
        initBookingListAdapter();
        getBookingState();
        scrollToLsitPosition();
    }

    private void initBookingListAdapter() {
        bookingProcessingAdapter = new BookingStateAdapter(activity, bookingStates);
        clickableRecyclerView.setLayoutManager(new LinearLayoutManager(activity));
        clickableRecyclerView.setAdapter(bookingProcessingAdapter);
    }

    // 將scroll 置預約單號
    private void scrollToLsitPosition() {
        // Every row is checked, so the last match wins: if bookingId 42 sits at rows 1 and 3,
        // scrollPosition becomes 3.
        for (int pos = 0; pos < bookingStates.size(); pos++) {
            if (bookingStates.get(pos).getBookingId() == bookingId) {
                scrollPosition = pos;
            }
        }
        clickableRecyclerView.scrollToPosition(scrollPosition);
    }

    private OnTaskCompleted<ArrayList<ArrayList<BookingState>>> getBookingStateHandler = new OnTaskCompleted<ArrayList<ArrayList<BookingState>>>() {
        @Override
        public void onTaskCompleted(ArrayList<ArrayList<BookingState>> result) {
            // A null result updates nothing and schedules no next poll, so polling stops until
            // getBookingState is called again.
            if (result != null) {
                if (result.size() > 0) {
                    // Only the first inner list of the result is shown; any other lists are
                    // ignored.
                    bookingProcessingAdapter.clear();
                    for (int i = 0; i < result.get(0).size(); i++) {
                        bookingProcessingAdapter.add(result.get(0).get(i));
                    }
                    if (scrollPending) {
                        scrollPending = false;
                        scrollToLsitPosition();
                    }
                }
                if (BookingStateList.icStateActive) {// 輪詢
                    // An empty outer result also ends polling, since no next run is scheduled.
                    if (result.size() > 0) {
                        pollingState();
                    }
                }
            }
        }
    };

    public void getBookingState() {
        // Fetches are skipped while the page is not visible or has no activity, which covers the
        // list's onResume call before this page is shown.
        if (!isVisible() || activity == null) {
            return;
        }
        // Cancelling the running request keeps this field's requests from overlapping, so a slow
        // reply cannot overwrite a newer one.
        if (getBookingOrder != null && getBookingOrder.getStatus() == AsyncTask.Status.RUNNING) {
            getBookingOrder.cancel(true);
        }

        getBookingOrder = new GetBookingOrder(app, getBookingStateHandler);
        // Each request runs on the shared AsyncTask thread pool.
        getBookingOrder.executeOnExecutor(
                AsyncTask.THREAD_POOL_EXECUTOR,
                getBookingOrder.new Request(
                        getString(R.string.appTypeNew),
                        app.getPhone()));
    }

    private void pollingState() {
        if (handler != null) {
            // Removing first keeps at most one delayed run queued, even when several fetches
            // complete close together.
            handler.removeCallbacks(runnable);
            handler.postDelayed(runnable, 5000); // 循環時間為 5秒
        }
    }

    private OnTaskCompleted<ArrayList<BookingOrderDetail>> getBookingOrderDetailHandler = new OnTaskCompleted<ArrayList<BookingOrderDetail>>() {
        @Override
        public void onTaskCompleted(ArrayList<BookingOrderDetail> result) {
            // The loading dialog opened in getBookingOrderDetail is dismissed whatever the result;
            // a null result opens nothing.
            JDialog.cancelLoading();
            if (result != null) {
                bookingOrderDetailList = result;
                BookingDetail bookingDetail = new BookingDetail();
                Bundle bundle = new Bundle();
                bundle.putSerializable("bookingOrderDetailList", bookingOrderDetailList);
                bundle.putBoolean("isProcessing", true);
                bundle.putSerializable("bookingState", bookingState);
                bookingDetail.setArguments(bundle);
                // A cancelled order leaves the list: it is fetched again when the detail closes.
                bookingDetail.setCallback(() -> getBookingState());
                startFragment(bookingDetail, "bookingDetail");
            }
        }
    };

    public void getBookingOrderDetail() {
        // The loading dialog stays up until getBookingOrderDetailHandler dismisses it.
        JDialog.showLoading(activity, getString(R.string.wating));
        GetBookingOrderDetail getBookingOrderDetail = new GetBookingOrderDetail(app, getBookingOrderDetailHandler);

        // The request uses the tapped row's type and its booking id as a string, and runs on its
        // own single-thread executor.
        getBookingOrderDetail.executeOnExecutor(
                Executors.newSingleThreadExecutor(),
                getBookingOrderDetail.new Request(bookingState.getType(), String.valueOf(bookingState.getBookingId())));
    }

}
