package com.obtetec.GetTaxi;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.StyleSpan;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;
import com.obtetec.GetTaxi.asynctask.DoCarList;
import com.obtetec.GetTaxi.asynctask.GetDirection;
import com.obtetec.GetTaxi.asynctask.GetPreFare;
import com.obtetec.GetTaxi.bean.DirectionBean;
import com.obtetec.GetTaxi.bean.GmapMainBean;
import com.obtetec.GetTaxi.bean.PayCouponBean;
import com.obtetec.GetTaxi.data.Address;
import com.obtetec.GetTaxi.data.Business;
import com.obtetec.GetTaxi.data.Condition;
import com.obtetec.GetTaxi.data.PayMethod;
import com.obtetec.GetTaxi.data.PreFare;
import com.obtetec.GetTaxi.view.MtaxiButton;
import com.obtetec.util.DrawableUtil;
import com.obtetec.util.JDialog;
import com.obtetec.util.StrikeThroughSpanTextView;
import com.obtetec.util.Triple;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.concurrent.Executors;

public class CallCarActivity extends DispatchActivity {
    private SharedPreferences pickTeamSetting;
    private SharedPreferences businessSetting;
    private StrikeThroughSpanTextView textEstimateFare;
    private TextView textEstimate;
    private LinearLayout viewEstimate;

    private TextView textOriginAddr;
    private TextView textDestAddr;

    private TextView textDestHint;
    private LinearLayout btnDest;
    private TextView textTip;
    private MtaxiButton btnTip;
    private TextView textArriveTime;
    private String textDestination;
    private ArrayList<String> busyBusiness = new ArrayList<>();
    private String arriveTime = "0";
    private LinearLayout viewTip;

    private GoogleMap mapView;

    private Marker markerOrigin;
    private GetDirection getDirection;
    private GetPreFare getPreFare;
    private DirectionBean normalDirection;
    private CameraUpdate cameraUpdate;
    private int distanceInKm;

    private boolean isChangePayMethod;

    private HashMap<String, Triple<PreFare, Long, String>> fixFarehashMap = new HashMap<>();
    private boolean isInit;
    private OneItemChooser tipChooser;

    /**
     * Nothing is requested until an origin exists.
     */
    private void getArriveTime() {
        if (dispatchInfo.getOrigin() == null)
            return;
        // The request is "lat|lng|bfleetId|fleetId|test", with coordinates to six decimals and the
        // last field "1" for test users, e.g. "25.033964|121.564468|A|B|0".
        new DoCarList(app, new OnTaskCompleted<ArrayList<GmapMainBean>>() {
            @Override
            public void onTaskCompleted(ArrayList<GmapMainBean> list) {
                for (final GmapMainBean sbean : list) {
                    if ("1".equals(sbean.getCarState()) || "9".equals(sbean.getCarState())) {
                        new GetDirection(app, new OnTaskCompleted<DirectionBean>() {
                            @Override
                            public void onTaskCompleted(DirectionBean bean) {
                                if (bean != null) {
                                    // arriveTime holds whole minutes as text. It is reused as the
                                    // origin marker snippet whenever markers are redrawn.
                                    arriveTime = String.valueOf(bean.getDurationInMin());
                                    if (markerOrigin != null){
                                        markerOrigin.setSnippet(String.valueOf(bean.getDurationInMin()));
                                        markerOrigin.showInfoWindow();
                                    }
                                    textArriveTime.setText(arriveTime);

                                }
                            }
                        }, app.getMapApiSetting().getType()).executeOnExecutor(Executors.newSingleThreadExecutor(), sbean.getLatLng(), dispatchInfo.getOrigin().getLocation());
                        // Only the first car in state "1" or "9" is routed. Its travel time
                        // becomes the arrival time shown on the origin marker.
                        break;
                    }
                }
            }
        }).executeOnExecutor(Executors.newSingleThreadExecutor(), String.format(Locale.TAIWAN, "%.6f|%.6f|%s|%s|%s", dispatchInfo.getOrigin().getLocation().latitude, dispatchInfo.getOrigin().getLocation().longitude,
                dispatchInfo.getSelectedBusiness().getBfleetId(), dispatchInfo.getSelectedCondition().getFleetId(),app.getMemberProfile().isTestUser() ? "1" : "0"));
    }

    private void setTip() {
        // The tip row is shown when the tip key is "Y", or when it is "B" and either the
        // condition's busy flag is in busyBusiness or "last_no_car" was stamped less than 1800000
        // ms (30 minutes) ago. Otherwise the row is hidden and the tip is forced to 0, so a tip
        // never stays set while its row is hidden.
        if (!"Y".equals(dispatchInfo.getSelectedCondition().getTipKey()) && (!"B".equals(dispatchInfo.getSelectedCondition().getTipKey()) || (!busyBusiness.contains(dispatchInfo.getSelectedCondition().getBusyFlag()) && System.currentTimeMillis() - pickTeamSetting.getLong("last_no_car", 0L) >= 1800000L))) {
            viewTip.setVisibility(View.GONE);
            viewEstimate.setVisibility(View.VISIBLE);
            viewEstimate.setGravity(Gravity.CENTER);
            dispatchInfo.setTip(0);
        } else {
            viewTip.setVisibility(View.VISIBLE);
            // The estimate is shown beside the tip only once there are at least two points.
            viewEstimate.setVisibility(dispatchInfo.getPoint().size() >= 2 ? View.VISIBLE : View.GONE);
            viewEstimate.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
            textDestHint.setText(getString(R.string.slide_map_main_estimate_fare_default));
            if (dispatchInfo.getTip() != 0) {
                SpannableStringBuilder spantext = new SpannableStringBuilder();
                spantext.append(String.format(Locale.TAIWAN, "%s%d ", getString(R.string.call_car_tip_price), dispatchInfo.getTip()));
                // Both spans run from the last "$" in the text to its end, so only the amount part
                // is enlarged and bolded.
                spantext.setSpan(new AbsoluteSizeSpan(14, true), spantext.toString().lastIndexOf("$"), spantext.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
                spantext.setSpan(new StyleSpan(Typeface.BOLD), spantext.toString().lastIndexOf("$"), spantext.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
                textTip.setText(spantext);
                btnTip.setText(getString(R.string.modify));
            } else {
                textTip.setText("");
                btnTip.setText(getString(R.string.call_car_tip_title));
            }
        }
    }

    private void showTipChooser() {
        if (tipChooser == null) {
            // Built once and reused on every later call.
            tipChooser = new OneItemChooser(this, R.style.dialog, app.getDispatchSettings().getTips());
            tipChooser.setOnDismissListener(new OneItemChooser.OnDismissListener() {
                @Override
                public void onDismissListener(String data, int position, boolean isOk) {
                    if (isOk) {
                        // Tip options carry a 元 suffix, e.g. "50元" parses to 50.
                        dispatchInfo.setTip(Integer.parseInt(data.replace("元", "")));
                        setTip();
                    }
                }
            });
        }
        tipChooser.show();
    }

    private void writeSelection() {
        Business business = dispatchInfo.getSelectedBusiness();
        Condition condition = dispatchInfo.getSelectedCondition();
        PayMethod payMethod = dispatchInfo.getSelectedPayMethod();

        // Remembers the chosen condition per business, and the pay UI per business and condition
        // pair under "bfleetId_code". For example, bfleet "A" with condition "B" stores the pay UI
        // under "A_B".
        businessSetting.edit()
                .putString(business.getBfleetId(), condition.getCode())
                .putInt(String.format("%s_%s", business.getBfleetId(), condition.getCode()), payMethod.getPayUi())
                .apply();
    }

    private void doDirection(DirectionBean path) {

        if (mapView == null) {
            return;
        }
        mapClear();
        ArrayList<Address> point = dispatchInfo.getPoint();
        if (path != null) {
            distanceInKm = path.getDistanceInKm();
            LatLngBounds.Builder builder = new LatLngBounds.Builder();

            builder.include(path.getNortheastLatLng());
            builder.include(path.getSouthwestLatLng());

            int mapPadding = 0;
            for (int i = 0; i < path.getPoint().size(); i++) {
                if (i == 0) {
                    // Markers get zIndex point.size() - i, so earlier stops draw above later ones.
                    // With three points the origin is 3, the next 2 and the last 1.
                    markerOrigin = mapView.addMarker(new MarkerOptions()
                            .icon(DrawableUtil.bitmapDescriptorFromVector(this, R.drawable.marker_origin))
                            .title(point.get(i).getDisplay())
                            .snippet(arriveTime)
                            .zIndex(point.size() - i)
                            .position(path.getPoint().get(i)));
                    markerOrigin.showInfoWindow();
                    textOriginAddr.setText(point.get(i).getDisplay());
                } else {
                    mapView.addMarker(new MarkerOptions().icon(DrawableUtil.bitmapDescriptorFromVector(this, R.drawable.marker_destination))
                            .position(path.getPoint().get(i))
                            .zIndex(point.size() - i));
                    // When the route has as many points as the dispatch, the dispatch address and
                    // location are used. Otherwise the label is blank and the route's own
                    // coordinate goes into the bounds.
                    textDestination = point.size() == path.getPoint().size() ? point.get(i).getAddress() : "";
                    btnDest.setVisibility(View.VISIBLE);
                    textDestAddr.setText(textDestination);
                    setConstraints();

                    double lat1 = point.get(0).getLocation().latitude;
                    double lng1 = point.get(0).getLocation().longitude;
                    double lat2 = point.size() == path.getPoint().size() ? point.get(i).getLocation().latitude : path.getPoint().get(i).latitude;
                    double lng2 = point.size() == path.getPoint().size() ? point.get(i).getLocation().longitude : path.getPoint().get(i).longitude;
                    double diffLat = lat1 - lat2;
                    double absLat = Math.abs(diffLat);
                    double diffLng = lng1 - lng2;
                    double absLng = Math.abs(diffLng);
                    // Widen the bounds with a point on the far side of the origin from the
                    // destination. For example, an origin at lat 25.00 and a destination at 25.10
                    // give diffLat -0.10, so the extra point sits at latitude 24.96.
                    if (absLat > absLng) {
                        LatLng latLng = new LatLng(lat1 + diffLat * 0.4, lng1 + diffLng * 0.8);
                        builder.include(new LatLng(lat2, lng2));
                        builder.include(latLng);
                        // Mostly north-south spans pad by the destination button's height plus
                        // 2dp, and other spans by a fixed 60 px. Only the last destination's
                        // padding reaches the camera.
                        mapPadding = (int) (2 * getResources().getDisplayMetrics().density) + findViewById(R.id.btn_dest).getHeight();
                    } else {
                        LatLng latLng = new LatLng(lat1 + diffLat * 0.3, lng1 + diffLng * 0.8);
                        builder.include(new LatLng(lat2, lng2));
                        builder.include(latLng);
                        mapPadding = 60;
                    }
                }
            }
            // The route line and the camera move happen only when getDistance() is at least 200.
            // Below that the markers are drawn but the camera stays where it was.
            if (path.getDistance() >= 200) {
                PolylineOptions options = new PolylineOptions().geodesic(true).color(Color.BLACK).width(3 * getResources().getDisplayMetrics().density);

                for (LatLng polylatlng : path.getRoute()) {
                    options.add(polylatlng);
                }
                mapView.addPolyline(options);
                cameraUpdate = CameraUpdateFactory.newLatLngBounds(builder.build(), mapPadding);
                moveCamera(cameraUpdate);
            }
        } else {
            LatLngBounds.Builder builder = new LatLngBounds.Builder();
            for (int i = 0; i < point.size(); i++) {
                Address address = point.get(i);
                if (i == 0) {
                    markerOrigin = mapView.addMarker(new MarkerOptions()
                            .icon(DrawableUtil.bitmapDescriptorFromVector(this, R.drawable.marker_origin))
                            .title(address.getDisplay())
                            .snippet(arriveTime)
                            .position(address.getLocation()));
                    markerOrigin.showInfoWindow();
                } else {
                    mapView.addMarker(new MarkerOptions().icon(DrawableUtil.bitmapDescriptorFromVector(this, R.drawable.marker_destination)).title(address.getAddress()).position(address.getLocation()));
                }
                builder.include(address.getLocation());
            }
            // No route here, so fit the camera to the markers
            cameraUpdate = CameraUpdateFactory.newLatLngBounds(builder.build(), 50);
            moveCamera(cameraUpdate);
        }
    }

    private void doDirection() {
        mapClear();
        // cancel(false) does not interrupt the running work. AsyncTask then runs onCancelled
        // instead of onPostExecute.
        if (getPreFare != null && getPreFare.getStatus() == AsyncTask.Status.RUNNING) {
            getPreFare.cancel(false);
        }
        if (getDirection != null && getDirection.getStatus() == AsyncTask.Status.RUNNING) {
            getDirection.cancel(false);
        }

        // Drop any earlier fare before the points are re-evaluated, so an old fare is not kept
        // with new points.
        dispatchInfo.setPreFare(null);

        if (dispatchInfo.getSelectedCondition().isPreFare()) {
            // Without a destination there is nothing to price. The fare is cleared and the map
            // centres on the origin at zoom 14.
            if (dispatchInfo.getPoint().size() < 2 || dispatchInfo.getPoint().get(1) == null) {
                setEstimateFare(null);
                if (mapView != null) {
                    markerOrigin = mapView.addMarker(new MarkerOptions().icon(DrawableUtil.bitmapDescriptorFromVector(this, R.drawable.marker_origin))
                            .title(dispatchInfo.getOrigin().getDisplay())
                            .snippet(arriveTime)
                            .position(dispatchInfo.getOrigin().getLocation()));
                    markerOrigin.showInfoWindow();
                    cameraUpdate = CameraUpdateFactory.newLatLngZoom(dispatchInfo.getOrigin().getLocation(), 14f);
                    moveCamera(cameraUpdate);
                }
            } else {
                // The first pass after init skips the fetch and clears isInit; every later pass
                // fetches.
                if (!isInit)
                    getPreFare();
                else
                    isInit = false;
            }
        } else {
            // When normalDirection is set, it is drawn directly instead of being refetched.
            if (normalDirection == null && dispatchInfo != null) {
                ArrayList<Address> point = dispatchInfo.getPoint();
                // A null destination in slot 1 is dropped before the points are counted.
                if (point.size() > 1 && point.get(1) == null)
                    dispatchInfo.getPoint().remove(1);

                textOriginAddr.setText(dispatchInfo.getOrigin().getDisplay());

                if (point.size() == 1) {//沒有路徑
                    if (mapView != null) {
                        markerOrigin = mapView.addMarker(new MarkerOptions().icon(DrawableUtil.bitmapDescriptorFromVector(this, R.drawable.marker_origin))
                                .title(dispatchInfo.getOrigin().getDisplay())
                                .snippet(arriveTime)
                                .position(dispatchInfo.getOrigin().getLocation()));
                        markerOrigin.showInfoWindow();
                        cameraUpdate = CameraUpdateFactory.newLatLngZoom(dispatchInfo.getOrigin().getLocation(), 14f);
                        moveCamera(cameraUpdate);
                    }
                    setEstimateFare();
                } else if (point.get(point.size() - 1) != null) {
                    textDestination = point.get(point.size() - 1).getAddress();
                    btnDest.setVisibility(View.VISIBLE);
                    textDestAddr.setText(textDestination);
                    getEstimateFare();
                }
            } else if (normalDirection != null) {//有路徑
                doDirection(normalDirection);
                setEstimateFare();
            } else {
                getEstimateFare();
            }
        }
    }

    private void getPreFare() {
        if (dispatchInfo.getPoint().size() < 2 || dispatchInfo.getPoint().get(1) == null)
            return;
        setEstimateFare(null);
        textEstimate.setText("計算車資中");
        textEstimate.setVisibility(View.VISIBLE);
        textEstimateFare.setVisibility(View.GONE);
        final Condition condition = dispatchInfo.getSelectedCondition();
        final PayCouponBean coupon = dispatchInfo.getCoupon();
        final String conditionCode = condition.getCode();
        // Cached fares are keyed by condition code and hold the fare, the time it was stored in
        // ms, and the coupon call flag in use then, or null.
        Triple<PreFare, Long, String> triple = fixFarehashMap.get(conditionCode);
        //若 hash 裡有資料，判斷是否需要重新計算車資
        if (triple != null && //有資料
                System.currentTimeMillis() - triple.getSecond() <= 5 * 60 * 1000 && //有效期限五分鐘內
                !isChangePayMethod && //付款方式沒有改變
                ((coupon != null && condition.isCouponAllow()) || triple.getThird() == null) && //使用優惠代碼且 hash 資料不是一般單，判斷優惠代號有無變更
                (coupon == null || !condition.isCouponAllow() || coupon.getCallflag().equals(triple.getThird()))//因優惠 code 變更
        ) {
            // Reuse the cached fare only if it is at most 5 * 60 * 1000 = 300000 ms old and the
            // pay method has not changed. The coupon must also match: a fare stored without a
            // coupon is reused only when no usable coupon is set now, and one stored with a coupon
            // only when the current coupon's call flag equals it.
            setPreFare(triple.getFirst());
        } else {
            if (getPreFare != null && getPreFare.getStatus() == AsyncTask.Status.RUNNING) {
                // Unlike doDirection(), this cancel passes true and may interrupt the running
                // request.
                getPreFare.cancel(true);
            }
            // Cleared before the request, so the next call can reuse the fare this one stores.
            isChangePayMethod = false;
            textEstimate.setText("計算車資中");
            getPreFare = new GetPreFare(app, new OnTaskCompleted<PreFare>() {
                @Override
                public void onTaskCompleted(PreFare prefare) {
                    if (prefare != null) {
                        // With an error message, the fare is stored on dispatchInfo but is neither
                        // cached nor passed to setPreFare.
                        if (prefare.getErrorMsg() != null && prefare.getErrorMsg().length() > 0) {
                            showPreFareMarker();
                            JDialog.showDialog(CallCarActivity.this, null, prefare.getErrorMsg(), -1, new Object[]{getString(R.string.iknow), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            }});
                            dispatchInfo.setPreFare(prefare);
                        } else {
                            // The cache holds this same object, so the fields set below are also
                            // present on later cache hits.
                            fixFarehashMap.remove(conditionCode);
                            fixFarehashMap.put(conditionCode, new Triple<>(prefare, System.currentTimeMillis(), coupon != null ? coupon.getCallflag() : null));
                            prefare.setCarClass(dispatchInfo.getSelectedCondition().getCarClass());
                            prefare.setDiscountMode(dispatchInfo.getSelectedCondition().getDiscount());
                            prefare.setReturnTrip("");
                            prefare.setNeedTime(new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.TAIWAN).format(new Date(System.currentTimeMillis())));
                            prefare.setDiscountFormula("");
                            prefare.setRouteMin("");
                            if (dispatchInfo.getCoupon() != null) {
                                prefare.setCallflag(dispatchInfo.getCoupon().getCallflag());
                                prefare.setAmt(dispatchInfo.getCoupon().getAmt());
                                prefare.setDynamicFlagFlag(dispatchInfo.getCoupon().getDynamic_flag_flag());
                            } else {
                                prefare.setCallflag("");
                                prefare.setAmt("");
                                prefare.setDynamicFlagFlag("");
                            }
                            setPreFare(prefare);
                        }
                    } else {
                        if (mapView != null) {
                            showPreFareMarker();
                        }
                        JDialog.showDialog(CallCarActivity.this, null, getString(R.string.call_car_get_fare_no_resp), -1, new Object[]{getString(R.string.ok), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        }});
                    }
                }
            });
            // Coupon fields are sent only when a coupon exists and the condition allows it.
            // Otherwise they go as empty strings.
            if (coupon != null && condition.isCouponAllow()) {
                getPreFare.executeOnExecutor(Executors.newSingleThreadExecutor(),
                        getPreFare.new Request(condition.getPreFareMapApiType(), dispatchInfo.getPoint(), condition.getCarClass(), condition.getDiscount(),
                                condition.isReturnTrip(), condition.getDynamicFlag(), condition.getDispatchCond(), dispatchInfo.getSelectedCondition().getFareLock(),
                                dispatchInfo.getSelectedCondition().getFareCheck(),
                                coupon.getCallflag(), coupon.getAmt(), coupon.getDynamic_flag_flag(), String.valueOf(dispatchInfo.getSelectedPayMethod().getPayUi()), getSigningBillType(), new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.TAIWAN).format(new Date(System.currentTimeMillis())))
                );
            } else {
                getPreFare.executeOnExecutor(Executors.newSingleThreadExecutor(),
                        getPreFare.new Request(condition.getPreFareMapApiType(), dispatchInfo.getPoint(), condition.getCarClass(), condition.getDiscount(),
                                condition.isReturnTrip(), condition.getDynamicFlag(), condition.getDispatchCond(), dispatchInfo.getSelectedCondition().getFareLock(),
                                dispatchInfo.getSelectedCondition().getFareCheck(), "",
                                "", "", String.valueOf(dispatchInfo.getSelectedPayMethod().getPayUi()), getSigningBillType(), new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.TAIWAN).format(new Date(System.currentTimeMillis())))
                );
            }
        }
    }

}
