/*
 * Lets the user pick or correct a location on a Google map and returns it to the calling activity
 * as an Address in the result intent. Intent extras set the mode, the starting address and the
 * target kind; the map-ready callback in init reads them, places the camera and, where needed,
 * asks for the device position. A camera move that ends while isUpdateAddress is true reaches
 * onCameraIdle, which starts a reverse geocoding task. The task's handler either confirms the
 * returned address or searches nearby landmarks, drawing a confirmed marker, a bitmap label and
 * faint landmark markers. Before a programmatic camera move the code sets isUpdateAddress to
 * false, so the next idle event only redraws the centre pin instead of geocoding again. The
 * complete button hands targetAddress back through setResult, which finishes the activity.
 */
package com.obtetec.gettaxi.callcar;

import android.Manifest;
import android.app.Activity;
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
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentManager;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.Priority;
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
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.TileOverlayOptions;
import com.google.android.gms.tasks.CancellationTokenSource;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.obtetec.gettaxi.BaseActivity;
import com.obtetec.gettaxi.OfflineTileProvider;
import com.obtetec.gettaxi.OnTaskCompleted;
import com.obtetec.gettaxi.R;
import com.obtetec.gettaxi.TaxiApp;
import com.obtetec.gettaxi.UiHelper;
import com.obtetec.gettaxi.asynctask.AddressUserFeedback;
import com.obtetec.gettaxi.asynctask.GetAddressFromPlaceIdUrl;
import com.obtetec.gettaxi.asynctask.GetNearby;
import com.obtetec.gettaxi.bean.DriverCannedMsg;
import com.obtetec.gettaxi.bean.NearbyResult;
import com.obtetec.gettaxi.data.Address;
import com.obtetec.gettaxi.data.ReverseGeocoding;
import com.obtetec.gettaxi.view.MtaxiButton;
import com.obtetec.util.CrashUtil;
import com.obtetec.util.JDialog;
import com.obtetec.util.LocationUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.Executors;

/**
 * Acts as its own listener for camera start, move and idle events, registered in mapUiSettings.
 * The public fields are state shared by those listeners, the button handlers and the completion
 * callbacks of the geocoding, nearby and place tasks, so changing what one field means affects all
 * of them.
 */
public class MapEditActivity extends BaseActivity implements GoogleMap.OnCameraMoveStartedListener, GoogleMap.OnCameraIdleListener, GoogleMap.OnCameraMoveListener {
    public GoogleMap mapView;
    /**
     * originMarker is the confirmed point drawn by showOriginConfirm, landMarker the most recently
     * drawn faint landmark, and infoWindowMarker the bitmap label beside the confirmed point. Each
     * is replaced rather than collected, so only the latest of each can be removed later.
     */
    public Marker originMarker, landMarker, infoWindowMarker;
    /**
     * Faint current-location dot. Location callbacks create it only while it is null, and
     * onCameraIdle sets it again after clearing the map.
     */
    public Marker currentMarker;
    /**
     * Real map marker shown in place of the imgCenter overlay while the camera is still; it is
     * removed when each move starts and added again by addPinMarker.
     */
    public Marker centerPinMarker;
    public ArrayList<Marker> markers;
    public FusedLocationProviderClient locationClient;
    /**
     * Latest reverse geocoding task, kept so that geocoding a newer position can cancel one that
     * is still running.
     */
    public ReverseGeocoding reverseGeocoding;
    public ImageView imgCenter;
    public MtaxiButton btnClose, btnComplete, btnRetarget, btnConfirm;
    public LinearLayout layoutMsg;
    public SupportMapFragment mapFragment;
    public TextView textAddress, textMsg, textTitle, textHint;
    public TextView textLocationLatitude, textLocationLongitude;
    public Address targetAddress, originAddress;
    /**
     * Last known device position, set by location callbacks that get a non-null location and by
     * retargetLocation. While it is null, btnComplete skips its distance check and onCameraIdle
     * draws no current-location dot.
     */
    public LatLng currentLocation;
    public CoordinatorLayout viewContainer;
    public ConstraintLayout viewMap;
    public boolean doReverseGeo;
    public String msg;

    /**
     * Both come from intent extras, with defaults 0 for mode and -1 for target. Mode 0 shows a
     * pin, address text and the bitmap label. Mode 1 shows live latitude and longitude labels and
     * sends user feedback on completion. Target 0 selects the origin-named strings and icons, and
     * any other value selects the destination or midway ones.
     */
    public int target, mode;
    /**
     * Copied from the isCheckOrigin extra and returned unchanged in every result.
     */
    public boolean isCheckOrigin;

    public MarkerOptions carOptions = new MarkerOptions();
    /**
     * Code sets this to false right before a programmatic camera move. The next onCameraIdle then
     * only redraws the pin and sets it back to true, instead of clearing the map and geocoding
     * again. While it is false, onCameraMoveStarted also leaves the address text alone.
     */
    public boolean isUpdateAddress = true;
    /**
     * Map-ready callback saved by init when location permission is missing.
     * onRequestPermissionsResult takes it, clears the field and passes it to getMapAsync again, so
     * map setup restarts from the top.
     */
    private OnMapReadyCallback pendingMapReadyCallback;

    public void onStart() {
        try {
            super.onStart();
        } catch (Exception e) {
        }
    }

    /**
     * Runs for user and programmatic moves alike. The reason argument is not read, so the two are
     * told apart only through isUpdateAddress. The centre marker is removed in every case, leaving
     * the imgCenter overlay that onCameraMove makes visible as the only pin during the move.
     */
    @Override
    public void onCameraMoveStarted(int reason) {
        removePinMarker();
        if (!isUpdateAddress) {
            return;
        }
        // A result for the position being left would otherwise arrive later and be drawn over the
        // new one.
        if (reverseGeocoding != null && reverseGeocoding.getStatus() == AsyncTask.Status.RUNNING) {
            reverseGeocoding.cancel(true);
        }
        // Only mode 0 shows address text, so only there is it replaced by the searching
        // placeholder until the next geocode finishes.
        if (mode == 0) {
            textAddress.setText(app.getString(R.string.map_main_address_searching));
            imgCenter.setAlpha(1f);
        }
    }

    @Override
    public void onCameraMove() {
        imgCenter.setAlpha(1f);
        if (mode == 1) {
            textLocationLatitude.setText(app.getString(R.string.address_map_edit_latitude).replace("@latitude", String.valueOf(mapView.getCameraPosition().target.latitude)));
            textLocationLatitude.setVisibility(View.VISIBLE);
            textLocationLongitude.setText(app.getString(R.string.address_map_edit_longitude).replace("@longitude", String.valueOf(mapView.getCameraPosition().target.longitude)));
            textLocationLongitude.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Ends every camera move. After a programmatic move (flag false) it only puts the pin back and
     * sets the flag to true again. Otherwise GoogleMap.clear removes every marker and overlay, so
     * the offline tile overlay is added again when TaxiApp.isTmcCallCar() is true. The camera
     * target is then reverse geocoded, and the pin and the faint current-location dot are redrawn.
     */
    @Override
    public void onCameraIdle() {
        if (!isUpdateAddress) {
            addPinMarker();
            isUpdateAddress = true;
            return;
        }
        mapView.clear();
        if (TaxiApp.isTmcCallCar()) {
            mapView.addTileOverlay(new TileOverlayOptions().tileProvider(new OfflineTileProvider()));
        }
        LatLng positionLatLng = mapView.getCameraPosition().target;
        updateAddr(positionLatLng);
        if (mode == 0) {
            addPinMarker();
        }
        if (currentLocation != null) {
            currentMarker = mapView.addMarker(new MarkerOptions()
                    .position(currentLocation)
                    .icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_current_location))
                    .alpha(0.5f)
                    .zIndex(0.9f));
        }
    }

    /**
     * The order matters. findView fills the view fields, setListener attaches handlers to them,
     * and init starts map setup. The map callback can call btnRetarget.performClick, which only
     * works once the listener is attached.
     */
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.view_map_edit);
        findView();
        setListener();
        init();
    }

    public void onResume() {
        super.onResume();
    }

    public void onPause() {
        super.onPause();
    }

    public void onStop() {
        super.onStop();
    }

    /**
     * Acts only on request code 0 with RESULT_OK and an address extra. That address is shown
     * through updateAddr(Address), which moves the camera to it without reverse geocoding. A
     * missing intent, a missing extra or any other result is ignored.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if ((requestCode == 0) && (resultCode == Activity.RESULT_OK)) {
            if (data == null)
                return;
            Address address = (Address) data.getSerializableExtra("address");
            if (address != null) {
                updateAddr(address);
            }
        }
    }

    /**
     * Only request code 911 is handled here; any other code goes only to the base class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 911) {
            // btnRetarget is clicked once for each granted entry before the first denied one, or
            // map setup that waited for the permission is resumed once instead. The
            // loop stops at the first denial, and an empty results array does nothing.
            for (int i = 0; i < grantResults.length; i++) {
                if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                    return;
                }
                if (pendingMapReadyCallback != null) {
                    OnMapReadyCallback callback = pendingMapReadyCallback;
                    pendingMapReadyCallback = null;
                    mapFragment.getMapAsync(callback);
                    return;
                }
                btnRetarget.performClick();
            }
        }
    }

    /**
     * Creates the markers list before any lifecycle call, so clearMap never finds it null.
     */
    public MapEditActivity() {
        markers = new ArrayList<>();
    }

    /**
     * Must run after setContentView, because findViewById searches the inflated view_map_edit
     * layout; any id missing from that layout leaves its field null.
     */
    private void findView() {
        btnClose = findViewById(R.id.btn_close);
        textTitle = findViewById(R.id.title);
        btnComplete = findViewById(R.id.btn_complete);
        textAddress = findViewById(R.id.text_address);
        viewContainer = findViewById(R.id.view_container);
        viewMap = findViewById(R.id.view_map);
        btnRetarget = findViewById(R.id.btn_retarget);
        imgCenter = findViewById(R.id.img_center);
        textLocationLatitude = findViewById(R.id.text_location_latitude);
        textLocationLongitude = findViewById(R.id.text_location_longitude);
        layoutMsg = findViewById(R.id.layout_msg);
        textHint = findViewById(R.id.text_hint);
        btnConfirm = findViewById(R.id.btn_confirm);
        textMsg = findViewById(R.id.text_msg);
    }

    /**
     * Closing finishes without setting a result, so the caller receives RESULT_CANCELED and no
     * address.
     */
    private void setListener() {
        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        btnRetarget.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // With the GPS provider off, no position is requested. The dialog instead offers
                // the system location settings, launched with request code 0, or closes itself.
                if (!UiHelper.isGPSProvider(MapEditActivity.this)) {
                    JDialog.showDialog(MapEditActivity.this,
                            app.getString(R.string.note),
                            app.getString(R.string.gps_is_not_connected_msg),
                            -1, app.getString(R.string.ok), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    Intent intent =
                                            new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                                    startActivityForResult(intent, 0);
                                }
                            }, app.getString(R.string.cancel), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });
                } else {
                    // A position is requested only when fine or coarse location is granted. With
                    // neither, the permission request is made and this click ends; the permission
                    // result handler may click the button again later.
                    if ((ContextCompat.checkSelfPermission(MapEditActivity.this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED)
                            && (ContextCompat.checkSelfPermission(MapEditActivity.this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)) {
                        requestLocationPermission();
                        return;
                    }
                    // Two lookups start here: a high-accuracy current position and the cached last
                    // position. Each one that returns a non-null location sets currentLocation and
                    // calls retargetLocation, so the camera can be recentred twice, in whatever
                    // order the results arrive.
                    CancellationTokenSource cancellationTokenSource = new CancellationTokenSource();
                    locationClient.getCurrentLocation(Priority.PRIORITY_HIGH_ACCURACY, cancellationTokenSource.getToken())
                            .addOnSuccessListener(MapEditActivity.this, new OnSuccessListener<Location>() {
                                @Override
                                public void onSuccess(Location location) {
                                    if (location != null) {
                                        currentLocation = LocationUtil.locationToLatLng(location);
                                        retargetLocation(LocationUtil.locationToLatLng(location));
                                    }
                                }
                            });
                    locationClient.getLastLocation().addOnSuccessListener(retargetGetLocationSuccessListener)
                            .addOnFailureListener(retargetGetLocationFailureListener);
                }
            }
        });
        btnComplete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // In mode 1 the display text of the intent's address is copied into targetAddress
                // as both display and address, and setDbNoData(true) is applied. The label text
                // and a "lat,lng" string such as 25.033,121.565 are sent as feedback on a new
                // single-thread executor.
                if (mode == 1) {
                    Address address = (Address) getIntent().getSerializableExtra("address");
                    targetAddress.setDisplay(address.getDisplay());
                    targetAddress.setAddress(address.getDisplay());
                    targetAddress.setDbNoData(true);
                    String location = new StringBuilder().append(targetAddress.getLocation().latitude).append(",").append(targetAddress.getLocation().longitude).toString();
                    AddressUserFeedback feedback = new AddressUserFeedback(app);
                    feedback.executeOnExecutor(Executors.newSingleThreadExecutor(), feedback.new Request(textAddress.getText().toString(), location));
                    // With no known device position the result is returned at once. Otherwise the
                    // distance from the chosen point to the device is compared with 50; a value of
                    // 80, for example, opens the dialog. Its change button only closes the dialog
                    // so the user can keep editing, and its confirm button returns the result.
                    if (currentLocation != null
                            && LocationUtil.getDistance(targetAddress.getLocation(), currentLocation) > 50.0d + 0) {
                        JDialog.showDialog(MapEditActivity.this,
                                app.getString(R.string.note),
                                app.getString(R.string.map_main_address_origin_gps_far),
                                -1,
                                app.getString(R.string.map_main_address_origin_gps_far_change),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                },
                                app.getString(R.string.map_main_address_origin_gps_far_confirm),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        setResult(targetAddress, null, null, true);
                                        dialog.dismiss();
                                    }
                                });
                    } else {
                        setResult(targetAddress, null, null, true);
                    }
                } else {
                    setResult(targetAddress, null, null, false);
                }
            }
        });
        // Runs the complete button's action, so both buttons behave the same.
        btnConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                btnComplete.performClick();
            }
        });
    }

    /**
     * Puts a new SupportMapFragment into map_container on each call. The field is set before the
     * asynchronous commit, so getMapAsync can be called on it straight away; its callback fires
     * once the fragment has a map.
     */
    private void addMapFragment() {
        FragmentManager fm = getSupportFragmentManager();
        mapFragment = SupportMapFragment.newInstance();
        fm.beginTransaction().replace(R.id.map_container, mapFragment).commit();
    }

    /**
     * The renderer is requested before any map exists. The rest of the screen setup happens in the
     * map-ready callback, because camera moves, markers and the current-location dot all need
     * mapView.
     */
    private void init() {
        MapsInitializer.initialize(this, MapsInitializer.Renderer.LATEST, null);
        locationClient = LocationServices.getFusedLocationProviderClient(this);
        addMapFragment();
        mapFragment.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(@NonNull GoogleMap googleMap) {
                // mapUiSettings runs before the permission check, so when setup is retried through
                // pendingMapReadyCallback it runs a second time.
                mapView = googleMap;
                mapUiSettings();
                // Without fine or coarse location the callback saves itself and stops, so no
                // extras are read and mode keeps its field default of 0 until permission arrives.
                if ((ContextCompat.checkSelfPermission(MapEditActivity.this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED)
                        && (ContextCompat.checkSelfPermission(MapEditActivity.this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)) {
                    pendingMapReadyCallback = this;
                    requestLocationPermission();
                    return;
                }
                // address, originAddress and msg may be null; the other three extras fall back to
                // the defaults given here.
                mode = getIntent().getIntExtra("mode", 0);
                isCheckOrigin = getIntent().getBooleanExtra("isCheckOrigin", false);
                targetAddress = (Address) getIntent().getSerializableExtra("address");
                originAddress = (Address) getIntent().getSerializableExtra("originAddress");
                target = getIntent().getIntExtra("target", -1);
                msg = getIntent().getStringExtra("msg");
                // A given address is shown at zoom 17 and confirmed at once. Target 0 with no
                // address starts at the default location and asks for the device position. Any
                // other target with GPS off centres on originAddress at zoom 15 when it has a
                // location, and otherwise falls back as for target 0; with GPS on it always falls
                // back that way. For example, target -1 with GPS off and a known origin shows the
                // origin and requests no position.
                if (targetAddress != null) {
                    moveCamera(CameraUpdateFactory.newLatLngZoom(targetAddress.getLocation(), 17f));
                    showOriginConfirm(targetAddress);
                    addPinMarker();
                } else if (target == 0) {
                    moveCamera(CameraUpdateFactory.newLatLngZoom(LocationUtil.getDefaultLatLng(), 15f));
                    btnRetarget.performClick();
                } else {
                    if (!UiHelper.isGPSProvider(MapEditActivity.this)) {
                        if (originAddress != null && originAddress.getLocation() != null) {
                            moveCamera(CameraUpdateFactory.newLatLngZoom(originAddress.getLocation(), 15f));
                        } else {
                            moveCamera(CameraUpdateFactory.newLatLngZoom(LocationUtil.getDefaultLatLng(), 15f));
                            btnRetarget.performClick();
                        }
                    } else {
                        moveCamera(CameraUpdateFactory.newLatLngZoom(LocationUtil.getDefaultLatLng(), 15f));
                        btnRetarget.performClick();
                    }
                }
                // Requires the address extra, because its location is geocoded at once. The map
                // view is then stretched to the container height as measured at this moment.
                doReverseGeo = getIntent().getBooleanExtra("doReverseGeo", false);
                if (doReverseGeo) {
                    doPositionToAddress(targetAddress.getLocation());
                    ViewGroup.LayoutParams param = viewMap.getLayoutParams();
                    param.height = viewContainer.getHeight();
                    viewMap.setLayoutParams(param);
                }
                // The message area is shown only for a non-empty msg; null and "" leave it hidden.
                if (msg != null && msg.length() > 0) {
                    textMsg.setText(msg);
                    textMsg.setVisibility(View.VISIBLE);
                }
                // In mode 0, target 0 uses the origin strings and any other target uses the
                // destination or midway strings. For the latter, when GPS is off and only
                // originAddress was given, the camera is also retargeted to it at zoom 17 with a
                // new geocode.
                if (mode == 0) {
                    if (target != 0) {
                        textTitle.setText(app.getString(R.string.address_map_edit_destination_midway_pin));
                        textHint.setText(app.getString(R.string.address_map_edit_destination_midway_hint));
                        if (!UiHelper.isGPSProvider(MapEditActivity.this)) {
                            if (targetAddress == null && originAddress != null) {
                                retargetLocation(originAddress.getLocation());
                            }
                        }
                    } else {
                        textTitle.setText(app.getString(R.string.address_map_edit_origin_pin));
                        textHint.setText(app.getString(R.string.address_map_edit_origin_hint));
                    }
                } else {
                    // Mode 1 shows the coordinate labels and message area from the start and swaps
                    // the overlay image for the edit-map pin. For a given address the label
                    // prefers its locale display text when that is non-empty, and the address's
                    // coordinates are shown.
                    textTitle.setText(app.getString(R.string.address_map_edit_map));
                    textHint.setText(app.getString(R.string.address_map_edit_map_hint));
                    textLocationLatitude.setVisibility(View.VISIBLE);
                    textLocationLongitude.setVisibility(View.VISIBLE);
                    layoutMsg.setVisibility(View.VISIBLE);
                    imgCenter.setAlpha(1f);
                    imgCenter.setImageDrawable(getResources().getDrawable(R.drawable.ic_edit_map_pin));
                    if (targetAddress != null) {
                        textAddress.setText(targetAddress.getLocaleDisplay().length() > 0 ? targetAddress.getLocaleDisplay() : targetAddress.getDisplay());
                        showLocation(targetAddress);
                    }
                }
                // Draws the faint current-location dot from the cached position, unless a retarget
                // has already drawn it.
                locationClient.getLastLocation().addOnSuccessListener(new OnSuccessListener<Location>() {
                    @Override
                    public void onSuccess(Location location) {
                        if (location != null) {
                            currentLocation = LocationUtil.locationToLatLng(location);
                            if (currentMarker == null) {
                                currentMarker = mapView.addMarker(new MarkerOptions()
                                        .position(LocationUtil.locationToLatLng(location))
                                        .icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_current_location))
                                        .alpha(0.5f)
                                        .zIndex(0.9f));
                            }
                        }
                    }
                });
                // Markers are told apart by tag. An Address tag marks a landmark with a known
                // address, a NearbyResult tag marks one that still needs its place lookup, and a
                // String tag marks the bitmap label, which does nothing. Returning true consumes
                // every click, so the map neither centres on the marker nor opens its default info
                // window.
                mapView.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
                    @Override
                    public boolean onMarkerClick(@NonNull Marker marker) {
                        if (marker.getTag() instanceof Address) {
                            BitmapDescriptor icon;
                            // Icon rule used by the marker handlers: the orange icon only when the
                            // page id is bookingairportpickup and the fleet id equals B320, and
                            // the blue icon in every other case.
                            if (targetAddress != null && targetAddress.getPageId() != null && targetAddress.getPageId().equals("bookingairportpickup")) {
                                if (targetAddress.getDph() != null && targetAddress.getDph().getFleetId() != null) {
                                    if (targetAddress.getDph().getFleetId().equals("B320")) {
                                        icon = BitmapDescriptorFactory.fromResource(R.drawable.ic_origin_orange_marker);
                                    } else {
                                        icon = BitmapDescriptorFactory.fromResource(R.drawable.ic_origin_blue_marker);
                                    }
                                } else {
                                    icon = BitmapDescriptorFactory.fromResource(R.drawable.ic_origin_blue_marker);
                                }
                            } else {
                                icon = BitmapDescriptorFactory.fromResource(R.drawable.ic_origin_blue_marker);
                            }
                            // Before the clicked landmark becomes the confirmed point, the
                            // previous targetAddress is put back as a faint Address-tagged
                            // landmark so it can be picked again. The clicked marker is then
                            // removed, because the confirmed marker takes its place.
                            if (targetAddress != null) {
                                landMarker = mapView.addMarker(new MarkerOptions()
                                        .position(targetAddress.getLocation())
                                        .icon(icon)
                                        .alpha(0.5f)
                                        .zIndex(0.9f));
                                landMarker.setTag(targetAddress);
                            }
                            showOriginConfirm((Address) marker.getTag());
                            marker.remove();
                        } else if (marker.getTag() instanceof NearbyResult) {
                            // The landmark is first resolved through its next URL. On success the
                            // current targetAddress is drawn as a faint marker and the resolved
                            // address is confirmed. The clicked marker is removed even when the
                            // lookup returns null.
                            GetAddressFromPlaceIdUrl task = new GetAddressFromPlaceIdUrl(app, new OnTaskCompleted<Address>() {
                                @Override
                                public void onTaskCompleted(Address address) {
                                    if (address != null) {
                                        BitmapDescriptor icon;
                                        if (targetAddress.getPageId() != null && targetAddress.getPageId().equals("bookingairportpickup")) {
                                            if (targetAddress.getDph() != null && targetAddress.getDph().getFleetId() != null) {
                                                if (targetAddress.getDph().getFleetId().equals("B320")) {
                                                    icon = BitmapDescriptorFactory.fromResource(R.drawable.ic_origin_orange_marker);
                                                } else {
                                                    icon = BitmapDescriptorFactory.fromResource(R.drawable.ic_origin_blue_marker);
                                                }
                                            } else {
                                                icon = BitmapDescriptorFactory.fromResource(R.drawable.ic_origin_blue_marker);
                                            }
                                        } else {
                                            icon = BitmapDescriptorFactory.fromResource(R.drawable.ic_origin_blue_marker);
                                        }
                                        Marker marker = mapView.addMarker(new MarkerOptions()
                                                .position(targetAddress.getLocation())
                                                .icon(icon)
                                                .alpha(0.5f)
                                                .zIndex(0.9f));
                                        marker.setTag(targetAddress);
                                        showOriginConfirm(address);
                                    }
                                    marker.remove();
                                }
                            });
                            // Every lookup gets its own single-thread executor, so these tasks
                            // never queue behind one another.
                            task.executeOnExecutor(Executors.newSingleThreadExecutor(), ((NearbyResult) marker.getTag()).getNextUrl());
                        } else if (marker.getTag() instanceof String) {
                        }
                        return true;
                    }
                });
            }
        });
    }

    /**
     * Called from onCameraIdle and retargetLocation. It removes the markers clearMap tracks,
     * forgets originMarker and starts a geocode whose result reaches reverseGeocodingHandler. The
     * mapView check lets it run before the map is ready.
     */
    private void updateAddr(LatLng positionLatLng) {
        if (mapView != null) {
            clearMap();
        }
        originMarker = null;
        doPositionToAddress(positionLatLng);
    }

    /**
     * Used for an address that is already known, so no geocode runs. The flag is cleared before
     * the zoom-17 move so the idle event that follows only restores the pin. setAddress with true
     * then confirms the address directly.
     */
    public final void updateAddr(Address address) {
        clearMap();
        originMarker = null;
        isUpdateAddress = false;
        moveCamera(CameraUpdateFactory.newLatLngZoom(address.getLocation(), 17f));
        setAddress(address, true);
    }

    /**
     * Receives each geocode result. Landmarks from the response are drawn first, then setAddress
     * chooses between confirming the address and searching landmarks. A null response leaves the
     * map unchanged.
     */
    public OnTaskCompleted<ReverseGeocoding.Response> reverseGeocodingHandler = new OnTaskCompleted<ReverseGeocoding.Response>() {
        @Override
        public void onTaskCompleted(ReverseGeocoding.Response response) {
            if (response != null) {
                getNearby(response.getNearbyResult());
                setAddress(response.getAddress(), response.isFromMtaxiApi());
            }
        }
    };

    /**
     * A running task is cancelled before the new one is created with the map API type from the app
     * settings, so normally only the latest position's result arrives. Every call uses a new
     * single-thread executor.
     */
    private void doPositionToAddress(LatLng positionLatLng) {
        if (reverseGeocoding != null && reverseGeocoding.getStatus() == AsyncTask.Status.RUNNING) {
            reverseGeocoding.cancel(true);
        }
        reverseGeocoding = new ReverseGeocoding(app, reverseGeocodingHandler, app.getMapApiSetting().getType());
        reverseGeocoding.executeOnExecutor(Executors.newSingleThreadExecutor(), positionLatLng);
    }

    /**
     * Draws the landmarks that came with a geocode response. Only the single landMarker reference
     * is removed first. Each result is then looked up on its own, so markers appear in completion
     * order and landMarker ends up as whichever finished last. A null list does nothing, and an
     * empty one only removes that marker.
     */
    public final void getNearby(ArrayList<NearbyResult> nearbyList) {
        if (nearbyList != null) {
            if (landMarker != null) {
                landMarker.remove();
            }
            for (NearbyResult nearby : nearbyList) {
                // Each landmark is drawn once its full address is known.
                new GetAddressFromPlaceIdUrl(app, new OnTaskCompleted<Address>() {
                    @Override
                    public void onTaskCompleted(Address address) {
                        if (address == null || mapView == null) {
                            return;
                        }
                        BitmapDescriptor icon;
                        if (address.getPageId() != null && address.getPageId().equals("bookingairportpickup")) {
                            if (address.getDph() != null && address.getDph().getFleetId() != null) {
                                if (address.getDph().getFleetId().equals("B320")) {
                                    icon = BitmapDescriptorFactory.fromResource(R.drawable.ic_origin_orange_marker);
                                } else {
                                    icon = BitmapDescriptorFactory.fromResource(R.drawable.ic_origin_blue_marker);
                                }
                            } else {
                                icon = BitmapDescriptorFactory.fromResource(R.drawable.ic_origin_blue_marker);
                            }
                        } else {
                            icon = BitmapDescriptorFactory.fromResource(R.drawable.ic_origin_blue_marker);
                        }
                        landMarker = mapView.addMarker(new MarkerOptions()
                                .position(address.getLocation())
                                .title(address.getDisplay())
                                .icon(icon)
                                .alpha(0.5f)
                                .zIndex(0.9f));
                        landMarker.setTag(address);
                    }
                }).executeOnExecutor(Executors.newSingleThreadExecutor(), nearby.getNextUrl());
            }
        }
    }

    /**
     * Runs when the geocoded address is unusable or too far from the camera. The first result
     * becomes the confirmed point once its address resolves, and the rest are drawn as faint
     * Address-tagged landmarks using the same icon rule. A null location does nothing, and a null
     * or empty result only removes originMarker.
     */
    public final void getNearbyLandMark(LatLng landMarkLatLng) {
        if (landMarkLatLng != null) {
            GetNearby task = new GetNearby(app, new OnTaskCompleted<ArrayList<NearbyResult>>() {
                @Override
                public void onTaskCompleted(final ArrayList<NearbyResult> results) {
                    if (results != null && results.size() != 0) {
                        if (landMarker != null) {
                            landMarker.remove();
                        }
                        GetAddressFromPlaceIdUrl task = new GetAddressFromPlaceIdUrl(app, new OnTaskCompleted<Address>() {
                            @Override
                            public void onTaskCompleted(Address address) {
                                if (address != null) {
                                    showOriginConfirm(address);
                                }
                            }
                        });
                        task.executeOnExecutor(Executors.newSingleThreadExecutor(), results.get(0).getNextUrl());
                        // The first result is taken out of the list before the loop and before
                        // zoomToFit, so the loop draws, and the camera fits, only the faint
                        // landmarks; showOriginConfirm fits the confirmed one itself. For example,
                        // with three results one is confirmed and two are drawn and fitted.
                        results.remove(0);
                        for (final NearbyResult nearbyResult : results) {
                            try {
                                task = new GetAddressFromPlaceIdUrl(app, new OnTaskCompleted<Address>() {
                                    @Override
                                    public void onTaskCompleted(Address address) {
                                        if (address != null) {
                                            BitmapDescriptor icon;
                                            if (address.getPageId() != null && address.getPageId().equals("bookingairportpickup")) {
                                                if (address.getDph() != null && address.getDph().getFleetId() != null) {
                                                    if (address.getDph().getFleetId().equals("B320")) {
                                                        icon = BitmapDescriptorFactory.fromResource(R.drawable.ic_origin_orange_marker);
                                                    } else {
                                                        icon = BitmapDescriptorFactory.fromResource(R.drawable.ic_origin_blue_marker);
                                                    }
                                                } else {
                                                    icon = BitmapDescriptorFactory.fromResource(R.drawable.ic_origin_blue_marker);
                                                }
                                            } else {
                                                icon = BitmapDescriptorFactory.fromResource(R.drawable.ic_origin_blue_marker);
                                            }
                                            landMarker = mapView.addMarker(new MarkerOptions()
                                                    .position(address.getLocation())
                                                    .title(address.getDisplay())
                                                    .icon(icon)
                                                    .alpha(0.5f)
                                                    .zIndex(0.9f));
                                            landMarker.setTag(address);
                                        }
                                    }
                                });
                                task.executeOnExecutor(Executors.newSingleThreadExecutor(), nearbyResult.getNextUrl());
                            } catch (Exception e) {
                                CrashUtil.logException(e);
                            }
                        }
                        zoomToFit(results);
                    } else {
                        if (originMarker != null) {
                            originMarker.remove();
                        }
                    }
                }
            });
            task.executeOnExecutor(Executors.newSingleThreadExecutor(), landMarkLatLng);
        }
    }

    /**
     * Makes an address the chosen point. The parameter hides the originAddress field, which stays
     * untouched. The previous confirmed and label markers are removed. In mode 0 with a map, a new
     * confirmed marker is drawn at z 1.0, above the 0.9 landmarks. A bitmap label is placed at the
     * address latitude but the camera longitude and tagged with the display text, so clicks on it
     * are ignored. In every mode targetAddress becomes this address, and the camera widens if
     * needed.
     */
    private void showOriginConfirm(Address originAddress) {
        if (originMarker != null) {
            originMarker.remove();
        }
        if (infoWindowMarker != null) {
            infoWindowMarker.remove();
        }
        if (mapView != null && mode == 0) {
            BitmapDescriptor icon;
            // bookingairportpickup with fleet B320 gives orange, and that page with any other
            // non-null fleet id gives blue. With no fleet id, or any other page, target 0 picks
            // ic_origin_marker and any other target picks ic_origin_marker_map.
            if (originAddress.getPageId() != null && originAddress.getPageId().equals("bookingairportpickup")) {
                if (originAddress.getDph() != null && originAddress.getDph().getFleetId() != null) {
                    if (originAddress.getDph().getFleetId().equals("B320")) {
                        icon = BitmapDescriptorFactory.fromResource(R.drawable.ic_origin_orange_marker);
                    } else {
                        icon = BitmapDescriptorFactory.fromResource(R.drawable.ic_origin_blue_marker);
                    }
                } else {
                    if (target == 0) {
                        icon = BitmapDescriptorFactory.fromResource(R.drawable.ic_origin_marker);
                    } else {
                        icon = BitmapDescriptorFactory.fromResource(R.drawable.ic_origin_marker_map);
                    }
                }
            } else {
                if (target == 0) {
                    icon = BitmapDescriptorFactory.fromResource(R.drawable.ic_origin_marker);
                } else {
                    icon = BitmapDescriptorFactory.fromResource(R.drawable.ic_origin_marker_map);
                }
            }
            originMarker = mapView.addMarker(new MarkerOptions()
                    .position(originAddress.getLocation())
                    .icon(icon)
                    .zIndex(1.0f));
            infoWindowMarker = mapView.addMarker(new MarkerOptions()
                    .position(new LatLng(originAddress.getLocation().latitude, mapView.getCameraPosition().target.longitude))
                    .icon(BitmapDescriptorFactory.fromBitmap(getInfoWindowMarker(originAddress)))
                    .snippet(originAddress.getDisplay()));
            infoWindowMarker.setTag(originAddress.getDisplay());
        }
        this.targetAddress = originAddress;
        if (mode == 0) {
            // Prefers the locale display text when it is non-empty, otherwise the plain display.
            textAddress.setText(originAddress.getLocaleDisplay().length() > 0 ? originAddress.getLocaleDisplay() : originAddress.getDisplay());
        }
        zoomToFit(originAddress);
    }

    /**
     * Removes the markers tied to one chosen point: the confirmed marker, the centre pin, the
     * label and the tracked extras. landMarker and currentMarker are left on the map by this
     * method.
     */
    private void clearMap() {
        if (originMarker != null) {
            originMarker.remove();
        }
        if (centerPinMarker != null) {
            centerPinMarker.remove();
        }
        if (infoWindowMarker != null) {
            infoWindowMarker.remove();
        }
        for (Marker marker : markers) {
            marker.remove();
        }
        markers.clear();
    }

    /**
     * Widens the view only when the address is farther from the camera target than 0.6 of
     * getMapRadius. The address is mirrored through the target, so the bounds holding both points
     * stay centred on the current target while growing to include the address, padded by the pin
     * height. For example, target (25.00, 121.50) and address (25.01, 121.52) give the mirror
     * point (24.99, 121.48). The flag is cleared so the idle event that follows does not geocode.
     */
    public final void zoomToFit(Address originAddress) {
        double zoomLevel = getMapRadius() * 0.6d + 0;
        if (LocationUtil.getDistance(mapView.getCameraPosition().target, originAddress.getLocation()) > zoomLevel) {
            double lat = mapView.getCameraPosition().target.latitude;
            double lng = mapView.getCameraPosition().target.longitude;
            double _Lat = lat - (originAddress.getLocation().latitude - lat);
            double _Lng = lng - (originAddress.getLocation().longitude - lng);
            LatLng latLng = new LatLng(_Lat, _Lng);
            LatLngBounds.Builder builder = new LatLngBounds.Builder();
            builder.include(originAddress.getLocation());
            builder.include(latLng);
            int pinHeight = getResources().getDrawable(R.drawable.ic_origin_marker_map).getIntrinsicHeight();
            CameraUpdate shakePinCameraUpdate = CameraUpdateFactory.newLatLngBounds(builder.build(), pinHeight);
            isUpdateAddress = false;
            animateCamera(shakePinCameraUpdate);
        }
    }

    /**
     * Applies the same mirroring to each result beyond 0.6 of the radius. Results inside that
     * limit add nothing, and if none lie beyond it the camera stays put. For example, with a
     * radius of 1000 the limit is 600, so a result at 700 is added with its mirror and one at 400
     * is not. Padding uses the height of ic_confirm_origin.
     */
    public final void zoomToFit(ArrayList<NearbyResult> results) {
        double zoomLevel = 0 + getMapRadius() * 0.6d;
        LatLngBounds.Builder builder = new LatLngBounds.Builder();
        boolean needAnimate = false;
        for (NearbyResult nearbyResult : results) {
            if (LocationUtil.getDistance(mapView.getCameraPosition().target, nearbyResult.getLocation()) > zoomLevel) {
                double lat = mapView.getCameraPosition().target.latitude;
                double lng = mapView.getCameraPosition().target.longitude;
                double _Lat = lat - (nearbyResult.getLocation().latitude - lat);
                double _Lng = lng - (nearbyResult.getLocation().longitude - lng);
                LatLng latLng = new LatLng(_Lat, _Lng);
                builder.include(nearbyResult.getLocation());
                builder.include(latLng);
                needAnimate = true;
            }
        }
        if (needAnimate) {
            int pinHeight = getResources().getDrawable(R.drawable.ic_confirm_origin).getIntrinsicHeight();
            CameraUpdate shakePinCameraUpdate = CameraUpdateFactory.newLatLngBounds(builder.build(), pinHeight);
            isUpdateAddress = false;
            animateCamera(shakePinCameraUpdate);
        }
    }

    /**
     * Distance from the camera target to the far-right corner of the visible region, truncated to
     * int. It is 0 when there is no target, which makes almost any point count as far in
     * zoomToFit.
     */
    private int getMapRadius() {
        LatLng target = mapView.getCameraPosition().target;
        if (target == null) {
            return 0;
        } else {
            return (int) LocationUtil.getDistance(mapView.getProjection().getVisibleRegion().farRight, target);
        }
    }

    /**
     * Centres on a device or origin position at zoom 17 with the flag cleared, so the idle event
     * only restores the pin. If the chosen address lies under 5 from the new point, nothing more
     * happens and that address stays; a position 3 away, for example, leaves it unchanged.
     * Otherwise the point is geocoded, stored as currentLocation and drawn as the faint dot when
     * none exists yet.
     */
    private void retargetLocation(LatLng latLng) {
        isUpdateAddress = false;
        moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, 17f));
        if (targetAddress != null) {
            double distance = LocationUtil.getDistance(latLng, targetAddress.getLocation());
            if (distance >= 0d && distance < 5d) {
                return;
            }
        }
        updateAddr(latLng);
        this.currentLocation = latLng;
        if (currentMarker == null) {
            currentMarker = mapView.addMarker(new MarkerOptions()
                    .position(latLng)
                    .icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_current_location))
                    .alpha(0.5f)
                    .zIndex(0.9f));
        }
    }

    /**
     * Applies the raw mapstyle, registers this activity for the three camera events and limits
     * zoom to the range 5 to 20. Only pan and zoom gestures remain, and the compass, location
     * button, zoom buttons and toolbar are hidden. When TaxiApp.isTmcCallCar() is true the base
     * map is turned off and tiles come from OfflineTileProvider.
     */
    private void mapUiSettings() {
        mapView.setMapStyle(MapStyleOptions.loadRawResourceStyle(this, R.raw.mapstyle));
        mapView.setOnCameraMoveStartedListener(this);
        mapView.setOnCameraMoveListener(this);
        mapView.setOnCameraIdleListener(this);
        mapView.setMaxZoomPreference(20f);
        mapView.setMinZoomPreference(5f);
        UiSettings uiSettings = mapView.getUiSettings();
        uiSettings.setZoomGesturesEnabled(true);
        uiSettings.setScrollGesturesEnabled(true);
        uiSettings.setTiltGesturesEnabled(false);
        uiSettings.setRotateGesturesEnabled(false);
        uiSettings.setCompassEnabled(false);
        uiSettings.setMyLocationButtonEnabled(false);
        uiSettings.setZoomControlsEnabled(false);
        uiSettings.setMapToolbarEnabled(false);
        if (TaxiApp.isTmcCallCar()) {
            mapView.setMapType(GoogleMap.MAP_TYPE_NONE);
            mapView.addTileOverlay(new TileOverlayOptions().tileProvider(new OfflineTileProvider()));
        }
    }

    /**
     * Decides how to use a geocoded or given address. A missing address or location, or an address
     * not flagged addFromMtaxiApi whose number is empty, starts a landmark search around the
     * camera target. A flagged address is confirmed as it is. Any other address is confirmed when
     * it lies within 300 of the camera target, for example at 120; at 450 a landmark search runs
     * around the address instead.
     */
    private void setAddress(Address address, boolean addFromMtaxiApi) {
        if (mapView == null || mapView.getCameraPosition() == null) {
            return;
        }
        if (address == null || address.getLocation() == null || (!addFromMtaxiApi && address.getNumber().length() <= 0)) {
            getNearbyLandMark(mapView.getCameraPosition().target);
        } else if (addFromMtaxiApi) {
            showOriginConfirm(address);
        } else if (LocationUtil.getDistance(mapView.getCameraPosition().target, address.getLocation()) <= 300d + 0) {
            showOriginConfirm(address);
        } else {
            getNearbyLandMark(address.getLocation());
        }
    }

    /**
     * Every programmatic jump goes through here, so a move that cannot happen does not leave
     * isUpdateAddress stuck at false and silently skip the geocode of the next user move.
     */
    private void moveCamera(CameraUpdate yourLocation) {
        if (mapView == null) {
            return;
        }
        // In multi-window mode the camera is not moved, so no idle event follows. A preceding
        // isUpdateAddress = false is therefore reset here, as it is when the map throws.
        // Exceptions from the map are swallowed.
        if (!isInMultiWindowMode()) try {
            mapView.moveCamera(yourLocation);
        } catch (Exception e) {
            isUpdateAddress = true;
        } else {
            isUpdateAddress = true;
        }
    }

    /**
     * Animated version used by both zoomToFit overloads, with the same multi-window and exception
     * handling of isUpdateAddress.
     */
    private void animateCamera(CameraUpdate yourLocation) {
        if (mapView == null) {
            return;
        }
        if (!isInMultiWindowMode()) try {
            mapView.animateCamera(yourLocation);
        } catch (Exception e) {
            isUpdateAddress = true;
        } else {
            isUpdateAddress = true;
        }
    }

    /**
     * The address and both flags are always packed; disp_msg and addr_desc only when non-null, and
     * every call in this class passes null for those two. The result code is RESULT_OK and the
     * activity finishes at once.
     */
    public final void setResult(Address address, HashMap<String, DriverCannedMsg> dispMsg, String addrDesc, boolean isOriginEditCustom) {
        Intent intent = new Intent();
        Bundle b = new Bundle();
        b.putSerializable("address", address);
        if (dispMsg != null) {
            b.putSerializable("disp_msg", dispMsg);
        }
        if (addrDesc != null) {
            b.putString("addr_desc", addrDesc);
        }
        b.putBoolean("isCheckOrigin", isCheckOrigin);
        b.putBoolean("isOriginEditCustom", isOriginEditCustom);
        intent.putExtras(b);
        setResult(RESULT_OK, intent);
        finish();
    }

    /**
     * The reference is kept after removal; addPinMarker replaces it.
     */
    private void removePinMarker() {
        if (centerPinMarker != null) {
            centerPinMarker.remove();
        }
    }

    /**
     * Replaces the imgCenter overlay with a real marker at the camera target by making the overlay
     * transparent. Mode 1 draws the edit-map drawable into an ARGB_8888 bitmap of its intrinsic
     * size and uses that as the icon, so any Drawable type can serve. Other modes use the
     * ic_pin_black resource directly.
     */
    private void addPinMarker() {
        imgCenter.setAlpha(0f);
        removePinMarker();
        if (mode == 1) {
            Drawable backgroundDrawable = ContextCompat.getDrawable(this, R.drawable.ic_edit_map_pin);
            Bitmap dst = Bitmap.createBitmap(backgroundDrawable.getIntrinsicWidth(),
                    backgroundDrawable.getIntrinsicHeight(),
                    Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(dst);
            backgroundDrawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
            backgroundDrawable.draw(canvas);
            centerPinMarker = mapView.addMarker(new MarkerOptions()
                    .position(mapView.getCameraPosition().target)
                    .icon(BitmapDescriptorFactory.fromBitmap(dst)));
        } else {
            centerPinMarker = mapView.addMarker(new MarkerOptions()
                    .position(mapView.getCameraPosition().target)
                    .icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_pin_black)));
        }
    }

    /**
     * Builds the label bitmap shown beside the confirmed point. The hint text follows mode and
     * target like the screen hints. In mode 0 with a target other than 0 the image is made
     * invisible but still takes up its space. The image is orange for the bookingairportpickup
     * page whatever the fleet. Otherwise, in mode 0 it depends on app.getLocaleStr() being zh_TW
     * and on the target, and in mode 1 it is the edit-map pin.
     */
    private Bitmap getInfoWindowMarker(Address address) {
        View view = getLayoutInflater().inflate(R.layout.item_map_pin_infowindow_marker, null, false);
        ImageView img_marker = view.findViewById(R.id.img_marker);
        TextView text_hint = view.findViewById(R.id.text_hint);
        Drawable drawable;
        if (mode == 0) {
            if (target != 0) {
                text_hint.setText(app.getString(R.string.address_map_edit_destination_midway_hint));
                if (mode == 0) {
                    img_marker.setVisibility(View.INVISIBLE);
                }
            } else {
                text_hint.setText(app.getString(R.string.address_map_edit_origin_hint));
            }
        } else {
            text_hint.setText(app.getString(R.string.address_map_edit_map_hint));
        }
        if (address.getPageId() != null && address.getPageId().equals("bookingairportpickup")) {
            drawable = getResources().getDrawable(R.drawable.ic_origin_orange_marker);
        } else {
            if (mode == 0) {
                if (app.getLocaleStr().equals("zh_TW")) {
                    if (target == 0) {
                        drawable = getResources().getDrawable(R.drawable.ic_origin_marker);
                    } else {
                        drawable = getResources().getDrawable(R.drawable.ic_origin_marker_map);
                    }
                } else {
                    drawable = getResources().getDrawable(R.drawable.ic_origin_marker_en);
                }
            } else {
                drawable = getResources().getDrawable(R.drawable.ic_edit_map_pin);
            }
        }
        img_marker.setImageDrawable(drawable);
        return createDrawableFromView(view);
    }

    /**
     * Renders a view that is not attached to any window into a bitmap. The display size is used
     * for measuring and layout, and the bitmap takes the measured size, so the wrap-content size
     * of the label sets the icon size.
     */
    public Bitmap createDrawableFromView(View view) {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager()
                .getDefaultDisplay()
                .getMetrics(displayMetrics);
        view.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        view.measure(displayMetrics.widthPixels, displayMetrics.heightPixels);
        view.layout(0, 0, displayMetrics.widthPixels, displayMetrics.heightPixels);
        view.buildDrawingCache();
        Bitmap bitmap = Bitmap.createBitmap(view.getMeasuredWidth(), view.getMeasuredHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        view.draw(canvas);
        return bitmap;
    }

    /**
     * Fills the two coordinate labels from an address location, using the same placeholder
     * replacement that onCameraMove applies to the camera target.
     */
    public final void showLocation(Address address) {
        textLocationLatitude.setText(app.getString(R.string.address_map_edit_latitude).replace("@latitude", String.valueOf(address.getLocation().latitude)));
        textLocationLatitude.setVisibility(View.VISIBLE);
        textLocationLongitude.setText(app.getString(R.string.address_map_edit_longitude).replace("@longitude", String.valueOf(address.getLocation().longitude)));
        textLocationLongitude.setVisibility(View.VISIBLE);
    }

    /**
     * Handles the cached position the same way btnRetarget handles the current-position result.
     * Unlike that listener, this one is not tied to the activity, so a Task listener added this
     * way is still called after the activity stops.
     */
    public OnSuccessListener<Location> retargetGetLocationSuccessListener = new OnSuccessListener<Location>() {
        @Override
        public void onSuccess(Location location) {
            if (location != null) {
                currentLocation = LocationUtil.locationToLatLng(location);
                retargetLocation(LocationUtil.locationToLatLng(location));
            }
        }
    };
    /**
     * A failed last-position lookup is only logged, and the camera stays where it is.
     */
    public OnFailureListener retargetGetLocationFailureListener = new OnFailureListener() {
        @Override
        public void onFailure(@NonNull Exception e) {
            CrashUtil.logException(e);
        }
    };
}
