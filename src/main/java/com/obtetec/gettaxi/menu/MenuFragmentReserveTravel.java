/*
 * A lazily loaded menu fragment that, when its view is created, takes the application object from
 * the hosting activity, marks itself prepared and calls lazyLoad before returning the child view.
 * Both lazyLoad and onClick have empty bodies here.
 */
package com.obtetec.gettaxi.menu;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.obtetec.gettaxi.LazyFragment;
import com.obtetec.gettaxi.TaxiApp;
import com.obtetec.gettaxi.bean.PayCouponBean;

import java.util.ArrayList;

public class MenuFragmentReserveTravel extends LazyFragment {

    private String LOG_TAG ;
    private TaxiApp app;

    private ArrayList<PayCouponBean> list;
    private ListView coupon_res_list;
    private View child;
    private boolean isPrepared;

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        Log.d(LOG_TAG, "Travel2");
        app = (TaxiApp) getActivity().getApplicationContext();
        // isPrepared is set before lazyLoad runs so that lazyLoad sees the view as ready on its
        // first call from this method.
        isPrepared = true;
        lazyLoad();
        return child;

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onClick(View v) {
    }

    @Override
    protected void lazyLoad() {

    }
}
