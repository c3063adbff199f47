/*
 * Lists the member's current coupons and records a check_coupon analytics event. onCreateView
 * binds the list and the empty-state text and adds a scroll listener, then init attaches an
 * adapter with a linear layout over couponList and calls lazyLoad. Once the fragment is prepared
 * and visible, guests go to the login prompt while members trigger a GetCouponV6 request on a
 * single-thread executor. The reply replaces the adapter contents, passes couponList to the member
 * profile and toggles the empty-state text.
 */
package com.obtetec.gettaxi.menu;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.obtetec.gettaxi.LazyFragment;
import com.obtetec.gettaxi.OnTaskCompleted;
import com.obtetec.gettaxi.R;
import com.obtetec.gettaxi.TaxiApp;
import com.obtetec.gettaxi.UiHelper;
import com.obtetec.gettaxi.adapter.CouponDetailAdapter;
import com.obtetec.gettaxi.asynctask.GetCouponV6;
import com.obtetec.gettaxi.bean.PayCouponBean;
import com.obtetec.util.ClickableRecyclerView;
import com.obtetec.util.JDialog;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class MenuCouponFragmentUse extends LazyFragment {
    public View child;
    public TaxiApp app;
    public ArrayList<PayCouponBean> couponList = new ArrayList<>();
    public CouponDetailAdapter couponAdapter;
    public ClickableRecyclerView couponRecyclerView;
    public boolean isPrepared;
    public TextView textDesc;
    private static final ExecutorService COUPON_EXECUTOR = Executors.newSingleThreadExecutor();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle arg2) {
        child = inflater.inflate(R.layout.menu_coupon_fragment_use, container, false);
        app = (TaxiApp) getActivity().getApplicationContext();
        findView();
        setListener();
        init();
        return child;
    }
    //元件 findById
    private void findView(){
        couponRecyclerView = child.findViewById(R.id.recyclerView_coupon);
        textDesc = child.findViewById(R.id.text_desc);
    }

    private void setListener() {
        couponRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {

            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // dy > 0 means a downward scroll, and canScrollVertically(1) false means the
                // bottom has been reached, so the toast appears on each such scroll event at the
                // end of the list.
                if (dy > 0 && !couponRecyclerView.canScrollVertically(1)) {
                    Toast.makeText(activity, app.getString(R.string.mpoint_record_bottom), Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    private void init(){
        // Must be set before lazyLoad runs, or its guard returns without loading anything.
        isPrepared = true;
        initCouponAdapter();
        lazyLoad();
    }

    private void initCouponAdapter() {
        couponAdapter = new CouponDetailAdapter(activity, couponList, true);
        LinearLayoutManager layoutManager = new LinearLayoutManager(activity);
        couponRecyclerView.setLayoutManager(layoutManager);
        couponRecyclerView.setAdapter(couponAdapter);
    }

    @Override
    public void lazyLoad() {
        // Returns until the view exists and isVisible is true.
        if (!isPrepared || !isVisible)
            return;

        if (app.getMemberProfile().isGuest()) {
            UiHelper.loginLaterAct(getActivity(), false);
        } else {
            getCouponV6();
        }

        // Logged on every pass that gets past the guard, for guests as well as members.
        UiHelper.FirebaseLog(app,
                "check_coupon",
                "04",
                "check_coupon");
    }

    private void getCouponV6() {
        if (!activity.isDestroy() && !activity.isFinishing()) {
            JDialog.showLoading(activity, app.getString(R.string.waiting));
        }
        GetCouponV6 checkCouponV2 = new GetCouponV6(app, getCouponV6Handler);
        // Same request as the past-coupon list except for the last argument, "0" instead of "1".
        checkCouponV2.executeOnExecutor(COUPON_EXECUTOR, checkCouponV2.new Request("", "C", "0"));
    }

    public OnTaskCompleted<ArrayList<PayCouponBean>> getCouponV6Handler = new OnTaskCompleted<ArrayList<PayCouponBean>>() {
        @Override
        public void onTaskCompleted(ArrayList<PayCouponBean> result) {
            JDialog.cancelLoading();
            if (result != null) {
                couponAdapter.clear();
                couponAdapter.addAll(result);
                // Hands the profile the fragment's couponList, the same list object given to the
                // adapter constructor.
                app.getMemberProfile().setCoupon(couponList);
            } else {
                // No dialog when detached or without a host activity; the dialog's button
                // dismisses it and calls finish.
                if (isAdded() && activity != null) {
                    JDialog.showDialog(activity, app.getString(R.string.note),
                            app.getString(R.string.no_resp), app.getString(R.string.iknow),
                            null, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    finish();
                                }
                            }, false, null, -1);
                }
            }
            // Runs after success and failure alike: with 3 items the hint is hidden, and with 0
            // items, including after a failed request on an empty list, it is shown.
            textDesc.setVisibility((couponAdapter.getItemCount() > 0)?View.GONE:View.VISIBLE);
        }
    };
}
