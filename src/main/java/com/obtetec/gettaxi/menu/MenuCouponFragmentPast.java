/*
 * Shows the member's past coupons in a list. onCreateView binds the recycler view, attaches an
 * adapter over couponList and calls lazyLoad, which does nothing until the fragment is both
 * prepared and visible. Guests are sent to the login prompt, while members get a GetCouponV6
 * request whose result replaces the adapter contents. A null result shows a dialog that closes the
 * screen.
 */
package com.obtetec.gettaxi.menu;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.obtetec.gettaxi.LazyFragment;
import com.obtetec.gettaxi.OnTaskCompleted;
import com.obtetec.gettaxi.R;
import com.obtetec.gettaxi.TaxiApp;
import com.obtetec.gettaxi.UiHelper;
import com.obtetec.gettaxi.adapter.CouponPastDetailAdapter;
import com.obtetec.gettaxi.asynctask.GetCouponV6;
import com.obtetec.gettaxi.bean.PayCouponBean;
import com.obtetec.util.ClickableRecyclerView;
import com.obtetec.util.JDialog;

import java.util.ArrayList;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class MenuCouponFragmentPast extends LazyFragment {
    public View view;
    public TaxiApp app;
    public ArrayList<PayCouponBean> couponList = new ArrayList<>();
    public CouponPastDetailAdapter couponPastDetailAdapter;
    public ClickableRecyclerView couponRecyclerView;
    public boolean isPrepared;
    /**
     * Static, so fetches from any instance of this class run one after another; this executor is
     * separate from those of the other coupon fragments.
     */
    private static final Executor COUPON_EXECUTOR = Executors.newSingleThreadExecutor();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle arg2) {
        view = inflater.inflate(R.layout.menu_coupon_fragment_past, container, false);
        app = (TaxiApp) getActivity().getApplicationContext();
        findView();
        init();
        setListener();
        return view;
    }
    //元件 findById
    private void findView(){
        couponRecyclerView = view.findViewById(R.id.recyclerView_coupon);
    }

    private void init() {
        // Must be set before lazyLoad runs, or its guard returns without loading anything.
        isPrepared = true;
        initCouponAdapter();
        lazyLoad();
    }

    private void setListener() {
    }

    private void initCouponAdapter() {
        couponPastDetailAdapter = new CouponPastDetailAdapter(activity, couponList);
        couponRecyclerView.setAdapter(couponPastDetailAdapter);
    }

    @Override
    public void lazyLoad() {
        // Returns until the view exists and isVisible is true.
        if (!isPrepared || !isVisible)
            return;

        if (app.getMemberProfile().isGuest()) {
            UiHelper.loginLaterAct(getActivity(), false);
        } else {
            getPastCouponV6();
        }
    }

    public final void getPastCouponV6() {
        if (!activity.isDestroy() && !activity.isFinishing()) {
            JDialog.showLoading(activity, app.getString(R.string.waiting));
        }
        GetCouponV6 checkCouponV2 = new GetCouponV6(app, getPastCouponHandler);
        // The request differs from the one in MenuCouponFragmentUse only in its last argument, "1"
        // here and "0" there.
        checkCouponV2.executeOnExecutor(COUPON_EXECUTOR, checkCouponV2.new Request("", "C", "1"));
    }

    public OnTaskCompleted<ArrayList<PayCouponBean>> getPastCouponHandler = new OnTaskCompleted<ArrayList<PayCouponBean>>() {
        @Override
        public void onTaskCompleted(ArrayList<PayCouponBean> result) {
            JDialog.cancelLoading();
            if (result != null) {
                // Clearing first makes each reply replace the list rather than add to it; an empty
                // result leaves the list empty.
                couponPastDetailAdapter.clear();
                couponPastDetailAdapter.addAll(result);
            } else {
                // Skips the dialog when the fragment is no longer attached; the dialog's one
                // button dismisses it and then calls finish.
                if (isAdded()) {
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

        }
    };

}
