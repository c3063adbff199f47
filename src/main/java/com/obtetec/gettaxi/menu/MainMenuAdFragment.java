/*
 * Shows the "benefit" advertisement list and runs an ad's configured action when it is tapped.
 * After the view is created, it checks for benefit ads cached on the app's ad settings. If none
 * are cached, it requests them for the saved default location, falling back to LocationUtil's
 * default coordinates, caches a non-empty result and then builds the list. A host can register an
 * OnLoadingListener to learn when a fetch starts and ends. Fetches run one at a time on a single
 * executor shared by every instance of this fragment.
 */
package com.obtetec.gettaxi.menu;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.obtetec.gettaxi.BaseFragment;
import com.obtetec.gettaxi.OnTaskCompleted;
import com.obtetec.gettaxi.R;
import com.obtetec.gettaxi.TaxiApp;
import com.obtetec.gettaxi.adapter.MainMenuAdAdapter;
import com.obtetec.gettaxi.asynctask.GetAdvertisementData;
import com.obtetec.gettaxi.bean.AdvertisementDatas;
import com.obtetec.gettaxi.view.MtaxiActivity;
import com.obtetec.util.ClickableRecyclerView;
import com.obtetec.util.LocationUtil;

import java.util.ArrayList;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * 精選優惠
 */

public class MainMenuAdFragment extends BaseFragment {
    /**
     * Because the executor is static, it outlives each fragment and is never shut down. Its single
     * thread runs ad fetches from all instances one after another.
     */
    private static final Executor AD_EXECUTOR = Executors.newSingleThreadExecutor();
    public View root;
    public TaxiApp app;
    public ClickableRecyclerView listAd;
    public MainMenuAdAdapter adAdapter;
    public OnLoadingListener loadingListener;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        root = inflater.inflate(R.layout.fragment_main_menu_ad, container, false);
        return root;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The app field is set here, before findView and init, because getMainPage reads it
        // straight away.
        app = (TaxiApp) requireContext().getApplicationContext();

        findView();
        setListener();
        init();

    }

    private void findView() {
        listAd = root.findViewById(R.id.list_ad);
    }

    private void setListener() {
        listAd.setOnItemClickListener(new ClickableRecyclerView.OnItemClickListener() {
            @Override
            public void onClick(View view, int position, int listId) {
                // Exceptions are swallowed, for example when adAdapter is not built yet or the
                // host is not an MtaxiActivity, so such a tap simply does nothing.
                try {
                    AdvertisementDatas adItem = adAdapter.getItem(position);
                    ((MtaxiActivity) activity).setPageIdAction(
                            activity, adItem.getActionType(), adItem.getActionTarget(), adItem.getName());

                    ((MtaxiActivity) activity).sendAdEvent(adItem.getName(), "Benefit", "Click");

                } catch (Exception ignored) {
                }
            }
        });
    }


    private void init() {
        getMainPage();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    public final void getMainPage() {
        // onLoading is sent only when a network fetch starts, and onFinish comes from its
        // callback.
        if (activity != null) {
            // An empty default means no saved location, which sends the request down the
            // LocationUtil fallback below.
            String nowLat = app.getSharedPreferences("PickTeam", Context.MODE_PRIVATE).getString("default_latitude", "");
            String nowLng = app.getSharedPreferences("PickTeam", Context.MODE_PRIVATE).getString("default_longitude", "");
            // A null value means no benefit list is cached. An empty fetched result is never
            // stored, so the next call fetches again.
            if (app.getAdSettings().getAdBenefit() == null) {
                if (loadingListener != null)
                    loadingListener.onLoading();
                GetAdvertisementData getAdvertisementData = new GetAdvertisementData(
                        app, activity, new OnTaskCompleted<ArrayList<AdvertisementDatas>>() {
                    @Override
                    public void onTaskCompleted(ArrayList<AdvertisementDatas> result) {
                        // onFinish is sent before the result is checked, so every onLoading is
                        // matched even when the fetch returns nothing usable.
                        if (loadingListener != null)
                            loadingListener.onFinish();
                        if (result != null && result.size() > 0) {
                            app.getAdSettings().setAdBenefit(result);
                            setListAd(app.getAdSettings().getAdBenefit());
                        }
                    }
                });

                // Request is an inner class, so it is created through the task instance. For
                // example, a saved latitude of "" is replaced by the default latitude's
                // String.valueOf, while a saved "25.03" is passed through unchanged.
                GetAdvertisementData.Request request =
                        getAdvertisementData.new Request(
                                "benefit",
                                nowLat.length() <= 0 ? String.valueOf((LocationUtil.getDefaultLatLng()).latitude) : nowLat,
                                nowLng.length() <= 0 ? String.valueOf((LocationUtil.getDefaultLatLng()).longitude) : nowLng,
                                "");
                getAdvertisementData.executeOnExecutor(AD_EXECUTOR, request);

            } else {
                setListAd(app.getAdSettings().getAdBenefit());
            }
        }
    }

    public final void setListAd(ArrayList<AdvertisementDatas> dataList) {
        // isAdded prevents a fetch callback that arrives after the fragment has been detached from
        // touching requireContext. Each call builds a fresh adapter rather than updating the old
        // one.
        if (activity != null && dataList.size() > 0 && isAdded()) {
            adAdapter = new MainMenuAdAdapter(app, requireContext());
            listAd.setAdapter(adAdapter);
            adAdapter.setList(dataList);
        }
    }

    public void setLoadingListener(OnLoadingListener loadingListener) {
        this.loadingListener = loadingListener;
    }

    /**
     * The host gets onLoading only when a network fetch begins. Cache hits call neither method.
     */
    public interface OnLoadingListener {
        void onLoading();

        void onFinish();
    }

}
