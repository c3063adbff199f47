/*
 * Shows the unused QR signing items passed in as arguments and lets the user either pick one to
 * edit or go straight to calling a taxi. Picking an item fetches the signing list in the
 * background. The handler matches the result by company id, narrows its tasks to the chosen one
 * and opens an edit fragment, whose callback writes the edited signing, negotiation message and
 * points back into this fragment's fields. The two call buttons then start CallCarActivity from
 * the first stored point, or from a reverse-geocoded device location when no point is stored. When
 * isEbqrRedeem is false the call layout is hidden, and request-code-3 results go to the outside
 * callback instead of into these fields.
 */
package com.obtetec.gettaxi.Signing;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.obtetec.gettaxi.BaseActivity;
import com.obtetec.gettaxi.BaseFragment;
import com.obtetec.gettaxi.DispatchActivity;
import com.obtetec.gettaxi.OnTaskCompleted;
import com.obtetec.gettaxi.R;
import com.obtetec.gettaxi.adapter.SigningSelectAdapter;
import com.obtetec.gettaxi.asynctask.SigningListGetV3;
import com.obtetec.gettaxi.bean.PaySigningBean;
import com.obtetec.gettaxi.bean.PpeNegoMsgBean;
import com.obtetec.gettaxi.bean.QRSigningItem;
import com.obtetec.gettaxi.bean.SigningTask;
import com.obtetec.gettaxi.CallCarActivity;
import com.obtetec.gettaxi.data.Address;
import com.obtetec.gettaxi.data.Business;
import com.obtetec.gettaxi.data.ReverseGeocoding;
import com.obtetec.util.ClickableRecyclerView;
import com.obtetec.util.JDialog;
import com.obtetec.util.LocationUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.Executors;

public class SigningUnusedFragment extends BaseFragment {

    /**
     * Items received in the "unusedList" argument; they back the adapter and decide the scroll
     * position chosen in init.
     */
    public ArrayList<QRSigningItem> unusedList;
    /**
     * Points returned by the edit fragment; element 0 is used as the call address, and the whole
     * list is forwarded to dispatch info only when it holds at least two entries.
     */
    public ArrayList<Address> point;
    /**
     * The list item last clicked; getSigningListHandler compares results against its company id
     * and task id, so it must be set before the request completes.
     */
    public QRSigningItem selectedSigningId;
    /**
     * Negotiation message returned by the edit screen or by an activity result; toCallTaxi puts it
     * into DispatchActivity.dispatchInfo as it stands, null included.
     */
    public PpeNegoMsgBean negoMsgBean;
    /**
     * The signing handed to the taxi call, set from the arguments, from getSigningListHandler,
     * from the edit callback or from an activity result.
     */
    public PaySigningBean selectedSign;
    /**
     * Read from the "isEbqrRedeem" argument; it decides whether the call layout shows, which item
     * init scrolls to and where onActivityResult sends its data.
     */
    public boolean isEbqrRedeem;

    /**
     * Receives the extras of request-code-3 results outside redeem mode, so setCallback must run
     * before such a result arrives.
     */
    public Callback callback;

    public SigningSelectAdapter signingSelectAdapter;

    public FusedLocationProviderClient locationClient;

    public ConstraintLayout layoutCallTaxi, layoutSigning;
    public LinearLayout btnCallTaxi, btnCallPrePayTaxi;
    public ClickableRecyclerView listSigning;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 3) {
            if(data != null) {
                if(!isEbqrRedeem) {
                    callback.callback(data.getExtras());
                }else {
                    Bundle bundle = data.getExtras();
                    if (bundle.containsKey("signing")) {
                        selectedSign = (PaySigningBean) bundle.getSerializable("signing");
                    }
                    if(bundle.containsKey("nego")) {
                        if(bundle.getSerializable("nego") != null) {
                            negoMsgBean = (PpeNegoMsgBean) bundle.getSerializable("nego");
                        }
                    }
                }
            }
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // findView must run before setListener and init, because both use the view fields it
        // assigns.
        View view = inflater.inflate(R.layout.fragment_signing, container, false);
        findView(view);
        setListener();
        init();
        return super.onCreateView(view);
    }

    private void findView(View view) {
        listSigning = view.findViewById(R.id.recycler);
        layoutCallTaxi = view.findViewById(R.id.layout_call_taxi);
        btnCallTaxi = view.findViewById(R.id.btn_call_taxi);
        btnCallPrePayTaxi = view.findViewById(R.id.btn_call_prepay_taxi);
        layoutSigning = view.findViewById(R.id.layout_signing);
    }

    private void setListener() {
        // A click stores the item, highlights it by its pp id and requests the signing list with
        // an empty pp id; the answer arrives in getSigningListHandler.
        listSigning.setOnItemClickListener(new ClickableRecyclerView.OnItemClickListener() {
            @Override
            public void onClick(View v, int pos, int id) {
                selectedSigningId = signingSelectAdapter.getItem(pos);
                signingSelectAdapter.setSelectedIndex(selectedSigningId.getPpId());
                getSigningListV3("");
            }
        });
        btnCallTaxi.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The loading dialog shown here is dismissed by getCurrentLocation on its failure
                // paths; with a non-null first point the call starts directly as not prepaid with
                // pay 4.
                JDialog.showLoading(activity);
                if (point != null && point.get(0) != null) {
                    toCallTaxi(activity, point.get(0), false, 4, selectedSign);
                } else {
                    getCurrentLocation(false);
                }
            }
        });

        btnCallPrePayTaxi.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Same as the plain call button except the call is marked prepaid.
                JDialog.showLoading(activity);
                if (point != null && point.get(0) != null) {
                    toCallTaxi(activity, point.get(0), true, 4, selectedSign);
                } else {
                    getCurrentLocation(true);
                }
            }
        });
    }

    private void init() {
        locationClient = LocationServices.getFusedLocationProviderClient(activity);

        // The recycler height depends on measured layout sizes, so it is set from a global layout
        // listener instead of here.
        layoutCallTaxi.getViewTreeObserver().addOnGlobalLayoutListener(layoutToUsableGlobalFocusChangeListener);

        Bundle bundle = this.getArguments();
        if(bundle != null) {
            if(bundle.containsKey("unusedList")) {
                unusedList = (ArrayList<QRSigningItem>)bundle.getSerializable("unusedList");
                if(bundle.containsKey("signing")) {
                    selectedSign = (PaySigningBean)bundle.getSerializable("signing");
                }
                isEbqrRedeem = bundle.getBoolean("isEbqrRedeem");
                // The adapter receives the preselected signing number, or "" when no signing was
                // passed, to mark that item.
                signingSelectAdapter = new SigningSelectAdapter(activity, unusedList, (selectedSign != null ? selectedSign.getSigningNo() : ""));
                listSigning.setAdapter(signingSelectAdapter);
                layoutCallTaxi.setVisibility(isEbqrRedeem ? View.VISIBLE : View.GONE);

                // In redeem mode the list scrolls to its last item, for example position 4 of 5;
                // otherwise it scrolls to the first item whose pp id equals the selected signing
                // number, and stays put when none matches.
                if(unusedList != null && unusedList.size() > 0) {
                    if(isEbqrRedeem) {
                        listSigning.scrollToPosition(unusedList.size()-1);
                    }else {
                        if(selectedSign != null) {
                            for(int i = 0; i < unusedList.size(); i++) {
                                if(unusedList.get(i).getPpId().equals(selectedSign.getSigningNo())) {
                                    listSigning.scrollToPosition(i);
                                    break;
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Every bean whose company id equals the clicked item's ppeComId gets that item's pp id as
     * signing number, becomes selectedSign and opens an edit fragment, so a second matching bean
     * would open a second one. A null or empty result does nothing.
     */
    public final OnTaskCompleted<ArrayList<PaySigningBean>> getSigningListHandler = new OnTaskCompleted<ArrayList<PaySigningBean>>() {
        @Override
        public void onTaskCompleted(ArrayList<PaySigningBean> result) {
            if (result != null && result.size() > 0) {
                for(PaySigningBean bean : result) {
                    if(bean.getCompanyId().equals(selectedSigningId.getPpeComId())) {
                        bean.setSigningNo(selectedSigningId.getPpId());
                        selectedSign = bean;
                        // Task id 0 keeps all tasks; otherwise every task with another id is
                        // removed, so tasks 11, 12 and 13 with selected id 12 leave only 12.
                        if(selectedSigningId.getTaskId() != 0) {
                            if(bean.getTask() != null) {
                                if(bean.getTask().size() > 0) {
                                    // keep only the task that was selected
                                    Iterator<SigningTask> iterator = bean.getTask().iterator();
                                    while (iterator.hasNext()) {
                                        SigningTask signingTask = iterator.next();
                                        if(signingTask.getTaskId() != selectedSigningId.getTaskId()) {
                                            iterator.remove();
                                        }
                                    }
                                }
                            }
                        }

                        // The first remaining task becomes the signing task, which after narrowing
                        // is the selected one.
                        if(selectedSign.getTask() != null) {
                            if(selectedSign.getTask().size() > 0) {
                                selectedSign.setSigningTask(selectedSign.getTask(0));
                            }
                        }

                        toEditSign();
                    }
                }
            }
        }
    };

    private void toEditSign() {
        // Builds the edit screen for a QR signing with fixed flags: no carpool, no booking and no
        // locked origin or destination.
        EditSigningFragment editSigningFragment = new EditSigningFragment();
        Bundle newBundle = new Bundle();
        newBundle.putBoolean("isQRSigning", true);
        newBundle.putSerializable("signing", selectedSign);
        newBundle.putSerializable("nego", negoMsgBean);
        newBundle.putInt("carpool_mode", 0);
        newBundle.putBoolean("isBooking", false);
        newBundle.putBoolean("isOriginLock", false);
        newBundle.putBoolean("isDestLock", false);
        newBundle.putBoolean("isDispatchCallCar", true);
        newBundle.putBoolean("toSigningTab", true);
        newBundle.putBoolean("isShowTitleBar", true);
        editSigningFragment.setArguments(newBundle);
        startFragment(editSigningFragment, "editSigningFragment");
        // The callback is set after startFragment and writes results back into selectedSign,
        // negoMsgBean and point, which the call buttons read.
        editSigningFragment.setCallback(new EditSigningFragment.Callback() {
            @Override
            public void callback(Bundle bundle) {
                if(bundle != null) {
                    if (bundle.containsKey("signing")) {
                        selectedSign = (PaySigningBean) bundle.getSerializable("signing");
                    }
                    if(bundle.containsKey("nego")) {
                        if(bundle.getSerializable("nego") != null) {
                            negoMsgBean = (PpeNegoMsgBean) bundle.getSerializable("nego");
                        }
                    }
                }
                // Points are taken only when the signing requires an address or the negotiation
                // carries a real pickup address; selectedSign must be non-null here, and a bundle
                // without "signing" leaves the previous one.
                if(selectedSign.isAddrMust() || (negoMsgBean != null && negoMsgBean.getReal_on_addr() != null)) {
                    if(bundle != null && bundle.containsKey("point")) {
                        if(bundle.getSerializable("point") != null) {
                            point = (ArrayList<Address>) bundle.getSerializable("point");
                        }
                    }
                }
            }
        });
    }

    private void getSigningListV3(String mPpId) {
        // Results are delivered to getSigningListHandler, which relies on selectedSigningId.
        SigningListGetV3 signingListGetV3 = new SigningListGetV3(app, getSigningListHandler);
        // Requests run on the shared thread pool executor.
        signingListGetV3.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, signingListGetV3.new Request(mPpId, ""));
    }

    public ViewTreeObserver.OnGlobalLayoutListener layoutToUsableGlobalFocusChangeListener = new ViewTreeObserver.OnGlobalLayoutListener() {
        @Override
        public void onGlobalLayout() {
            setRecyclerViewHeight();
            // The listener removes itself after its first run, so the height is set once per view
            // creation.
            layoutCallTaxi.getViewTreeObserver().removeOnGlobalLayoutListener(this);
        }
    };

    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    public interface Callback{
        void callback(Bundle bundle);
    }

    private void getCurrentLocation(boolean isPrePayTaxi) {
        // Without fine or coarse location permission the loading dialog is dismissed and nothing
        // is called.
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            JDialog.cancelLoading();
            return;
        }

        // Without a last location, coordinates come from the "PickTeam" preferences, falling back
        // to the LocationUtil setting when no default is stored.
        String defLat = app.getSharedPreferences("PickTeam", Context.MODE_PRIVATE)
                .getString("default_latitude", String.valueOf(LocationUtil.getSettingLatLng().latitude)),
                defLng = app.getSharedPreferences("PickTeam", Context.MODE_PRIVATE)
                        .getString("default_longitude", String.valueOf(LocationUtil.getSettingLatLng().longitude));
        // The default strings are read before the request because the success listener may need
        // them when no last location exists.
        locationClient.getLastLocation().addOnSuccessListener(activity, new OnSuccessListener<Location>() {
            @Override
            public void onSuccess(Location location) {
                JDialog.cancelLoading();
                // The device's last location, else the stored default strings. Double.valueOf
                // throws NumberFormatException if a stored value is not numeric.
                LatLng latLng = location != null ? LocationUtil.locationToLatLng(location) : new LatLng(Double.valueOf(defLat), Double.valueOf(defLng));
                new ReverseGeocoding(app, new OnTaskCompleted<ReverseGeocoding.Response>() {
                    @Override
                    public void onTaskCompleted(ReverseGeocoding.Response result) {
                        // A null geocoding result ends the flow with nothing started; otherwise
                        // this fragment finishes and the call starts with the geocoded address and
                        // the current selectedSign.
                        if(result != null) {
                            finish();
                            toCallTaxi(activity, result.getAddress(), isPrePayTaxi, 4, selectedSign);
                        }
                    }
                }, app.getMapApiSetting().getType()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, latLng);
            }
        }).addOnFailureListener(activity, new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception e) {
                JDialog.cancelLoading();
            }
        });
    }

    /**
     * Chooses business and condition: with a pack-gacha business, pack-gacha with fix0_auto_cond
     * when prepaid or coupon_autocond otherwise; without it, prepaid keeps pack-fix0 with
     * fix0_y0_comfort_nometer_thentaxi. Not prepaid gives pack-taxi with coupon_B_compPay_Mtaxi
     * for pay 4 or 7, else coupon_F70_drvPay_Super; both buttons pass pay 4.
     */
    public void toCallTaxi(final BaseActivity activity, final Address address, boolean isPrePay, int pay, PaySigningBean bean) {
        // whether the dispatch settings offer the gacha business
        boolean hasGacha = false;
        // The business list is scanned only when dispatch settings and a non-empty business list
        // exist; otherwise hasGacha stays false.
        if(!(app.getDispatchSettings() == null || app.getDispatchSettings().getBusiness() == null
                || app.getDispatchSettings().getBusiness().size() <= 0) ) {
            for(Business business : app.getDispatchSettings().getBusiness()) {
                if(business.getBfleetId().equals("pack-gacha")) {
                    hasGacha = true;
                    break;
                }
            }
        }

        String business = "pack-fix0";
        String condition = "fix0_y0_comfort_nometer_thentaxi";

        if(hasGacha) {
            business = "pack-gacha";
            if(isPrePay) {
                condition = "fix0_auto_cond";
            }else {
                condition = "coupon_autocond";
            }
        }else {
            if(!isPrePay) {
                business = "pack-taxi";
                if(pay == 7 || pay == 4) {
                    condition = "coupon_B_compPay_Mtaxi";
                }
                else {
                    condition = "coupon_F70_drvPay_Super";
                }
            }
        }

        DispatchActivity.dispatchInfo.setNego(negoMsgBean);
        Intent newIntent = new Intent(activity, CallCarActivity.class);
        Bundle extras = new Bundle();

        // Points go to dispatch info only with at least two entries and a non-null first one; a
        // single pickup point is passed as currentAddress alone.
        if(point != null && point.size() >= 2 && point.get(0) != null) {
            DispatchActivity.dispatchInfo.setPoint(point);
        }

        extras.putSerializable("currentAddress", address);
        extras.putString("business", business);
        extras.putString("condition", condition);
        extras.putInt("pay",pay);
        extras.putString("desc", "ebillqr");
        extras.putSerializable("paySigningBean", bean);
        newIntent.putExtras(extras);

        //Gacha Adjust
        if(app.getSchemeData() != null){
            // When scheme data exists, the same values are written into that bundle and stored
            // back on app; the business expression yields the same value as business above. The
            // intent already holds its own extras, so this does not change what CallCarActivity
            // receives.
            extras = app.getSchemeData();
            extras.putSerializable("currentAddress", address);
            extras.putString("business", (hasGacha) ? "pack-gacha" : ((!isPrePay)? "pack-taxi" : "pack-fix0"));
            extras.putString("condition", condition);
            extras.putInt("pay",pay);
            extras.putString("desc", "ebillqr");
            extras.putSerializable("paySigningBean", bean);
            app.setSchemeData(extras);
        }

        startActivity(newIntent);
    }

    private void setRecyclerViewHeight() {
        ViewGroup.LayoutParams layoutParams = listSigning.getLayoutParams();
        // The list gets whatever the call layout leaves of the signing layout, so 1200 px minus
        // 200 px gives a list 1000 px high.
        layoutParams.height = layoutSigning.getHeight() - layoutCallTaxi.getHeight();
        listSigning.setLayoutParams(layoutParams);
    }
}
