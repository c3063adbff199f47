/*
 * Shows one past taxi trip from a History passed in the launching intent. The trip is drawn on a
 * static map, and the screen lists price, payment, driver, rating, tips and server-reported
 * timestamps. onCreate binds views, wires buttons and then calls init, which reads the extras,
 * attaches a map fragment and fills the text. Several AsyncTasks then run in parallel: driver
 * photo, rating, route or recorded path, payment result and time details. Each one updates its own
 * views and, where it learns something new, writes it back to HistoryDb so later opens can use the
 * cached value. The rating, travel-help and delete buttons lead to other screens, a complaint
 * fragment or a hide-and-close.
 */
package com.obtetec.gettaxi.menu;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;
import com.obtetec.gettaxi.OnTaskCompleted;
import com.obtetec.gettaxi.OnTaskCompletedOld;
import com.obtetec.gettaxi.R;
import com.obtetec.gettaxi.UiHelper;
import com.obtetec.gettaxi.asynctask.GetDriverImg;
import com.obtetec.gettaxi.asynctask.GetPath;
import com.obtetec.gettaxi.asynctask.GetRating;
import com.obtetec.gettaxi.asynctask.GetTMCRoute;
import com.obtetec.gettaxi.asynctask.WidDetailTimeGet;
import com.obtetec.gettaxi.asynctask._178Result;
import com.obtetec.gettaxi.bean.DirectionBean;
import com.obtetec.gettaxi.callcar.Rating;
import com.obtetec.gettaxi.data.Address;
import com.obtetec.gettaxi.data.History;
import com.obtetec.gettaxi.data.ReverseGeocoding;
import com.obtetec.gettaxi.database.HistoryDb;
import com.obtetec.gettaxi.view.MtaxiActivity;
import com.obtetec.gettaxi.view.MtaxiButton;
import com.obtetec.util.CrashUtil;
import com.obtetec.util.DrawableUtil;
import com.obtetec.util.JDialog;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

public class MenuTravelDetail extends MtaxiActivity {
    /**
     * Trip being shown, deserialized from the "history" extra in init; nearly every method reads
     * it, and it is null only if the extra was absent.
     */
    public History history;
    /**
     * Read from the "state" extra with -1 when absent; the trip's own state used for decisions
     * comes from history.getState().
     */
    public int state;

    public MtaxiButton btnBack, btnRating, btnTravelHelp;
    /**
     * Created fresh in addMapFragment and placed into R.id.map_container; its async map callback
     * is mapReady.
     */
    public SupportMapFragment mapFragment;
    /**
     * Null until mapReady fires, so map calls must wait for the callback; moveCamera checks it for
     * that reason.
     */
    public GoogleMap mapView;
    /**
     * Route polyline built by doDirection from the fetched route; kept as a field so doDirection
     * can add it after building.
     */
    public PolylineOptions polylineOptions;
    public ImageView imgDriver;
    public TextView textDate, textTime, textPrice, textPaymethod, textDriver, textRating, btnDelete, textTips, textCallCarTips, textTipComma;
    public TextView textCreateTime, textDoneTime, textActualTime, textCustomerTime, textCustomerTime2, textCustCancelTime, textDrvGiveUpTime;
    public LinearLayout layoutPoint, layoutMap, layoutDriver;
    /**
     * Copied from history in init (false when history is null); when true, the rating button shows
     * a notice instead of opening the rating screen.
     */
    public boolean isSpecifyDrv;
    /**
     * Raw extras from the launching intent; csid is forwarded to the rating screen, with an empty
     * string when absent.
     */
    public String csid, csd;
    /**
     * Recall id currently chosen in the travel-help fragment, set by setSelectId and cleared by
     * setUnSelectId.
     */
    public String selectRecallId;
    /**
     * Created only by cancelAdvice; setSelectId and setUnSelectId call into it, so they expect
     * cancelAdvice to have run first.
     */
    public TravelHelpFragment travelHelpFragment;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request 101 carries a "comment" extra that becomes the trip memo, both on the in-memory
        // history and in HistoryDb, so the list and this screen agree.
        if (requestCode == 101) {
            if (resultCode == RESULT_OK && data != null && data.hasExtra("comment")) {
                String comment = data.getStringExtra("comment");
                history.setMemo(comment);
                HistoryDb historyDb = new HistoryDb(this);
                historyDb.open();
                historyDb.updateMemo(history.getWorkId(), comment);
                historyDb.close();
            }
        } else if (requestCode == 102) {
            if (resultCode == RESULT_OK) {
                finish();
                if (history.getTips() > 0) {
                    textTips.setVisibility(View.VISIBLE);
                    // The "@price" placeholder in the tip template is replaced by the amount, e.g.
                    // tips 50 puts "50" where "@price" stood.
                    textTips.setText(app.getString(R.string.rating_give_tips_cost_record).replace("@price", String.valueOf(history.getTips())));
                }
            }
        }
    }

    @Override
    public void onStart() {
        // Any exception thrown by the superclass onStart is swallowed so the screen keeps
        // starting.
        try {
            super.onStart();
        } catch (Exception e) {

        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // findView must run before setListener and init, because both dereference the view fields
        // it assigns.
        setContentView(R.layout.activity_menu_travel_detail);
        findView();
        setListener();
        init();
    }

    private void init() {
        Intent intent = getIntent();
        try {
            // A bad or mismatched extra throws here (e.g. ClassCastException); the error is logged
            // and the screen closes before any view is filled.
            history = (History) intent.getSerializableExtra("history");
            state = intent.getIntExtra("state", -1);
            csid = intent.getStringExtra("csid");
            csd = intent.getStringExtra("csd");
        } catch (Exception e) {
            CrashUtil.logException(e);
            finish();
            return;
        }

        isSpecifyDrv = history != null ? history.isSpecifyDrv() : false;
        // The fragment is added first so getMapAsync has an instance to call; mapReady fires later
        // on the main thread.
        addMapFragment();
        mapFragment.getMapAsync(mapReady);
        setInformation();

        // Time details are fetched by work id; results arrive asynchronously and only reveal the
        // rows they carry.
        widDetailTimeGet();
    }

    private void addMapFragment() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        mapFragment = SupportMapFragment.newInstance();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        // replace rather than add, so any fragment already in the container is swapped out and
        // only one map is attached.
        fragmentTransaction.replace(R.id.map_container, mapFragment).commit();
    }

    private void findView() {
        btnBack = findViewById(R.id.btn_back);
        btnRating = findViewById(R.id.btn_rating);
        imgDriver = findViewById(R.id.img_driver);

        textDate = findViewById(R.id.text_date);
        textTime = findViewById(R.id.text_time);
        textPrice = findViewById(R.id.text_price);
        textPaymethod = findViewById(R.id.text_paymethod);
        textDriver = findViewById(R.id.text_driver);
        textRating = findViewById(R.id.text_driver_rating);
        btnDelete = findViewById(R.id.btn_delete);
        layoutPoint = findViewById(R.id.layout_point);

        textTips = findViewById(R.id.text_tips);
        textTipComma = findViewById(R.id.text_tip_comma);
        btnTravelHelp = findViewById(R.id.btn_travel_help);

        textCallCarTips = findViewById(R.id.text_call_car_tip);

        textCreateTime = findViewById(R.id.text_create_time);
        textDoneTime = findViewById(R.id.text_done_time);
        textActualTime = findViewById(R.id.text_actual_time);
        textCustomerTime = findViewById(R.id.text_customer_time);
        textCustomerTime2 = findViewById(R.id.text_customer_time2);
        textCustCancelTime = findViewById(R.id.text_cust_cancel_time);
        textDrvGiveUpTime = findViewById(R.id.text_drv_give_up_time);

        layoutMap = findViewById(R.id.layout_map);
        layoutDriver = findViewById(R.id.layout_driver);

    }

    /**
     * Fills the static parts of the page from history and starts the driver-image, rating and
     * payment lookups; a null history leaves the layout as inflated.
     */
    public final void setInformation() {
        if (history != null) {
            // A hidden trip shows neither map, driver block nor delete button; the delete button
            // sets this flag, so a deleted trip opened again appears blank.
            if (history.isHide()) {
                layoutMap.setVisibility(View.GONE);
                layoutDriver.setVisibility(View.GONE);
                btnDelete.setVisibility(View.GONE);
            } else {
                // Month and day use single-letter patterns, so they are not zero-padded, while
                // HH:mm gives a 24-hour clock time.
                textDate.setText(new SimpleDateFormat("yyyy/M/d", Locale.TAIWAN).format(history.getCreateTime()));
                textTime.setText(new SimpleDateFormat("HH:mm", Locale.TAIWAN).format(history.getCreateTime()));

                String price;
                // State 100 shows the cancel string and 7 the car-abort string in place of a
                // price; otherwise a positive price shows as "$" plus the integer (250 gives
                // "$250") and zero or less shows "$-".
                if (history.getState() == 100)
                    price = app.getString(R.string.menu_history_cancel);
                else if (history.getState() == 7)
                    price = app.getString(R.string.menu_history_car_abort);
                else
                    price = history.getPrice() > 0 ? String.format(Locale.TAIWAN, "$%d", history.getPrice()) : "$-";
                textPrice.setText(price);
                textPaymethod.setText(history.getPaymethod());

                StringBuilder sbMemo = new StringBuilder(history.getDispCannedMsg());
                if (history.getDispMemo().length() > 0)
                    sbMemo.append(history.getDispMemo());

                // Builds one row per stop in layoutPoint; the reverse-geocoding callback below
                // clears and rebuilds this same layout.
                UiHelper.setLayoutPoint(layoutPoint, history.getPoint(), false, null);

                setDriverImage();

                StringBuilder sbDriver = new StringBuilder();
                // With drvDisplay "plate" only the driver field is shown; otherwise it is
                // prefixed, e.g. mvpn "A1" and driver "B2" give "A1 | B2".
                if ("plate".equals(history.getDrvDisplay()))
                    sbDriver.append(history.getDriver());
                else
                    sbDriver.append(history.getMvpn()).append(" | ").append(history.getDriver());
                textDriver.setText(sbDriver.toString());

                setDriverRating();
                // For states 100 and 7 the rating button is dimmed to 60% alpha and disabled, so
                // its click handler never runs for those trips.
                if (history.getState() == 100 || history.getState() == 7) {
                    btnRating.setAlpha(0.6f);
                    btnRating.setEnabled(false);
                    btnRating.setTextColor(getResources().getColor(R.color.text_comment));
                } else {
                    // A rating of 0 means none has been given, so the label invites rating in
                    // bold; any other value switches to a plain check-rating label.
                    if (history.getRating() == 0) {
                        btnRating.setText(app.getString(R.string.menu_history_rating));
                        btnRating.setTextColor(getResources().getColor(R.color.text_btn));

                        btnRating.setTypeface(Typeface.DEFAULT_BOLD);
                    } else {
                        btnRating.setText(app.getString(R.string.menu_history_check_rating));
                        btnRating.setTextColor(getResources().getColor(R.color.text_comment));

                        btnRating.setTypeface(Typeface.DEFAULT);
                    }
                }

                if (history.getTips() > 0) {
                    textTips.setVisibility(View.VISIBLE);
                    textTips.setText(app.getString(R.string.rating_give_tips_cost_record).replace("@price", String.valueOf(history.getTips())));
                }

                if (history.getCallCarTips() > 0) {
                    textCallCarTips.setVisibility(View.VISIBLE);
                    textCallCarTips.setText(app.getString(R.string.rating_give_tips_cost_record).replace("@price", String.valueOf(history.getCallCarTips())));
                }

                // The separator appears only when both tip lines have text, i.e. both tip amounts
                // were positive.
                if (textTips.getText().length() > 0 && textCallCarTips.getText().length() > 0)
                    textTipComma.setVisibility(View.VISIBLE);

                // 7天以內做旅程協助
                btnTravelHelp.setVisibility(calculatorDays(history) + 1 <= 7 ? View.VISIBLE : View.GONE);

                //paymethod非cash且price為0-->查付款結果
                if (!history.getPaymethod().equals(app.getString(R.string.cash)) && history.getPrice() == 0) {
                    // A non-cash trip with no stored price asks the server for its payment result,
                    // which may write an amount into HistoryDb.
                    getPayResult();
                }
            }
        }
    }

    private void setListener() {
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        btnRating.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // For a specified-driver trip only an informational dialog is shown and the rating
                // screen is not opened.
                if (isSpecifyDrv) {
                    JDialog.showDialog(MenuTravelDetail.this, app.getString(R.string.note), app.getString(R.string.rating_specify_drv),
                            -1, app.getString(R.string.ok), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });
                } else {
                    Bundle bundle = new Bundle();
                    bundle.putSerializable("work_id", history.getWorkId());
                    String sCSID = "";

                    // A null or empty csid is sent as an empty string, so the rating screen always
                    // receives a non-null "csid" value.
                    if (csid != null && csid.length() > 0)
                        sCSID = csid;

                    bundle.putString("csid", sCSID);
                    Intent intent = new Intent(MenuTravelDetail.this, Rating.class);
                    intent.putExtras(bundle);
                    // Request code 102 ties the result back to the branch in onActivityResult that
                    // closes this screen.
                    startActivityForResult(intent, 102);
                }
            }
        });

        btnTravelHelp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Trips in state 100 or 7 go to cancelAdvice on this screen; all others open the
                // full travel-help screen with the whole history.
                if (history.getState() == 100 || history.getState() == 7) {
                    cancelAdvice();
                } else {
                    Intent intent = new Intent(MenuTravelDetail.this, TravelHelpActivity.class);
                    Bundle bundle = new Bundle();
                    bundle.putSerializable("history", history);
                    intent.putExtras(bundle);
                    startActivity(intent);
                }
            }
        });

        btnDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog gets alternating label and listener pairs: confirm first, then
                // cancel.
                JDialog.showDialog(MenuTravelDetail.this, app.getString(R.string.note), app.getString(R.string.menu_history_delete_msg), -1,
                        new Object[]{
                                app.getString(R.string.ok),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        HistoryDb historyDb = new HistoryDb(MenuTravelDetail.this);
                                        historyDb.open();
                                        // The row is not removed; its hide flag is set, which
                                        // setInformation checks to blank the page.
                                        historyDb.updateIsHide(history.getWorkId(), true);
                                        historyDb.close();
                                        finish();
                                    }
                                },
                                app.getString(R.string.cancel),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                }
                        });
            }
        });
    }

    /**
     * Runs once the map is ready: it styles and locks the map, centres on the origin, then waits
     * for tiles before adding markers and route. With stored stops it uses them directly; without
     * any it fetches the recorded path by work id instead.
     */
    public OnMapReadyCallback mapReady = new OnMapReadyCallback() {
        @Override
        public void onMapReady(GoogleMap googleMap) {
            mapView = googleMap;
            mapUiSettings();
            if (history != null && history.getPoint() != null && history.getOrigPosition() != null) {
                // Zoom 17 on the origin gives an immediate view while tiles load; the loaded
                // callback then refines the camera.
                mapView.moveCamera(CameraUpdateFactory.newLatLngZoom(history.getOrigPosition(), 17));
                mapView.setOnMapLoadedCallback(new GoogleMap.OnMapLoadedCallback() {
                    @Override
                    public void onMapLoaded() {
                        if (history != null && history.getPoint() != null && history.getPoint().size() > 0) {
                            LatLngBounds.Builder builder = new LatLngBounds.Builder();
                            for (int i = 0; i < history.getPoint().size(); ++i) {
                                Address address = history.getPoint().get(i);
                                // Only the first stop gets the origin marker and the last stop the
                                // destination marker; stops in between are added to the bounds
                                // without a marker.
                                if (i == 0 && history.getPoint().get(0).getLocation() != null) {
                                    mapView.addMarker(new MarkerOptions()
                                            .icon(DrawableUtil.bitmapDescriptorFromVector(MenuTravelDetail.this, R.drawable.marker_origin))
                                            .position(history.getPoint().get(0).getLocation()));
                                } else if (i == history.getPoint().size() - 1 && history.getPoint().get(history.getPoint().size() - 1).getLocation() != null) {
                                    mapView.addMarker(new MarkerOptions()
                                            .icon(DrawableUtil.bitmapDescriptorFromVector(MenuTravelDetail.this, R.drawable.marker_destination))
                                            .position(history.getPoint().get(history.getPoint().size() - 1).getLocation()));
                                }
                                builder.include(address.getLocation());
                            }

                            // A route and camera fit are attempted only with at least two stops
                            // whose first and last address strings differ; a round trip to the
                            // same address keeps the origin view.
                            if (history.getPoint().size() >= 2 && !history.getPoint().get(0).getAddress().equals(history.getPoint().get(history.getPoint().size() - 1).getAddress())) {
                                getRoute();

                                // distanceBetween writes the distance in metres into results[0];
                                // the array size of 3 leaves room for the two bearings it may also
                                // write.
                                float[] results = new float[3];
                                Location.distanceBetween(
                                        history.getPoint().get(0).getLocation().latitude,
                                        history.getPoint().get(0).getLocation().longitude,
                                        history.getPoint().get(history.getPoint().size() - 1).getLocation().latitude,
                                        history.getPoint().get(history.getPoint().size() - 1).getLocation().longitude,
                                        results);
                                // Beyond 200 m the camera fits all stops with 100 px padding; at
                                // 200 m or less it stays on the origin at zoom 17, since fitting
                                // two nearly equal points would zoom in very far.
                                if (results[0] > 200) {
                                    moveCamera(CameraUpdateFactory.newLatLngBounds(builder.build(), 100));
                                } else
                                    mapView.moveCamera(CameraUpdateFactory.newLatLngZoom(history.getPoint().get(0).getLocation(), 17));
                            }
                        } else {
                            // With no stored stops the recorded path is fetched by work id, and
                            // origin and destination markers come from history's positions
                            // instead.
                            new GetPath(app, new OnTaskCompleted<ArrayList<LatLng>>() {
                                @Override
                                public void onTaskCompleted(ArrayList<LatLng> result) {
                                    if (result != null && result.size() > 0) {
                                        mapView.addMarker(new MarkerOptions()
                                                .icon(DrawableUtil.bitmapDescriptorFromVector(MenuTravelDetail.this, R.drawable.ic_circle_small_red))
                                                .position(history.getOrigPosition()));
                                        if (history.getDestPosition() != null)
                                            mapView.addMarker(new MarkerOptions()
                                                    .icon(DrawableUtil.bitmapDescriptorFromVector(MenuTravelDetail.this, R.drawable.ic_outline_circle_small_red))
                                                    .position(history.getDestPosition()));

                                        // The path is drawn only when it has at least two points
                                        // and the first two differ in latitude.
                                        if (result.size() >= 2 && result.get(0).latitude != result.get(1).latitude) {
                                            if (history.getPoint().size() > 0)
                                                getRoute();

                                            // Drawing waits for another map-loaded callback so
                                            // that newLatLngBounds has a laid-out map to measure.
                                            mapView.setOnMapLoadedCallback(new GoogleMap.OnMapLoadedCallback() {
                                                @Override
                                                public void onMapLoaded() {
                                                    PolylineOptions polylineOptions = new PolylineOptions().geodesic(true).color(Color.BLACK).width(3 * getResources().getDisplayMetrics().density);
                                                    LatLngBounds.Builder builder = new LatLngBounds.Builder();
                                                    for (LatLng latLng : result) {
                                                        polylineOptions.add(latLng);
                                                        builder.include(latLng);
                                                    }
                                                    mapView.addPolyline(polylineOptions);

                                                    // Fits the whole path with 50 px padding, half the
                                                    // padding used for stored stops.
                                                    mapView.moveCamera(CameraUpdateFactory.newLatLngBounds(builder.build(), 50));
                                                }
                                            });
                                        }

                                        // When exactly one stop is stored, the last path
                                        // coordinate is reverse-geocoded and saved as the
                                        // destination.
                                        if (history.getPoint().size() == 1) {
                                            new ReverseGeocoding(app, new OnTaskCompleted<ReverseGeocoding.Response>() {
                                                @Override
                                                public void onTaskCompleted(com.obtetec.gettaxi.data.ReverseGeocoding.Response response) {
                                                    if (response != null && response.getAddress().getLocation() != null) {
                                                        // The looked-up address display gets the
                                                        // nearby-destination label appended after a space,
                                                        // so the stop is shown as approximate.
                                                        String title = String.format("%s %s", response.getAddress().getDisplay(), app.getString(R.string.menu_history_nearby_destination));
                                                        response.getAddress().setDisplay(title);
                                                        history.setDestination(response.getAddress());
                                                        layoutPoint.removeAllViews();
                                                        // The stop rows are rebuilt from scratch because the
                                                        // point list has changed; the new list is then
                                                        // persisted so later opens skip the lookup.
                                                        UiHelper.setLayoutPoint(layoutPoint, history.getPoint(), false, null);

                                                        HistoryDb historyDb = new HistoryDb(MenuTravelDetail.this);
                                                        historyDb.open();
                                                        historyDb.updatePoint(history.getWorkId(), history.getPoint());
                                                        historyDb.close();
                                                    }
                                                }
                                            }, app.getMapApiSetting().getType()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, result.get(result.size() - 1));
                                        }
                                    }
                                }
                            }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, history.getWorkId());
                        }
                    }
                });
            }
        }
    };

    /**
     * Makes the map a fixed picture: custom style, no gestures, no controls.
     */
    private void mapUiSettings() {
        mapView.setMapStyle(MapStyleOptions.loadRawResourceStyle(this, R.raw.mapstyle));

        mapView.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
            @Override
            public boolean onMarkerClick(Marker marker) {
                // Returning true consumes marker taps, which stops the default camera move and
                // info window.
                return true;
            }
        });

        UiSettings uiSettings = mapView.getUiSettings();
        uiSettings.setZoomGesturesEnabled(false);
        uiSettings.setScrollGesturesEnabled(false);
        uiSettings.setTiltGesturesEnabled(false);
        uiSettings.setRotateGesturesEnabled(false);
        uiSettings.setCompassEnabled(false);
        uiSettings.setMyLocationButtonEnabled(false);
        uiSettings.setZoomControlsEnabled(false);
    }

    private void setDriverImage() {
        // Only "plate" trips look up a driver photo by mid; others always use the generic driver
        // drawable.
        if ("plate".equals(history.getDrvDisplay())) {
            new GetDriverImg(app, new OnTaskCompleted<String>() {
                @Override
                public void onTaskCompleted(String url) {
                    // A null or empty URL falls back to a bundled placeholder; both paths
                    // circle-crop the image.
                    if (url != null && (!"".equals(url))) {
                        // Loading is skipped once the activity is destroyed, because the callback
                        // can arrive after the user has left.
                        if (!isDestroy())
                            Glide.with(MenuTravelDetail.this).load(url).apply(RequestOptions.circleCropTransform()).into(imgDriver);
                    } else {
                        if (!isDestroy())
                            Glide.with(MenuTravelDetail.this).load(R.drawable.driver_image_diversification).apply(RequestOptions.circleCropTransform()).into(imgDriver);
                    }
                }
            }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, history.getMid(), "drv");
        } else {
            if (!isDestroy())
                Glide.with(this).load(R.drawable.driver_image).apply(RequestOptions.circleCropTransform()).into(imgDriver);
        }
    }

    /**
     * Uses the cached score when history has one; otherwise fetches it by mid, keeps the first
     * three characters (e.g. "4.85" becomes "4.8") and caches that in HistoryDb so later opens
     * skip the request.
     */
    public final void setDriverRating() {
        if (history.getScore().length() > 0) {
            textRating.setText(history.getScore());
        } else {
            new GetRating(app, new OnTaskCompleted<String>() {
                @Override
                public void onTaskCompleted(String result) {
                    // Results shorter than three characters are ignored, leaving the rating text
                    // unchanged and nothing cached.
                    if (result.length() >= 3) {
                        String sScore = result.substring(0, 3);
                        textRating.setText(sScore);
                        HistoryDb historyDb = new HistoryDb(MenuTravelDetail.this);
                        historyDb.open();
                        historyDb.updateScore(history.getWorkId(), sScore);
                        historyDb.close();
                    }
                }
            }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, history.getMid());
        }
    }

    /**
     * Camera moves are skipped before the map exists and in multi-window mode, and any exception
     * from the move itself is dropped so the current view stays.
     */
    private void moveCamera(CameraUpdate cameraUpdate) {
        if (mapView == null)
            return;

        if (isInMultiWindowMode())
            return;

        try {
            mapView.moveCamera(cameraUpdate);
        } catch (Exception e) {

        }
    }

    /**
     * Requests a road route between the first and last stop locations; it relies on the point list
     * holding at least one entry.
     */
    public final void getRoute() {
        new GetTMCRoute(app, new OnTaskCompleted<DirectionBean>() {
            @Override
            public void onTaskCompleted(DirectionBean result) {
                if (result != null)
                    doDirection(result);
            }
        }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, history.getPoint().get(0).getLocation(), history.getPoint().get(history.getPoint().size() - 1).getLocation());
    }

    private void doDirection(DirectionBean directionBean) {
        if (directionBean != null) {
            // Line width is 3 dp in pixels, e.g. a display density of 2.0 gives 6 px.
            polylineOptions = new PolylineOptions().geodesic(true).color(Color.BLACK).width(3 * getResources().getDisplayMetrics().density);

            for (LatLng latLng : directionBean.getRoute()) {
                polylineOptions.add(latLng);
            }
        }

        if (polylineOptions != null)
            mapView.addPolyline(polylineOptions);
    }

    /**
     * Whole days between creation time and now, truncated by toDays; e.g. 47 hours gives 1. A null
     * history gives 0, and a creation time in the future gives a negative count.
     */
    public final long calculatorDays(History history) {
        if (history != null) {
            Date date = new Date(history.getCreateTime());
            Calendar cal = Calendar.getInstance();
            cal.setTime(date);
            long miliSeconds1 = cal.getTimeInMillis();
            Calendar calendar2 = Calendar.getInstance();
            long miliSeconds2 = calendar2.getTimeInMillis();
            long diff = miliSeconds2 - miliSeconds1;

            return TimeUnit.MILLISECONDS.toDays(diff);
        }
        return 0;
    }

    /**
     * Clears the selection only when the same recall id is deselected, then tells the fragment it
     * may complete again.
     */
    public void setUnSelectId(String actionOn, String recallId) {
        if (actionOn.equals("recall")) {
            if (recallId.equals(selectRecallId)) {
                selectRecallId = "";
                travelHelpFragment.setLockComplete(true);
            }
        }
    }

    /**
     * Only "recall" actions change the selection, but any non-empty current selection locks
     * completion in the fragment.
     */
    public void setSelectId(String actionOn, String recallId) {
        if (actionOn.equals("recall")) {
            selectRecallId = recallId;
        }

        if (selectRecallId != null && selectRecallId.length() > 0) {
            travelHelpFragment.setLockComplete(false);
        }
    }

    /**
     * Limits complaints per trip: with fewer than 3 already recorded for this work id, the advice
     * fragment opens and closes this screen when it reports back.
     */
    public final void cancelAdvice() {
        HistoryDb historyDb = new HistoryDb(MenuTravelDetail.this);
        historyDb.open();
        int num = historyDb.getNewComplaintCountByWorkId(history.getWorkId());
        historyDb.close();
        if (num < 3) {
            travelHelpFragment = new TravelHelpFragment();
            Bundle bundle = new Bundle();
            bundle.putString("title", app.getString(R.string.travel_help_other_advice));
            bundle.putString("workId", history.getWorkId());
            travelHelpFragment.setArguments(bundle);
            // The fragment is started before its callback is set; the callback is only invoked
            // later, once the user submits.
            startFragment(travelHelpFragment, "travelHelpFragment", true);

            travelHelpFragment.setCallBackData(new TravelHelpFragment.CallBackData() {
                @Override
                public void callBackData() {
                    finish();
                }
            });
        } else {
            // When the count is 3 or more, the app type decides the next step: "173" shows a
            // send-limit dialog, and any other type dials the customer-service phone.
            if ("173".equals(app.getString(R.string.appTypeNew))) {
                JDialog.showDialog(MenuTravelDetail.this, app.getString(R.string.travel_help_send_limit_title), app.getString(R.string.travel_help_send_limit_msg),
                        -1, app.getString(R.string.iknow), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
            } else {
                // Dialling needs the phone permission; without it only the request is made, and
                // the user must tap again after granting.
                if (checkPhonePermission())
                    UiHelper.doDialAction(MenuTravelDetail.this, app.getDispatchSettings().getCsPhone(), "9");
                else
                    requestPhonePermission();
            }
        }
    }

    /**
     * Fetches the payment result by work id; the response's "res" string is split on "|" and field
     * 6 decides what happens.
     */
    private void getPayResult() {
        new _178Result(app, new OnTaskCompletedOld() {
            @Override
            public void onTaskCompleted(String result) {
                try {
                    JSONObject jsonObject = new JSONObject(result);
                    String func = jsonObject.getString("res");
                    String[] s = func.split("\\|");
                    // Only "541" leads to saving; any other code is ignored, and malformed JSON or
                    // too few fields are caught and dropped.
                    switch (s[6]) {
                        case "541":
                            savePaySuccessInfo(s);
                            break;
                    }
                } catch (Exception e) {
                }
            }
        }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, history.getWorkId());
    }

    /**
     * Parses field 5 of the payment reply as lines and writes the amount and method into
     * HistoryDb; any parse failure skips the update.
     */
    private void savePaySuccessInfo(String[] s){
        try {
            String[] ss = s[5].split("\n");

            //取得會員款項成功金額
            int strLength = ss[1].length();
            // The amount is the second line with its first five characters removed, e.g.
            // "ABCDE120" gives 120.
            int payAmount = Integer.valueOf(ss[1].substring(5, strLength));

            //得到付費方式
            int startIndex = ss[0].indexOf("(");
            int endIndex = ss[0].indexOf(")");
            // The method is the text between the first "(" and the first ")" of the first line; if
            // either is missing, substring throws and nothing is saved.
            String paymentMethod = ss[0].substring(startIndex+1 , endIndex);

            //更新資料庫
            HistoryDb historyDb = new HistoryDb(MenuTravelDetail.this);
            historyDb.open();
            historyDb.updatePay(history.getWorkId(), payAmount, paymentMethod);
            historyDb.close();
        }catch (Exception e){
        }
    }

    /**
     * Each of the seven time rows is filled only when its field is non-empty, as the value, a
     * space and the row's label; rows without data keep their layout visibility.
     */
    public final void widDetailTimeGet(){
        new WidDetailTimeGet(app, new OnTaskCompleted<WidDetailTimeGet.Result>() {
            @Override
            public void onTaskCompleted(WidDetailTimeGet.Result result) {
                if(result != null){
                    if(result.getCreateTime() != null && result.getCreateTime().length() > 0) {
                        StringBuilder builder = new StringBuilder(result.getCreateTime()).append(" ").append(app.getString(R.string.menu_history_travel_detail_create_time));
                        textCreateTime.setText(builder.toString());
                        textCreateTime.setVisibility(View.VISIBLE);
                    }
                    if(result.getDoneTime() != null && result.getDoneTime().length() > 0) {
                        StringBuilder builder = new StringBuilder(result.getDoneTime()).append(" ").append(app.getString(R.string.menu_history_travel_detail_done_time));
                        textDoneTime.setText(builder.toString());
                        textDoneTime.setVisibility(View.VISIBLE);
                    }
                    if(result.getActualTime() != null && result.getActualTime().length() > 0) {
                        StringBuilder builder = new StringBuilder(result.getActualTime()).append(" ").append(app.getString(R.string.menu_history_travel_detail_actual_time));
                        textActualTime.setText(builder.toString());
                        textActualTime.setVisibility(View.VISIBLE);
                    }
                    if(result.getCustomerTime() != null && result.getCustomerTime().length() > 0) {
                        StringBuilder builder = new StringBuilder(result.getCustomerTime()).append(" ").append(app.getString(R.string.menu_history_travel_detail_customertime));
                        textCustomerTime.setText(builder.toString());
                        textCustomerTime.setVisibility(View.VISIBLE);
                    }
                    if(result.getCustomerTime2() != null && result.getCustomerTime2().length() > 0) {
                        StringBuilder builder = new StringBuilder(result.getCustomerTime2()).append(" ").append(app.getString(R.string.menu_history_travel_detail_customertime2));
                        textCustomerTime2.setText(builder.toString());
                        textCustomerTime2.setVisibility(View.VISIBLE);
                    }
                    if(result.getCustCancelTime() != null && result.getCustCancelTime().length() > 0) {
                        StringBuilder builder = new StringBuilder(result.getCustCancelTime()).append(" ").append(app.getString(R.string.menu_history_travel_detail_cust_cancel_tm));
                        textCustCancelTime.setText(builder.toString());
                        textCustCancelTime.setVisibility(View.VISIBLE);
                    }
                    if(result.getDrvGiveUpTm() != null && result.getDrvGiveUpTm().length() > 0) {
                        StringBuilder builder = new StringBuilder(result.getDrvGiveUpTm()).append(" ").append(app.getString(R.string.menu_history_travel_detail_drv_giveup_tm));
                        textDrvGiveUpTime.setText(builder.toString());
                        textDrvGiveUpTime.setVisibility(View.VISIBLE);
                    }
                }
            }
        }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, history.getWorkId());
    }
}
