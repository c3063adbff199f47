/*
 * Lets the user choose a pickup point on a map around the origin passed in the "point" extra, and
 * returns that list as the result. When the user stops moving the camera, the centre is
 * reverse-geocoded. The reply selects the nearest adapter entry, builds a wheel picker of nearby
 * addresses sorted by distance and split by fleet id into three tab lists, and draws markers.
 * Wheel, tab and marker choices end in showOriginConfirm, which draws the confirmed marker and
 * stores the address at point index 0. The shared isUpdateAddress flag lets code that moves the
 * camera itself skip the next geocoding, and map work waits for the getMapAsync callback that sets
 * mapView.
 */
package com.obtetec.gettaxi.booking;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentManager;

import com.github.gzuliyujiang.wheelpicker.contract.OnOptionSelectedListener;
import com.github.gzuliyujiang.wheelpicker.widget.OptionWheelLayout;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.TileOverlayOptions;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.material.tabs.TabItem;
import com.google.android.material.tabs.TabLayout;
import com.obtetec.gettaxi.BaseActivity;
import com.obtetec.gettaxi.MWebView;
import com.obtetec.gettaxi.OfflineTileProvider;
import com.obtetec.gettaxi.OnTaskCompleted;
import com.obtetec.gettaxi.R;
import com.obtetec.gettaxi.TaxiApp;
import com.obtetec.gettaxi.UiHelper;
import com.obtetec.gettaxi.adapter.BookingOriginAdapter;
import com.obtetec.gettaxi.asynctask.GetAddressFromPlaceIdUrl;
import com.obtetec.gettaxi.asynctask.GetBookingAirportPickupList;
import com.obtetec.gettaxi.asynctask.GetNearby;
import com.obtetec.gettaxi.bean.NearbyResult;
import com.obtetec.gettaxi.data.Address;
import com.obtetec.gettaxi.data.ReverseGeocoding;
import com.obtetec.gettaxi.view.MtaxiButton;
import com.obtetec.util.ClickableRecyclerView;
import com.obtetec.util.CrashUtil;
import com.obtetec.util.JDialog;
import com.obtetec.util.LocationUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.concurrent.Executors;

/**
 * Registered in mapUiSettings as the map's camera-start, camera-move, camera-idle and marker-click
 * listener, so the callbacks below only run once mapView exists.
 */
public class BookingAirportMapEditActivity extends BaseActivity implements GoogleMap.OnCameraMoveStartedListener, GoogleMap.OnCameraIdleListener, GoogleMap.OnCameraMoveListener, GoogleMap.OnMarkerClickListener {
    /**
     * When true, the next camera idle clears the map and reverse-geocodes the centre. When false,
     * that idle only redraws the pin and sets the flag back to true. zoomToFit (when it does not
     * animate) and retargetLocation clear it for their own camera moves; map clicks, list item
     * clicks and onMapReady set it.
     */
    public boolean isUpdateAddress = true;
    /**
     * Set from each reverse geocoding reply in doPositionToAddress to whether the reply had any
     * nearby places; showOriginConfirm shows the picker and indicator only while it is true.
     */
    public boolean isHaveNearbyList = false;

    // Button
    public MtaxiButton btnClose, btnComplete, btnRetarget, btnGuide;

    // TabLayout
    public TabLayout tabLayout;
    public TabItem tabB330, tabB320, tabTaxi;

    // ImageView
    public ImageView imgCenter;

    // Google Map
    public SupportMapFragment mapFragment;
    /**
     * Null until the getMapAsync callback in init, which is why the camera and marker helpers
     * check it.
     */
    public GoogleMap mapView;
    /**
     * The confirmed origin. showOriginConfirm sets it together with point index 0, and moveCamera
     * compares it with the camera target.
     */
    public Address address;
    public ReverseGeocoding reverseGeocoding;
    /**
     * Holds only the most recently added nearby marker; earlier ones are removed by
     * mapView.clear() in onCameraIdle.
     */
    public Marker landMarker;
    /**
     * Bitmap label drawn by showOriginConfirm over the confirmed address, rendered from the
     * item_airport_marker layout.
     */
    public Marker infoWindowMarker;
    /**
     * Icon marker for the confirmed address, tagged with it so onMarkerClick can confirm it again.
     */
    public Marker originMarker;
    /**
     * Black pin drawn at the camera target when the camera stops; the imgCenter overlay stands in
     * for it while the camera moves.
     */
    public Marker centerPinMarker;

    // RecyclerView
    public BookingOriginAdapter bookingOriginAdapter;
    public ClickableRecyclerView recyclerAirport;
    /**
     * Index 0 holds the confirmed origin. showOriginConfirm overwrites that slot, and btnComplete
     * returns the whole list.
     */
    public ArrayList<Address> point;
    /**
     * Reference point for sortDistance and for the picker query in getPickerAddress(). It is set
     * from the selected adapter entry, with fixed coordinates for entries 0 and 1.
     */
    public LatLng airportLatLng;

    public FusedLocationProviderClient locationClient;

    public OptionWheelLayout optionWheelLayout;
    public ImageView imgIndicator;
    /**
     * Names of the picker addresses, with empty names left out; rebuilt by setPickerAddress and
     * getNearbyAirport.
     */
    public ArrayList<String> pickerList = new ArrayList<>();
    public ConstraintLayout layoutPicker;
    /**
     * Sorted nearby-address lists cached by adapter selection index, so returning to an entry can
     * reuse its picker without a new query; see getNearbyAirport and setPickerAddress.
     */
    public HashMap<Integer, ArrayList<Address>> totalPicker = new HashMap<>();
    public ArrayList<Address> nearbyAddressList = new ArrayList<>();
    /**
     * Filled by classifyList: B330 and B320 by fleet id, and taxiList for addresses without fleet
     * data.
     */
    public ArrayList<Address> b330List = new ArrayList<>();
    public ArrayList<Address> b320List = new ArrayList<>();
    public ArrayList<Address> taxiList = new ArrayList<>();
    /**
     * Wheel position restored when each tab is selected. List clicks and setAddressPicker reset
     * them, with B330 starting at 2 for adapter entries 0 and 1 and at 0 otherwise.
     */
    public int b330ListIndex, b320ListIndex, taxiListIndex;
    /**
     * True while showOriginConfirm selects a fleet tab, so onTabSelected leaves camera and origin alone.
     */
    private boolean isSelectingFleetTab;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A request-code-7 result that carries a "point" list is handed straight back as this
        // activity's result, which also finishes it; other results are ignored.
        if (requestCode == 7 && resultCode == RESULT_OK) {
            if (data != null) {
                point = (ArrayList<Address>) data.getSerializableExtra("point");
                setResult(point);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // For request 911, btnRetarget is clicked once for each granted entry, and the first
        // denied entry ends the loop.
        if (requestCode == 911) {
            for (int i = 0; i < grantResults.length; i++) {
                if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                    return;
                }
                btnRetarget.performClick();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStart() {
        // An exception from super.onStart is caught and dropped, so the activity carries on
        // starting.
        try {
            super.onStart();
        } catch (Exception ex) {
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onCameraMoveStarted(int reason) {
        // Markers go at the start of any move, even when isUpdateAddress is false, leaving the
        // imgCenter overlay as the only centre marker during the move.
        removePinMarker();
        if (!isUpdateAddress) return;

        //停止運行的Task
        if (reverseGeocoding != null && (reverseGeocoding.getStatus() == AsyncTask.Status.RUNNING)) {
            reverseGeocoding.cancel(true);
        }

        // Shows the centre overlay that addPinMarker hid at the last idle.
        imgCenter.setAlpha(1.0f);
    }

    @Override
    public void onCameraMove() {
        imgCenter.setAlpha(1.0f);
    }

    @Override
    public void onCameraIdle() {
        // After a user move, the whole map is cleared, nearby markers included, and then the
        // centre is geocoded and the pin redrawn. After a move the code made itself, only the pin
        // is redrawn, and the flag is rearmed so the next user move geocodes again.
        if (isUpdateAddress) {
            mapView.clear();
            updateAddr(mapView.getCameraPosition().target);
            addPinMarker();
        } else {
            addPinMarker();
            isUpdateAddress = true;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.fragment_booking_airport_map);

        // findView must run first because setListener attaches to the fields it fills; init then
        // starts loading the map.
        findView();
        setListener();
        init();
    }

    private void findView() {
        btnClose = (MtaxiButton) findViewById(R.id.btn_close);
        btnComplete = (MtaxiButton) findViewById(R.id.btn_complete);
        btnRetarget = (MtaxiButton) findViewById(R.id.btn_retarget);
        imgCenter = (ImageView) findViewById(R.id.img_center);
        recyclerAirport = (ClickableRecyclerView) findViewById(R.id.recycler_airport);
        optionWheelLayout = (OptionWheelLayout) findViewById(R.id.wheel_layout);
        imgIndicator = (ImageView) findViewById(R.id.img_indicator);
        layoutPicker = (ConstraintLayout) findViewById(R.id.layout_picker);
        btnGuide = (MtaxiButton) findViewById(R.id.btn_guide);
        tabLayout = (TabLayout) findViewById(R.id.tabLayout);
        tabB330 = (TabItem) findViewById(R.id.tabB330);
        tabB320 = (TabItem) findViewById(R.id.tabB320);
        tabTaxi = (TabItem) findViewById(R.id.tabTaxi);
    }

    private void setListener() {
        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        btnComplete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Returns point as it stands, with the last confirmed address at index 0.
                setResult(point);
            }
        });

        btnRetarget.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With the GPS provider off, a dialog offers the system location settings. Without
                // either location permission, a request is made and the click ends. Otherwise the
                // last known location recentres the map.
                if (!UiHelper.isGPSProvider(BookingAirportMapEditActivity.this)) {
                    JDialog.showDialog(BookingAirportMapEditActivity.this, app.getString(R.string.note), app.getString(R.string.gps_is_not_connected_msg),
                            -1, app.getString(R.string.ok), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    startActivityForResult(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), 0);
                                }
                            }, app.getString(R.string.cancel), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });
                } else {
                    if (!(ContextCompat.checkSelfPermission(BookingAirportMapEditActivity.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                            || ContextCompat.checkSelfPermission(BookingAirportMapEditActivity.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)) {

                        requestLocationPermission();
                        return;
                    }

                    locationClient.getLastLocation().addOnSuccessListener(new OnSuccessListener<Location>() {
                        @Override
                        public void onSuccess(Location location) {
                            // A null last location leaves the map where it is; only a failed
                            // lookup falls back to the default LatLng.
                            if (location != null) {
                                retargetLocation(LocationUtil.locationToLatLng(location));
                            }
                        }
                    }).addOnFailureListener(new OnFailureListener() {
                        @Override
                        public void onFailure(@NonNull Exception e) {
                            CrashUtil.logException(e);
                            retargetLocation(LocationUtil.getDefaultLatLng());
                        }
                    });
                }
            }
        });

        recyclerAirport.setOnItemClickListener(new ClickableRecyclerView.OnItemClickListener() {
            @Override
            public void onClick(View view, int position, int action) {
                // Choosing an entry resets the stored tab positions and nulls address, so
                // moveCamera cannot skip the move by comparing against the old origin.
                // isUpdateAddress makes the idle after the move geocode the new centre.
                bookingOriginAdapter.setSelectIndex(position);
                isUpdateAddress = true;
                address = null;
                // Example: position 1 gives b330ListIndex 2, position 4 gives 0.
                b330ListIndex = (position == 0 || position == 1) ? 2 : 0;
                b320ListIndex = 0;
                taxiListIndex = 0;

                // the first two entries use fixed coordinates
                switch (position) {
                    case 0:
                        airportLatLng = new LatLng(25.083557, 121.237451);
                        break;
                    case 1:
                        airportLatLng = new LatLng(25.076229, 121.224166);
                        break;
                    default:
                        airportLatLng = bookingOriginAdapter.getItem(position).getLocation();
                        break;
                }

                moveCamera(CameraUpdateFactory.newLatLngZoom(airportLatLng, 17.5f));
            }
        });

        optionWheelLayout.setOnOptionSelectedListener(new OnOptionSelectedListener() {
            @Override
            public void onOptionSelected(int position, Object item) {
                // The tab is told apart by its text: the B330 string, then the
                // booking_airport_title_type string that classifyList uses for the B320 tab, or
                // else the taxi tab. position indexes the same list the wheel was built from.
                if (tabLayout.getTabAt(tabLayout.getSelectedTabPosition()).getText().equals(app.getString(R.string.booking_B330))) {
                    zoomToFit(b330List.get(position).getLocation());
                    showOriginConfirm(b330List.get(position));
                } else if (tabLayout.getTabAt(tabLayout.getSelectedTabPosition()).getText().equals(app.getString(R.string.booking_airport_title_type))) {
                    zoomToFit(b320List.get(position).getLocation());
                    showOriginConfirm(b320List.get(position));
                } else {
                    zoomToFit(taxiList.get(position).getLocation());
                    showOriginConfirm(taxiList.get(position));
                }
            }
        });

        btnGuide.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (address.getGuide() != null && address.getGuide().getGuideUrl().length() > 0) {
                    MWebView.open(BookingAirportMapEditActivity.this, "", address.getGuide().getGuideUrl());
                }
            }
        });

        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(@NonNull TabLayout.Tab tab) {
                // Rebuilt on each selection from the names in the chosen tab's list.
                ArrayList<String> optionList = new ArrayList<>();

                // Each tab item is shown only while its list has entries.
                if (tabB330 != null) tabB330.setVisibility(b330List != null && !b330List.isEmpty() ? View.VISIBLE : View.GONE);
                if (tabB320 != null) tabB320.setVisibility(b320List != null && !b320List.isEmpty() ? View.VISIBLE : View.GONE);
                if (tabTaxi != null) tabTaxi.setVisibility(taxiList != null && !taxiList.isEmpty() ? View.VISIBLE : View.GONE);

                // The tab is identified by its text. The wheel is rebuilt from that tab's list,
                // and the stored index is restored and, unless showOriginConfirm is selecting the
                // tab, focused. The stored index must be within
                // the list, and an empty list clears the wheel.
                if (tab.getText().equals(app.getString(R.string.booking_B330))) {
                    if (b330List != null && b330List.size() > 0) {
                        for (Address address : b330List) {
                            optionList.add(address.getName());
                        }
                        optionWheelLayout.setData(optionList);
                        optionWheelLayout.setDefaultPosition(b330ListIndex);

                        if (!isSelectingFleetTab) {
                            zoomToFit(b330List.get(b330ListIndex).getLocation());
                            showOriginConfirm(b330List.get(b330ListIndex));
                        }
                        imgIndicator.setVisibility(View.VISIBLE);
                    } else {
                        optionWheelLayout.setData(null);
                        imgIndicator.setVisibility(View.GONE);
                    }

                } else if (tab.getText().equals(app.getString(R.string.booking_airport_title_type))) {
                    if (b320List != null && b320List.size() > 0) {
                        for (Address address : b320List) {
                            optionList.add(address.getName());
                        }
                        optionWheelLayout.setData(optionList);
                        optionWheelLayout.setDefaultPosition(b320ListIndex);

                        if (!isSelectingFleetTab) {
                            zoomToFit(b320List.get(b320ListIndex).getLocation());
                            showOriginConfirm(b320List.get(b320ListIndex));
                        }
                        imgIndicator.setVisibility(View.VISIBLE);
                    } else {
                        optionWheelLayout.setData(null);
                        imgIndicator.setVisibility(View.GONE);
                    }

                } else {
                    if (taxiList != null && taxiList.size() > 0) {
                        for (Address address : taxiList) {
                            optionList.add(address.getName());
                        }
                        optionWheelLayout.setData(optionList);
                        optionWheelLayout.setDefaultPosition(taxiListIndex);

                        if (!isSelectingFleetTab) {
                            zoomToFit(taxiList.get(taxiListIndex).getLocation());
                            showOriginConfirm(taxiList.get(taxiListIndex));
                        }
                        imgIndicator.setVisibility(View.VISIBLE);
                    } else {
                        optionWheelLayout.setData(null);
                        imgIndicator.setVisibility(View.GONE);
                    }

                }
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });
    }

    private void init() {
        // The renderer is requested before any map is created. The extras bundle is kept final so
        // the map callback can read it later.
        MapsInitializer.initialize(this, MapsInitializer.Renderer.LATEST, null);
        final Bundle bundle = getIntent().getExtras();
        locationClient = LocationServices.getFusedLocationProviderClient(this);

        addMapFragment();
        setOriginAdapter();

        // The wheel is widened to 95 percent of the screen width, e.g. 1080 px gives 1026 px.
        ViewGroup.LayoutParams layoutParams = optionWheelLayout.getLayoutParams();
        layoutParams.width = (int) (getScreenWidth() * 0.95);
        optionWheelLayout.setLayoutParams(layoutParams);

        mapFragment.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap map) {
                mapView = map;

                mapUiSettings();
                // A missing "point" extra becomes a one-entry list holding the default address,
                // and a null first entry is replaced by that address.
                point = (ArrayList<Address>) bundle.getSerializable("point");
                if (point == null) {
                    point = new ArrayList<>();
                    point.add(LocationUtil.getDefaultAddr());
                }
                if (point != null && point.get(0) == null) {
                    point.set(0, LocationUtil.getDefaultAddr());
                }
                address = point.get(0);
                // The flag is set so the idle after this first move geocodes the start position.
                // moveCamera repositions at once, so the pin lands on the start address.
                isUpdateAddress = true;
                moveCamera(CameraUpdateFactory.newLatLngZoom(address.getLocation(), 17.5f));
                addPinMarker();

                // A tap on the map rearms geocoding in case zoomToFit left the flag cleared.
                mapView.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
                    @Override
                    public void onMapClick(@NonNull LatLng latLng) {
                        isUpdateAddress = true;
                    }
                });
            }
        });
    }

    @Override
    public boolean onMarkerClick(Marker marker) {
        // Only markers tagged with an Address (origin and nearby markers) react. Returning true
        // for every marker stops the map's default camera move and info window.
        if (marker.getTag() instanceof Address) {
            zoomToFit(((Address) marker.getTag()).getLocation());
            showOriginConfirm((Address) marker.getTag());
        }

        return true;
    }

    public final void addMapFragment() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        // A fresh SupportMapFragment replaces whatever is in map_container, and init asks it for
        // the map right after.
        mapFragment = SupportMapFragment.newInstance();
        fragmentManager.beginTransaction().replace(R.id.map_container, mapFragment).commit();
    }

    public final void updateAddr(LatLng position) {
        if (mapView != null) {
            // Drops the label and pin before the query. Nulling infoWindowMarker keeps
            // showOriginConfirm from removing it a second time.
            clearMap();
        }
        infoWindowMarker = null;
        doPositionToAddress(position);
    }

    public final void doPositionToAddress(LatLng position) {
        //停止運行的Task
        if (reverseGeocoding != null && (reverseGeocoding.getStatus() == AsyncTask.Status.RUNNING)) {
            reverseGeocoding.cancel(true);
        }

        // Each reply is handled in this order: nearby flag, nearest adapter entry, picker,
        // markers, then setAddress. The picker is built only when the now-selected entry has no
        // cached picker and the address has fleet data. getNearbyAirport may change the selection,
        // so it must run before that cache check.
        reverseGeocoding = new ReverseGeocoding(app, new OnTaskCompleted<ReverseGeocoding.Response>() {
            @Override
            public void onTaskCompleted(ReverseGeocoding.Response response) {
                if (response != null) {
                    isHaveNearbyList = (response.getNearbyResult() != null && response.getNearbyResult().size() > 0);
                    // A reply address without a location is swapped for adapter entry 0 when
                    // choosing the nearest entry.
                    getNearbyAirport((response.getAddress() != null && response.getAddress().getLocation() == null) ? bookingOriginAdapter.getItem(0) : response.getAddress());
                    if (!totalPicker.containsKey(bookingOriginAdapter.getSelectIndex()) && response.getAddress() != null && response.getAddress().getDph() != null) {
                        getPickerAddress(response.getAddress(), response.getNearbyResult());
                    }
                    showNearbyMarker(response.getNearbyResult(), response.getAddress());
                    setAddress(response.getAddress(), response.isFromMtaxiApi());
                }
            }
        }, app.getMapApiSetting().getType());

        // Each query runs on its own new single-thread executor.
        reverseGeocoding.executeOnExecutor(Executors.newSingleThreadExecutor(), position);
    }

    /**
     * Used when the geocoded address cannot be confirmed. GetNearby lists places around position;
     * the first is resolved and confirmed, and all are drawn as markers. The marker tasks read
     * their URLs while showNearbyMarker runs, so removing the first entry afterwards does not
     * affect them. An empty or null list removes the label marker instead.
     */
    public final void getNearbyLandMark(LatLng position, Address origin) {
        if (position != null) {
            GetNearby getNearby = new GetNearby(app, new OnTaskCompleted<ArrayList<NearbyResult>>() {
                @Override
                public void onTaskCompleted(ArrayList<NearbyResult> result) {
                    if (result != null && result.size() != 0) {
                        GetAddressFromPlaceIdUrl getAddressFromPlaceID = new GetAddressFromPlaceIdUrl(app, new OnTaskCompleted<Address>() {
                            @Override
                            public void onTaskCompleted(Address response) {
                                if (response != null) {
                                    showOriginConfirm(response);
                                }
                            }
                        });
                        getAddressFromPlaceID.executeOnExecutor(Executors.newSingleThreadExecutor(), result.get(0).getNextUrl());
                        showNearbyMarker(result, null, origin);
                        result.remove(0);
                    } else {
                        if (infoWindowMarker != null) {
                            infoWindowMarker.remove();
                        }
                    }
                }
            });
            getNearby.executeOnExecutor(Executors.newSingleThreadExecutor(), position);
        }
    }

    /**
     * Draws origin (when it has a location) and the nearby places of a reverse geocoding reply.
     * Each place is resolved to a full address on its own task, so its marker appears when that
     * reply arrives. Only the last added marker is removed first; the others stay until
     * mapView.clear().
     */
    public final void showNearbyMarker(ArrayList<NearbyResult> nearbyResult, Address origin) {
        if (nearbyResult != null) {
            if (landMarker != null) {
                landMarker.remove();
            }

            if (origin != null && origin.getLocation() != null) {
                addNearbyMarker(origin);
            }

            for (NearbyResult nearby : nearbyResult) {
                GetAddressFromPlaceIdUrl getAddressFromPlaceID = new GetAddressFromPlaceIdUrl(app, new OnTaskCompleted<Address>() {
                    @Override
                    public void onTaskCompleted(Address address) {
                        // Places without a location are skipped, and the map check covers replies
                        // that arrive while mapView is still null.
                        if (address != null && address.getLocation() != null && mapView != null) {
                            addNearbyMarker(address);
                        }
                    }
                });
                getAddressFromPlaceID.executeOnExecutor(Executors.newSingleThreadExecutor(), nearby.getNextUrl());
            }
        }
    }

    public final void showNearbyMarker(final ArrayList<NearbyResult> nearbyResult, ArrayList<Address> nearbyAddressResult, Address origin) {
        if (nearbyResult != null) {
            if (landMarker != null) {
                landMarker.remove();
            }
            if (origin != null && origin.getLocation() != null) {
                addNearbyMarker(origin);
            }

            // Already-resolved addresses are drawn at once. Otherwise each place is resolved as in
            // the two-argument form, and only null replies are skipped.
            if (nearbyAddressResult != null) {
                for (Address address : nearbyAddressResult) {
                    addNearbyMarker(address);
                }
            } else {
                for (int index = 0; index < nearbyResult.size(); index++) {
                    GetAddressFromPlaceIdUrl getAddressFromPlaceID = new GetAddressFromPlaceIdUrl(app, new OnTaskCompleted<Address>() {
                        @Override
                        public void onTaskCompleted(Address address) {
                            if (address != null) {
                                addNearbyMarker(address);
                            }
                        }
                    });
                    getAddressFromPlaceID.executeOnExecutor(Executors.newSingleThreadExecutor(), nearbyResult.get(index).getNextUrl());
                }
            }
        }
    }

    public final void addNearbyMarker(Address address) {
        BitmapDescriptor icon;
        // Pickup-page addresses with fleet B320 get the orange icon; every other address gets the
        // blue one.
        if (address.getPageId() != null && address.getPageId().equals("bookingairportpickup")) {
            if (address.getDph() != null && address.getDph().getFleetId() != null) {
                icon = address.getDph().getFleetId().equals("B320") ? BitmapDescriptorFactory.fromResource(R.drawable.ic_origin_orange_marker) : BitmapDescriptorFactory.fromResource(R.drawable.ic_origin_blue_marker);
            } else {
                icon = BitmapDescriptorFactory.fromResource(R.drawable.ic_origin_blue_marker);
            }
        } else {
            icon = BitmapDescriptorFactory.fromResource(R.drawable.ic_origin_blue_marker);
        }

        // Half opacity sets nearby markers apart from the confirmed one. The tag lets
        // onMarkerClick confirm the place, and landMarker keeps only this latest marker.
        landMarker = mapView.addMarker(new MarkerOptions()
                .position(address.getLocation())
                .title(address.getDisplay())
                .icon(icon)
                .alpha(0.5f));
        landMarker.setTag(address);
    }

    public final void showOriginConfirm(Address address) {
        // The old label and origin marker are removed before the null checks, so a call with no
        // usable address still clears them.
        if (infoWindowMarker != null) {
            infoWindowMarker.remove();
            infoWindowMarker = null;
        }

        if (originMarker != null) {
            originMarker.remove();
        }

        if (mapView == null || address == null || address.getLocation() == null) return;

        if (infoWindowMarker != null) {
            infoWindowMarker.remove();
        }

        try {
            // Any exception while rendering or adding the label is dropped, leaving
            // infoWindowMarker null; getInfoWindowMarker returns null once the activity is
            // destroyed.
            infoWindowMarker = mapView.addMarker(new MarkerOptions()
                    .position(address.getLocation())
                    .icon(BitmapDescriptorFactory.fromBitmap(getInfoWindowMarker(address)))
                    .snippet(address.getDisplay())
                    .zIndex(1.0f)
            );
        } catch (Exception e) {
        }

        // The tab whose tag equals the fleet id is selected while isSelectingFleetTab is set, so
        // onTabSelected rebuilds the wheel without calling back into this method. The wheel
        // position is then matched by name.
        if (address.getDph() != null && address.getDph().getFleetId() != null) {
            for (int index = 0; index < tabLayout.getTabCount(); index++) {
                if (tabLayout.getTabAt(index).getTag().equals(address.getDph().getFleetId())) {
                    isSelectingFleetTab = true;
                    tabLayout.getTabAt(index).select();
                    isSelectingFleetTab = false;
                    break;
                }
            }
            // Only B330 and B320 set a wheel position here; any other fleet id leaves it
            // unchanged.
            switch (address.getDph().getFleetId()) {
                case "B330":
                    for (int index = 0; index < b330List.size(); index++) {
                        if (b330List.get(index).getName().equals(address.getName())) {
                            optionWheelLayout.setDefaultPosition(index);
                            break;
                        }
                    }
                    break;
                case "B320":
                    for (int index = 0; index < b320List.size(); index++) {
                        if (b320List.get(index).getName().equals(address.getName())) {
                            optionWheelLayout.setDefaultPosition(index);
                            break;
                        }
                    }
                    break;
                default:
                    break;
            }
        } else {
            // Addresses without fleet data are looked up by name in taxiList.
            for (int index = 0; index < taxiList.size(); index++) {
                if (taxiList.get(index).getName().equals(address.getName())) {
                    optionWheelLayout.setDefaultPosition(index);
                    break;
                }
            }
        }

        BitmapDescriptor icon;
        // Pickup-page addresses with a fleet use the same colours as addNearbyMarker. All others
        // use a marker chosen by whether the locale string is zh_TW.
        if (address.getPageId() != null && address.getPageId().equals("bookingairportpickup")) {
            if (address.getDph() != null && address.getDph().getFleetId() != null) {
                icon = address.getDph().getFleetId().equals("B320") ? BitmapDescriptorFactory.fromResource(R.drawable.ic_origin_orange_marker) : BitmapDescriptorFactory.fromResource(R.drawable.ic_origin_blue_marker);
            } else {
                icon = app.getLocaleStr().equals("zh_TW") ? BitmapDescriptorFactory.fromResource(R.drawable.ic_origin_marker) : BitmapDescriptorFactory.fromResource(R.drawable.ic_origin_marker_en);
            }
        } else {
            icon = app.getLocaleStr().equals("zh_TW") ? BitmapDescriptorFactory.fromResource(R.drawable.ic_origin_marker) : BitmapDescriptorFactory.fromResource(R.drawable.ic_origin_marker_en);
        }

        originMarker = mapView.addMarker(new MarkerOptions()
                .position(address.getLocation())
                .icon(icon)
                .zIndex(1.0f)
                .snippet(address.getDisplay()));

        originMarker.setTag(address);

        // The confirmed address becomes the result at point index 0.
        this.address = address;
        point.set(0, address);

        // The guide button needs a non-empty guide URL. The picker and indicator need a
        // special-region address and nearby places in the last reply.
        btnGuide.setVisibility(address.getGuide() != null && address.getGuide().getGuideUrl() != null && address.getGuide().getGuideUrl().length() > 0 ? View.VISIBLE : View.GONE);
        layoutPicker.setVisibility(address.isSpecialRegion() && isHaveNearbyList ? View.VISIBLE : View.GONE);
        imgIndicator.setVisibility(address.isSpecialRegion() && isHaveNearbyList ? View.VISIBLE : View.GONE);
    }

    /**
     * Removes only the label and pin; the origin and nearby markers stay.
     */
    public final void clearMap() {
        if (infoWindowMarker != null) {
            infoWindowMarker.remove();
        }

        if (centerPinMarker != null) {
            centerPinMarker.remove();
        }
    }

    /**
     * Moves only when the target lies beyond half the map radius. Example: a radius of 400 m gives
     * a limit of 200 m, so a target 350 m away animates to zoom 17.5 with isUpdateAddress true and
     * the idle geocodes. A target 120 m away does not move and leaves the flag false, so the next
     * idle only redraws the pin.
     */
    public final void zoomToFit(LatLng position) {
        isUpdateAddress = false;

        double limitationRadius = getMapRadius() * 0.5;
        double distance = LocationUtil.getDistance(mapView.getCameraPosition().target, position);
        if (distance > limitationRadius) {
            CameraUpdate update = CameraUpdateFactory.newLatLngZoom(position, 17.5f);
            isUpdateAddress = true;
            animateCamera(update);
        }

    }

    /**
     * Distance from the centre to the far-right corner of the visible region, truncated to int; 0
     * when there is no camera target.
     */
    public final int getMapRadius() {
        final LatLng mapCenter = mapView.getCameraPosition().target;

        if (mapCenter == null) {
            return 0;
        }

        double distanceWidth = LocationUtil.getDistance(mapView.getProjection().getVisibleRegion().farRight, mapCenter);
        return (int) distanceWidth;
    }

    public final void retargetLocation(LatLng latLng) {
        isUpdateAddress = false;
        // address is nulled during the move so moveCamera's 1 m check against the old origin
        // cannot skip it, then restored. isUpdateAddress false keeps the idle after this move from
        // geocoding, because updateAddr below does that itself.
        Address current = address;
        address = null;
        moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, 17.5f));
        address = current;

        //精度5公尺內不更新
        if (address != null) {
            // Example: a location 3.2 m from the current address returns with no query; one 12 m
            // away calls updateAddr.
            double distance = LocationUtil.getDistance(latLng, address.getLocation());
            if ((distance >= 0) && (distance < 5.0d)) {
                return;
            }
        }

        updateAddr(latLng);
    }

    public final void mapUiSettings() {
        //ロードするjson指定
        MapStyleOptions mapStyleOptions = MapStyleOptions.loadRawResourceStyle(this, R.raw.mapstyle);
        mapView.setMapStyle(mapStyleOptions);

        // This activity receives marker clicks and camera events. Zoom is held between 5 and 20,
        // and only zoom and scroll gestures are left on.
        mapView.setOnMarkerClickListener(this);
        mapView.setOnCameraMoveStartedListener(this);
        mapView.setOnCameraMoveListener(this);
        mapView.setOnCameraIdleListener(this);
        mapView.setMaxZoomPreference(20.0f);
        mapView.setMinZoomPreference(5.0f);
        UiSettings uiSettings = mapView.getUiSettings();
        uiSettings.setZoomGesturesEnabled(true);
        uiSettings.setScrollGesturesEnabled(true);
        uiSettings.setTiltGesturesEnabled(false);
        uiSettings.setRotateGesturesEnabled(false);
        uiSettings.setCompassEnabled(false);
        uiSettings.setMyLocationButtonEnabled(false);
        uiSettings.setZoomControlsEnabled(false);
        uiSettings.setMapToolbarEnabled(false);
        uiSettings.setIndoorLevelPickerEnabled(false);

        // When isTmcCallCar is set, the base map is turned off and tiles come from
        // OfflineTileProvider.
        if (TaxiApp.isTmcCallCar()) {
            mapView.setMapType(GoogleMap.MAP_TYPE_NONE);
            mapView.addTileOverlay(new TileOverlayOptions().tileProvider(new OfflineTileProvider()));
        }

        // The my-location layer is on only when checkLocationPermission returns true.
        if (checkLocationPermission()) {
            mapView.setMyLocationEnabled(true);
        } else {
            mapView.setMyLocationEnabled(false);
        }
    }

    public final void setAddress(Address address, boolean isFromMtaxiApi) {
        // Replies with isFromMtaxiApi set are confirmed as they are. Other replies need a
        // non-empty number and must lie within 300 m of the camera target: an address 250 m away
        // is confirmed, while one 420 m away starts a landmark search near the address. Without a
        // usable address, landmarks are searched around the camera centre.
        if (mapView != null && mapView.getCameraPosition() != null) {
            if (address != null && address.getLocation() != null && (isFromMtaxiApi || address.getNumber().length() > 0)) {
                if (isFromMtaxiApi) {
                    showOriginConfirm(address);
                } else {
                    if (LocationUtil.getDistance(mapView.getCameraPosition().target, address.getLocation()) <= 300.0) {
                        showOriginConfirm(address);
                    } else {
                        getNearbyLandMark(address.getLocation(), address);
                    }
                }
            } else {
                getNearbyLandMark(mapView.getCameraPosition().target, null);
            }
        }
    }

    public final void moveCamera(CameraUpdate update) {
        // The move is skipped when the current address lies within 1 m of the camera target, which
        // is why callers null address first. Any exception from the map is dropped.
        if (mapView != null) {
            try {
                if (address == null || LocationUtil.getDistance(address.getLocation(), mapView.getCameraPosition().target) > 1) {
                    mapView.moveCamera(update);
                }
            } catch (Exception ex) {
            }
        }
    }

    public final void animateCamera(CameraUpdate update) {
        if (mapView != null) {
            try {
                // Any exception from the map is dropped.
                mapView.animateCamera(update);
            } catch (Exception ex) {
            }
        }
    }

    /**
     * Clears the three markers that show the current choice; nearby markers stay.
     */
    public final void removePinMarker() {
        if (centerPinMarker != null) {
            centerPinMarker.remove();
        }
        if (originMarker != null) {
            originMarker.remove();
        }
        if (infoWindowMarker != null) {
            infoWindowMarker.remove();
        }
    }

    public final void addPinMarker() {
        // The centre overlay is hidden and replaced by a real map marker at the target, which
        // stays in place while the map is redrawn.
        imgCenter.setAlpha(0.0f);
        removePinMarker();

        centerPinMarker = mapView.addMarker(new MarkerOptions()
                .position(mapView.getCameraPosition().target)
                .icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_pin_black)));
    }

    public final void setOriginAdapter() {
        bookingOriginAdapter = new BookingOriginAdapter(this);
        recyclerAirport.setAdapter(bookingOriginAdapter);

        // A list already cached on the app is used as it is. Otherwise the list is fetched, stored
        // on the app and shown. The layout listener only removes itself on the first layout.
        if (app.getAirportPickupList() != null && app.getAirportPickupList().size() > 0) {
            bookingOriginAdapter.setList(app.getAirportPickupList());
            optionWheelLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    optionWheelLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }
            });
        } else {
            GetBookingAirportPickupList getPickupList = new GetBookingAirportPickupList(result -> {
                if (result != null && result.size() > 0) {
                    app.setAirportPickupList(result);
                    bookingOriginAdapter.setList(app.getAirportPickupList());
                }
            });
            // The request flag is true when the locale string is zh_TW.
            getPickupList.executeOnExecutor(Executors.newSingleThreadExecutor(), getPickupList.new Request(app.getLocaleStr().equals("zh_TW")));
        }
    }

    public final Bitmap getInfoWindowMarker(Address address) {
        // Returns null once the activity is destroyed.
        if (isDestroy()) return null;

        View marker = getLayoutInflater().inflate(R.layout.item_airport_marker, null, false);
        TextView textAddress = (TextView) marker.findViewById(R.id.text_address);
        ImageView imgMarker = (ImageView) marker.findViewById(R.id.img_marker);

        Drawable icon;
        // The icon follows the same rule as the origin marker in showOriginConfirm.
        if (address.getPageId() != null && address.getPageId().equals("bookingairportpickup")) {
            if (address.getDph() != null && address.getDph().getFleetId() != null) {
                icon = address.getDph().getFleetId().equals("B320") ? getResources().getDrawable(R.drawable.ic_origin_orange_marker) : getResources().getDrawable(R.drawable.ic_origin_blue_marker);
            } else {
                icon = app.getLocaleStr().equals("zh_TW") ? getResources().getDrawable(R.drawable.ic_origin_marker) : getResources().getDrawable(R.drawable.ic_origin_marker_en);
            }
        } else {
            icon = app.getLocaleStr().equals("zh_TW") ? getResources().getDrawable(R.drawable.ic_origin_marker) : getResources().getDrawable(R.drawable.ic_origin_marker_en);
        }
        imgMarker.setImageDrawable(icon);

        // Display text over 15 characters widens the label to 70 percent of the screen, e.g. 756
        // px on a 1080 px screen. The locale display text is shown when it is non-empty.
        if (address.getDisplay().length() > 15) {
            textAddress.getLayoutParams().width = (int) (getScreenWidth() * 0.7);
        }
        textAddress.setText(address.getLocaleDisplay().length() > 0 ? address.getLocaleDisplay() : address.getDisplay());
        return createDrawableFromView(marker);
    }

    public int getScreenWidth() {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        return displayMetrics.widthPixels;
    }

    public Bitmap createDrawableFromView(View view) {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        view.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        // Plain pixel counts passed as measure specs carry mode UNSPECIFIED, so the view measures
        // to its content size, and the bitmap takes that measured size.
        view.measure(displayMetrics.widthPixels, displayMetrics.heightPixels);
        view.layout(0, 0, displayMetrics.widthPixels, displayMetrics.heightPixels);
        view.buildDrawingCache();
        Bitmap bitmap = Bitmap.createBitmap(view.getMeasuredWidth(), view.getMeasuredHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        view.draw(canvas);
        return bitmap;
    }

    public final void getNearbyAirport(Address address) {
        // Linear search for the adapter entry nearest to address, starting from entry 0; the
        // strict comparison keeps the earlier entry on ties. Example: distances 900, 300, 300
        // select entry 1.
        if (bookingOriginAdapter != null && bookingOriginAdapter.getItem(0) != null && address != null && address.getLocation() != null) {
            double lastDistance = LocationUtil.getDistance(address.getLocation(), bookingOriginAdapter.getItem(0).getLocation());
            int currentIndex = 0;

            for (int index = 0; index < bookingOriginAdapter.getItemCount(); index++) {
                if (LocationUtil.getDistance(address.getLocation(), bookingOriginAdapter.getItem(index).getLocation()) < lastDistance) {
                    lastDistance = LocationUtil.getDistance(address.getLocation(), bookingOriginAdapter.getItem(index).getLocation());
                    currentIndex = index;
                }
            }

            // Work happens only when the nearest entry differs from the selection. A cached picker
            // whose first address lies under 1000 m from the entry is reused, e.g. at 640 m. At
            // 1200 m the cache is dropped and queried again, as it is when nothing is cached.
            if ((bookingOriginAdapter.getItemCount() - 1) >= currentIndex && bookingOriginAdapter.getSelectIndex() != currentIndex) {
                bookingOriginAdapter.setSelectIndex(currentIndex);

                if (totalPicker.containsKey(bookingOriginAdapter.getSelectIndex())) {
                    ArrayList<Address> pickerList = totalPicker.get(bookingOriginAdapter.getSelectIndex());
                    if (LocationUtil.getDistance(pickerList.get(0).getLocation(), bookingOriginAdapter.getItem(bookingOriginAdapter.getSelectIndex()).getLocation()) < 1000L) {
                        this.pickerList = new ArrayList<>();
                        for (Address address1 : pickerList) {
                            if (address1.getName().length() > 0) {
                                this.pickerList.add(address1.getName());
                            }
                        }
                        classifyList(pickerList);
                        setAddressPicker(this.pickerList);
                    } else {
                        totalPicker.remove(bookingOriginAdapter.getSelectIndex());
                        getPickerAddress();
                    }
                } else {
                    getPickerAddress();
                }
            }
        }
    }

    public final void getPickerAddress() {
        // Reverse-geocodes the selected entry's reference point, using fixed coordinates for
        // entries 0 and 1. The task is stored in reverseGeocoding, so a later doPositionToAddress
        // cancels it if it is still running.
        switch (bookingOriginAdapter.getSelectIndex()) {
            case 0:
                airportLatLng = new LatLng(25.083557, 121.237451);
                break;
            case 1:
                airportLatLng = new LatLng(25.076229, 121.224166);
                break;
            default:
                airportLatLng = bookingOriginAdapter.getItem(bookingOriginAdapter.getSelectIndex()).getLocation();
                break;
        }

        reverseGeocoding = new ReverseGeocoding(app, new OnTaskCompleted<ReverseGeocoding.Response>() {
            @Override
            public void onTaskCompleted(ReverseGeocoding.Response response) {
                // The wheel is emptied first, and its text colour is picked by whether appTypeNew
                // equals "173".
                if (optionWheelLayout != null) {
                    imgIndicator.setVisibility(View.GONE);
                    optionWheelLayout.setData(null);
                    optionWheelLayout.setSelectedTextColor("173".equals(app.getString(R.string.appTypeNew)) ? getResources().getColor(R.color.text_btn) : getResources().getColor(R.color.Light_Red));
                }

                // With nearby places, the picker is built and the camera moved to the first place;
                // otherwise the picker and indicator are hidden.
                if (response != null && response.getNearbyResult() != null && response.getNearbyResult().size() > 0) {
                    imgIndicator.setVisibility(View.VISIBLE);
                    getPickerAddress(response.getAddress(), response.getNearbyResult());
                    moveCamera(CameraUpdateFactory.newLatLngZoom(response.getNearbyResult().get(0).getLocation(), 17.5f));
                } else {
                    layoutPicker.setVisibility(View.GONE);
                    imgIndicator.setVisibility(View.GONE);
                }
            }
        }, app.getMapApiSetting().getType());
        reverseGeocoding.executeOnExecutor(Executors.newSingleThreadExecutor(), airportLatLng);
    }

    /**
     * Resolves every nearby place of a reverse geocoding reply to a full address (name and fleet
     * come only with it), then builds the picker from origin and the places that resolved.
     */
    public final void getPickerAddress(final Address origin, ArrayList<NearbyResult> nearbyList) {
        final ArrayList<Address> addresses = new ArrayList<>();
        // Counts the replies still due; a null or empty list builds the picker from origin alone.
        final int[] pending = {nearbyList != null ? nearbyList.size() : 0};
        if (pending[0] == 0) {
            setPickerAddress(origin, addresses);
            return;
        }
        // Replies arrive on the main thread, so the count needs no lock.
        for (NearbyResult nearby : nearbyList) {
            GetAddressFromPlaceIdUrl getAddressFromPlaceID = new GetAddressFromPlaceIdUrl(app, new OnTaskCompleted<Address>() {
                @Override
                public void onTaskCompleted(Address address) {
                    // A reply without a location is dropped but still counted, and nothing is
                    // built once the activity is finishing. Example: three places with one null
                    // reply count 3, 2, 1, 0 and build the picker from origin plus two addresses.
                    if (address != null && address.getLocation() != null) {
                        addresses.add(address);
                    }
                    if (--pending[0] == 0 && !isFinishing()) {
                        setPickerAddress(origin, addresses);
                    }
                }
            });
            getAddressFromPlaceID.executeOnExecutor(Executors.newSingleThreadExecutor(), nearby.getNextUrl());
        }
    }

    public final void setPickerAddress(Address origin, ArrayList<Address> nearbyList) {
        // Origin is added before sorting; the sorted list is split into the tab lists, which also
        // rebuilds the tabs.
        nearbyAddressList = new ArrayList<>();
        nearbyAddressList.add(origin);
        nearbyAddressList.addAll(nearbyList);
        nearbyAddressList = sortDistance(nearbyAddressList);
        classifyList(nearbyAddressList);

        pickerList = new ArrayList<>();
        for (Address address : nearbyAddressList) {
            // Addresses with an empty name are left out of pickerList but stay in
            // nearbyAddressList.
            if (address.getName().length() > 0) {
                pickerList.add(address.getName());
            }
        }

        setAddressPicker(pickerList);
        // With selection -1 or an entry already cached, the cache is replaced only by a longer
        // list: 4 cached and 6 new replaces it, 3 new keeps it. Nothing is stored under -1 unless
        // an entry exists there. An uncached selection stores the new list.
        if (bookingOriginAdapter.getSelectIndex() == -1 || totalPicker.get(bookingOriginAdapter.getSelectIndex()) != null) {
            if (totalPicker != null && totalPicker.get(bookingOriginAdapter.getSelectIndex()) != null && totalPicker.get(bookingOriginAdapter.getSelectIndex()).size() < nearbyAddressList.size()) {
                totalPicker.replace(bookingOriginAdapter.getSelectIndex(), nearbyAddressList);
            }
        } else {
            totalPicker.put(bookingOriginAdapter.getSelectIndex(), nearbyAddressList);
        }
    }

    public final void setAddressPicker(ArrayList<String> options) {
        // options only has to be non-empty. The wheel itself is filled from the tab lists: B320
        // when the current address is B320, else B330 when that list has entries, else taxi.
        if (options.size() > 0) {
            b330ListIndex = (bookingOriginAdapter.getSelectIndex() == 0 || bookingOriginAdapter.getSelectIndex() == 1) ? 2 : 0;
            b320ListIndex = 0;
            taxiListIndex = 0;

            ArrayList<String> optionList = new ArrayList<>();
            if (address != null && address.isB320()) {
                for (Address address : b320List) {
                    optionList.add(address.getName());
                }
            } else {
                if (b330List.size() > 0) {
                    for (Address address : b330List) {
                        optionList.add(address.getName());
                    }
                } else {
                    for (Address address : taxiList) {
                        optionList.add(address.getName());
                    }
                }
            }
            optionWheelLayout.setData(optionList);
            optionWheelLayout.setDefaultPosition(0);

            // The match is searched in the wheel data set above. A match returns before the
            // picker visibility below is set, and address must
            // be non-null here.
            for (int i = 0; i < optionList.size(); i++) {
                if (optionList.get(i).equals(address.getName())) {
                    optionWheelLayout.setDefaultPosition(i);
                    return;
                }
            }

            layoutPicker.setVisibility(address.isSpecialRegion() ? View.VISIBLE : View.GONE);
            imgIndicator.setVisibility(address.isSpecialRegion() ? View.VISIBLE : View.GONE);
        }
    }

    public final ArrayList<Address> sortDistance(ArrayList<Address> list) {
        Collections.sort(list, new Comparator<Address>() {
            @Override
            public int compare(Address o1, Address o2) {
                // Sorts by ascending distance to airportLatLng; Collections.sort is stable, so
                // equal distances keep their order. Example: B320 at 10 m, taxi at 20 m and B330
                // at 50 m sort to B320, taxi, B330, and the step below gives taxi, B330, B320.
                if (LocationUtil.getDistance(airportLatLng, o1.getLocation()) < LocationUtil.getDistance(airportLatLng, o2.getLocation())) {
                    return -1;
                } else if (LocationUtil.getDistance(airportLatLng, o1.getLocation()) > LocationUtil.getDistance(airportLatLng, o2.getLocation())) {
                    return 1;
                }

                return 0;
            }
        });

        // the B320 entries are moved to the end of the list, in their order
        ArrayList<Address> b320Addresses = new ArrayList<>();
        Iterator<Address> iterator = list.iterator();
        while (iterator.hasNext()) {
            Address next = iterator.next();
            if (next.getDph() != null && next.getDph().getFleetId() != null && next.getDph().getFleetId().equals("B320")) {
                iterator.remove();
                b320Addresses.add(next);
            }
        }

        list.addAll(b320Addresses);

        // The list passed in is sorted in place and returned.
        return list;
    }

    public final void classifyList(ArrayList<Address> list) {
        // The three lists are cleared and refilled. Fleet ids other than B330 and B320 go into
        // none of them, while addresses without fleet data go to taxiList.
        if (b330List != null) {
            b330List.clear();
        }

        if (b320List != null) {
            b320List.clear();
        }

        if (taxiList != null) {
            taxiList.clear();
        }

        for (Address address : list) {
            if (address.getDph() != null && address.getDph().getFleetId() != null) {
                switch (address.getDph().getFleetId()) {
                    case "B330":
                        b330List.add(address);
                        break;
                    case "B320":
                        b320List.add(address);
                        break;
                    default:
                        break;
                }
            } else {
                taxiList.add(address);
            }
        }

        // Tabs are rebuilt in the order B330, B320, taxi, each only for a non-empty list.
        // TabLayout selects the first tab added, which runs onTabSelected for it.
        tabLayout.removeAllTabs();

        if (b330List != null && b330List.size() > 0) {
            // b330ListIndex follows the confirmed address when its name appears in the B330 list.
            if (this.address != null) {
                for (int index = 0; index < b330List.size(); index++) {
                    if (b330List.get(index).getName().equals(this.address.getName())) {
                        b330ListIndex = index;
                        break;
                    }
                }
            }

            // The tags B330, B320 and the empty string are what showOriginConfirm matches against
            // the fleet id.
            TabLayout.Tab tab = tabLayout.newTab().setText(getString(R.string.booking_B330)).setTag("B330");
            tabLayout.addTab(tab);
        }

        if (b320List != null && b320List.size() > 0) {
            TabLayout.Tab tab = tabLayout.newTab().setText(getString(R.string.booking_airport_title_type)).setTag("B320");
            tabLayout.addTab(tab);
        }

        if (taxiList != null && taxiList.size() > 0) {
            TabLayout.Tab tab = tabLayout.newTab().setText(getString(R.string.booking_taxi)).setTag("");
            tabLayout.addTab(tab);
        }
    }

    public final void setResult(ArrayList<Address> addressList) {
        // Wraps the list as the "point" extra, sets RESULT_OK and finishes.
        Intent returnIntent = new Intent();
        Bundle bundle = new Bundle();

        bundle.putSerializable("point", addressList);
        returnIntent.putExtras(bundle);
        setResult(RESULT_OK, returnIntent);
        finish();
    }
}
