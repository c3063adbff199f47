/*
 * An activity that lets the user choose a place on a Google map and hands it back to its caller
 * through setResult, as an "address" extra in a RESULT_OK intent. onCreate builds the views and
 * requests the map. onMapReady then centres either on an Address passed in the intent or on the
 * device's last known location. Camera callbacks reverse-geocode the camera target whenever the
 * user pans, and the shared isUpdateAddress flag skips that lookup after camera moves the code
 * starts itself. Lookup results place one origin marker plus faded nearby markers, which can be
 * tapped to switch the choice. A bottom sheet offers home, company, favorites and
 * simplified-history shortcuts that return an address at once.
 */
package com.obtetec.gettaxi;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.app.ActivityCompat;
import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.FragmentManager;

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
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.obtetec.gettaxi.adapter.HistorySimplifyRecyclerAdapter;
import com.obtetec.gettaxi.asynctask.FavoriteGet;
import com.obtetec.gettaxi.asynctask.GetAddressFromPlaceIdUrl;
import com.obtetec.gettaxi.asynctask.GetNearby;
import com.obtetec.gettaxi.bean.DriverCannedMsg;
import com.obtetec.gettaxi.bean.FavoriteBean;
import com.obtetec.gettaxi.bean.NearbyResult;
import com.obtetec.gettaxi.data.Address;
import com.obtetec.gettaxi.data.History;
import com.obtetec.gettaxi.data.ReverseGeocoding;
import com.obtetec.gettaxi.database.FavoriteDb;
import com.obtetec.gettaxi.favorite.FavoriteNew;
import com.obtetec.gettaxi.favorite.FavoritePlace;
import com.obtetec.gettaxi.view.MtaxiButton;
import com.obtetec.gettaxi.view.MtaxiConstraintLayoutButton;
import com.obtetec.util.ClickableRecyclerView;
import com.obtetec.util.CrashUtil;
import com.obtetec.util.JDialog;
import com.obtetec.util.LocationUtil;
import com.obtetec.util.Triple;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.concurrent.Executors;

public class MapEditActivity extends BaseActivity implements OnMapReadyCallback,
        GoogleMap.OnCameraMoveStartedListener, GoogleMap.OnCameraIdleListener, GoogleMap.OnCameraMoveListener,
        GoogleMap.OnMarkerClickListener  {

    /**
     * Default for a missing "target" extra. Any value other than 0, this one included, titles the
     * screen as a destination.
     */
    private static final int TARGET_NONE = -1;
    /**
     * Request codes sent with startActivityForResult and told apart in onActivityResult.
     */
    private static final int REQUEST_AUTOCOMPLETE = 0;
    private static final int REQUEST_FAVORITE = 1;
    private static final int REQUEST_FAVORITE_HOME = 2;
    private static final int REQUEST_FAVORITE_COMPANY = 3;
    /**
     * Zoom used whenever the camera centres on a single point.
     */
    private static final float DEFAULT_ZOOM_LEVEL = 17f;
    /**
     * Number of frames iconAnime cycles through; it also sizes iconMarker.
     */
    private static final int ICON_ANIME_FRAME = 2;

    private MtaxiButton btnClose, btnFavorite, btnRetarget, btnComplete, btnHomeChange, btnCompanyChange, btnActionHint;
    private TextView textTitle, textAddress, textHomeTitle, textHomeAddress, textCompanyTitle, textCompanyAddress;
    private ImageView imgCenter;
    private MtaxiConstraintLayoutButton btnHome, btnCompany;
    private ConstraintLayout viewMap;
    private CoordinatorLayout viewContainer;
    private NestedScrollView viewSlide;
    private ClickableRecyclerView listHistory;

    private HistorySimplifyRecyclerAdapter historyAdapter;
    private BottomSheetBehavior slide;
    private SupportMapFragment mapFragment;
    private GoogleMap mapView;
    private Marker originMarker, centerPinMarker;
    private ReverseGeocoding reverseGeocoding;
    private FusedLocationProviderClient locationClient;

    /**
     * Address last confirmed by showOriginConfirm. The complete button returns it, a marker tap
     * demotes it to a nearby marker, and retargetLocation compares against it.
     */
    private Address targetAddress;
    /**
     * True means the next camera idle should reverse-geocode the centre. Code-driven camera moves
     * set it false first, so onCameraIdle only re-adds the pin and then restores true.
     */
    private boolean isUpdateAddress = true;
    /**
     * Index of the next frame to show, kept in 0..ICON_ANIME_FRAME-1.
     */
    private int markerIconFrame = 0;
    private BitmapDescriptor[] iconMarker = new BitmapDescriptor[ICON_ANIME_FRAME];
    private Handler iconHandler = new Handler();
    /**
     * Each run shows one frame and reschedules itself 1000 ms later, so with 2 frames the icon
     * alternates every second. The loop ends on its own once originMarker is null, or when
     * stopMarkerAnimation clears the handler.
     */
    private Runnable iconAnime = new Runnable() {
        @Override
        public void run() {
            if (originMarker == null) return;
            originMarker.setIcon(iconMarker[markerIconFrame]);
            // Wraps the index, for example frame 1 becomes (1 + 1) % 2 = 0.
            markerIconFrame = (markerIconFrame + 1) % ICON_ANIME_FRAME;
            iconHandler.postDelayed(this, 1000);
        }
    };
    /**
     * Receives each reverse-geocode result. A null response leaves the screen unchanged. Otherwise
     * setAddress decides whether the address is usable, and every nearby result returned with it
     * becomes a faded marker.
     */
    private OnTaskCompleted<ReverseGeocoding.Response> reverseGeocodingHandler = new OnTaskCompleted<ReverseGeocoding.Response>() {
        @Override
        public void onTaskCompleted(ReverseGeocoding.Response response) {
            if (response == null) return;
            setAddress(response.getAddress(), response.isFromMtaxiApi());
            if (response.getNearbyResult() != null) {
                for (NearbyResult result : response.getNearbyResult())
                    showNearby(result);
            }
        }
    };
    private OnSuccessListener<Location> retargetGetLocationSuccessListener = new OnSuccessListener<Location>() {
        @Override
        public void onSuccess(Location location) {
            // getLastLocation can succeed with a null location when no fix is cached; the map then
            // centres on LocationUtil's default point.
            if (location != null) {
                LatLng myLocation = LocationUtil.locationToLatLng(location);
                retargetLocation(myLocation);
            } else {
                retargetLocation(LocationUtil.getDefaultLatLng());
            }
        }
    };
    private OnFailureListener retargetGetLocationFailureListener = new OnFailureListener() {
        @Override
        public void onFailure(Exception e) {
            // Logs the error, then still centres the map on the default point, so the screen is
            // not left without a position.
            CrashUtil.logException(e);
            retargetLocation(LocationUtil.getDefaultLatLng());
        }
    };
    /**
     * Keeps the sheet and map heights in step with layout changes. It is only attached between
     * onResume and onPause.
     */
    ViewTreeObserver.OnGlobalLayoutListener viewTreeObserver =new ViewTreeObserver.OnGlobalLayoutListener() {
        @Override
        public void onGlobalLayout() {
            setSlideHeight();
        }
    };

    @Override
    public void onStart() {
        // Any exception from super.onStart is caught and dropped, so the activity carries on.
        try {
            super.onStart();
        } catch (Exception e) {
        }
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        // mapView is null until this callback runs; moveCamera, animateCamera, setMyLocation and
        // updateAddr(LatLng) check for that.
        mapView = googleMap;
        mapUiSettings();

        // A "target" extra of 0 selects the origin title; any other value, including a missing
        // extra, selects the destination title.
        if (getIntent().getIntExtra("target", TARGET_NONE) != 0) {
            textTitle.setText(getString(R.string.address_map_edit_destination));
        } else {
            textTitle.setText(getString(R.string.address_map_edit_origin));
        }

        Address address = (Address) getIntent().getSerializableExtra("address");
        if (address != null) {
            // The flag is cleared before the camera move, so the idle that follows does not
            // geocode over the address the caller supplied.
            isUpdateAddress = false;
            moveCamera(CameraUpdateFactory.newLatLngZoom(address.getLocation(), DEFAULT_ZOOM_LEVEL));
            showOriginConfirm(address);
            addPinMarker();
        } else {
            // With no address given, a simulated retarget tap runs the GPS check and moves to the
            // last known location or to the default point.
            btnRetarget.performClick();
        }

        mapView.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
            @Override
            public void onMapClick(LatLng latLng) {
                // A tap on the map collapses the bottom sheet and changes nothing else.
                slide.setState(BottomSheetBehavior.STATE_COLLAPSED);
            }
        });

        mapView.setOnMarkerClickListener(this);
    }

    @Override
    public void onCameraMoveStarted(int i) {
        // Every move removes the centre pin. Only user-driven moves (flag true) also drop the
        // origin marker, cancel a running lookup, show the searching text and reveal the floating
        // centre image.
        removePinMarker();
        if (!isUpdateAddress) return;
        if (reverseGeocoding != null && reverseGeocoding.getStatus() == AsyncTask.Status.RUNNING)
            reverseGeocoding.cancel(true);
        textAddress.setText(R.string.map_main_address_searching);
        imgCenter.setAlpha(1);
    }

    @Override
    public void onCameraMove() {imgCenter.setAlpha(1);
    }

    @Override
    public void onCameraIdle() {
        // A code-driven move consumes the flag here: the pin is re-added and the flag goes back to
        // true, so the next user pan is geocoded again.
        if (!isUpdateAddress) {
            addPinMarker();
            isUpdateAddress = true;
            return;
        }
        // updateAddr clears the map first, so the pin is added after it, not before.
        updateAddr(mapView.getCameraPosition().target);
        addPinMarker();
    }

    @Override
    public boolean onMarkerClick(final Marker marker) {
        // An Address tag marks a faded marker made from a former target. The current target is
        // demoted to a faded marker, the tapped one becomes the origin, and its faded copy is
        // removed.
        if (marker.getTag() instanceof Address) {
            Address address = (Address) marker.getTag();
            showNearby(targetAddress);
            showOriginConfirm(address);
            marker.remove();
        } else if (marker.getTag() instanceof NearbyResult) {
            final NearbyResult result = (NearbyResult) marker.getTag();
            // A NearbyResult only carries a place URL, so the full address is fetched first. The
            // tapped marker is removed even when that lookup returns null.
            GetAddressFromPlaceIdUrl task = new GetAddressFromPlaceIdUrl(app, new OnTaskCompleted<Address>() {
                @Override
                public void onTaskCompleted(Address address) {
                    if (address != null) {
                        showNearby(targetAddress);
                        showOriginConfirm(address);
                    }
                    marker.remove();
                }
            });
            task.executeOnExecutor(Executors.newSingleThreadExecutor(), result.getNextUrl());
        }
        // Returning true consumes the click, which stops the map's default marker handling.
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.view_map_edit);

        // findView must run first because setListener and init use the view fields it fills. init
        // ends by requesting the map, which later calls onMapReady.
        findView();
        setListener();
        init();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Attached here and detached in onPause, so height updates only run while the activity is
        // in the foreground.
        viewSlide.getViewTreeObserver().addOnGlobalLayoutListener(viewTreeObserver);
    }

    @Override
    protected void onPause() {
        super.onPause();
        viewSlide.getViewTreeObserver().removeOnGlobalLayoutListener(viewTreeObserver);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Stops the icon loop so the handler does not keep posting frames while the screen is
        // hidden.
        stopMarkerAnimation();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            // An autocomplete pick recentres the map on the returned address without geocoding it
            // again.
            case REQUEST_AUTOCOMPLETE:
                if (resultCode == RESULT_OK && data != null) {
                    Address address = (Address) data.getSerializableExtra("address");
                    if (address != null) {
                        updateAddr(address);
                    }
                }
                break;
            case REQUEST_FAVORITE:
                // A chosen favorite is returned to the caller straight away; the map choice is
                // skipped.
                if (resultCode == RESULT_OK && data != null) {
                    FavoriteBean bean = (FavoriteBean) data.getSerializableExtra("favorite");
                    Address address = bean.getAddress();
                    if (address != null)
                        setResult(address, null, null);
                }
                break;
            case REQUEST_FAVORITE_HOME:
                // After the home editor finishes, the stored home is read again to refresh the
                // button.
                if (resultCode == RESULT_OK) {
                    setBtnHome(FavoriteBean.getFavoriteHome(this));
                }
                break;
            case REQUEST_FAVORITE_COMPANY:
                // The same refresh for the company favorite.
                if (resultCode == RESULT_OK) {
                    setBtnCompany(FavoriteBean.getFavoriteCompany(this));
                }
                break;
        }
    }

    private void findView() {
        btnClose = (MtaxiButton) findViewById(R.id.btn_close);
        textTitle = (TextView) findViewById(R.id.title);
        btnComplete = (MtaxiButton) findViewById(R.id.btn_complete);
        textAddress = (TextView) findViewById(R.id.text_address);
        viewContainer = (CoordinatorLayout) findViewById(R.id.view_container);
        viewMap = (ConstraintLayout) findViewById(R.id.view_map);
        viewSlide = (NestedScrollView) findViewById(R.id.slide_place);
        // The sheet behaviour is attached to the scroll view here, and setSlideHeight and the map
        // click listener later drive it.
        slide = BottomSheetBehavior.from(viewSlide);
        btnRetarget = (MtaxiButton) findViewById(R.id.btn_retarget);
        imgCenter = (ImageView) findViewById(R.id.img_center);

        btnHome = (MtaxiConstraintLayoutButton) findViewById(R.id.btn_home);
        textHomeTitle = (TextView) findViewById(R.id.text_home_title);
        textHomeAddress = (TextView) findViewById(R.id.text_home_address);
        btnHomeChange = (MtaxiButton) findViewById(R.id.btn_home_change);
        btnCompany = (MtaxiConstraintLayoutButton) findViewById(R.id.btn_company);
        textCompanyTitle = (TextView) findViewById(R.id.text_company_title);
        textCompanyAddress = (TextView) findViewById(R.id.text_company_address);
        btnCompanyChange = (MtaxiButton) findViewById(R.id.btn_company_change);
        btnFavorite = (MtaxiButton) findViewById(R.id.btn_favorite);
        listHistory = (ClickableRecyclerView) findViewById(R.id.list_history);
        btnActionHint = (MtaxiButton) findViewById(R.id.btn_action_hint);
    }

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
                // 檢查GPS
                if (!UiHelper.isGPSProvider(MapEditActivity.this)) {
                    JDialog.showDialog(MapEditActivity.this,
                            getString(R.string.note),
                            getString(R.string.gps_is_not_connected_msg),
                            -1,
                            getString(R.string.ok), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    startActivityForResult(new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS), REQUEST_AUTOCOMPLETE);
                                }
                            },
                            getString(R.string.cancel), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            }
                    );
                    return;
                }
                // The last known location is requested only when fine or coarse location
                // permission is granted.
                if (ActivityCompat.checkSelfPermission(MapEditActivity.this, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                        && ActivityCompat.checkSelfPermission(MapEditActivity.this, android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                } else {
                    // 嘗試更新位置
                    locationClient.getLastLocation()
                            .addOnSuccessListener(retargetGetLocationSuccessListener)
                            .addOnFailureListener(retargetGetLocationFailureListener);
                }
            }
        });
        // Guests are sent to login. Otherwise the favorite editor opens with target 1 to create a
        // home. setBtnHome replaces this listener once a home exists.
        btnHome.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (app.getMemberProfile().isGuest()) {
                    UiHelper.loginLaterAct(MapEditActivity.this, false);
                    return;
                }
                Intent intent = new Intent(MapEditActivity.this, FavoriteNew.class);
                Bundle data = new Bundle();
                data.putInt("target", 1);
                intent.putExtras(data);
                startActivityForResult(intent, REQUEST_FAVORITE_HOME);
            }
        });
        // The company counterpart of the home button, using target 2 and its own request code.
        btnCompany.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (app.getMemberProfile().isGuest()) {
                    UiHelper.loginLaterAct(MapEditActivity.this, false);
                    return;
                }
                Intent intent = new Intent(MapEditActivity.this, FavoriteNew.class);
                Bundle data = new Bundle();
                data.putInt("target", 2);
                intent.putExtras(data);
                startActivityForResult(intent, REQUEST_FAVORITE_COMPANY);
            }
        });
        btnFavorite.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Guests go to login. Members open the favorite list in mode 1, and
                // onActivityResult returns the picked favorite's address.
                if (app.getMemberProfile().isGuest()) {
                    UiHelper.loginLaterAct(MapEditActivity.this, false);
                    return;
                }
                Intent intent = new Intent(MapEditActivity.this, FavoritePlace.class);
                Bundle data = new Bundle();
                data.putInt("mode", 1);
                intent.putExtras(data);
                startActivityForResult(intent, REQUEST_FAVORITE);
            }
        });
        listHistory.setOnItemClickListener(new ClickableRecyclerView.OnItemClickListener() {
            @Override
            public void onClick(View view, int pos, int id) {
                // Each history row holds an address, the names of its canned messages joined by a
                // separator, and a description.
                Triple<Address, String, String> triple = historyAdapter.getItem(pos);
                ArrayList<String> listCannedName = new ArrayList<>(Arrays.asList(triple.getSecond().split("，")));
                // The map is keyed by canned id. It holds the app-level driver messages whose name
                // appears in this row, for example names "A" and "B" with a message named "B" and
                // id "7" give {"7": that message}.
                HashMap<String, DriverCannedMsg> dispMsgMap = new HashMap<>(listCannedName.size());

                //比對
                if (app.mTmp.DriverMsg != null)
                    for (DriverCannedMsg msg : app.mTmp.DriverMsg){
                        if (listCannedName.contains(msg.getCannedName()))
                            dispMsgMap.put(msg.getCannedId(), msg);
                    }
                // Returns the history address with its matched messages and description, then
                // finishes.
                setResult(triple.getFirst(), dispMsgMap, triple.getThird());
            }
        });
        btnComplete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Returns targetAddress, which is still null if no place has been confirmed yet.
                setResult(targetAddress, null, null);
            }
        });
        btnActionHint.setOnTouchListener((v, event) -> {
            // On finger-up, a touch whose raw X falls within the right drawable's width from the
            // button's right edge hides the hint. Returning false lets the normal touch handling
            // continue.
            if (event.getAction() == MotionEvent.ACTION_UP) {
                if (event.getRawX() >= (btnActionHint.getRight() - btnActionHint.getCompoundDrawables()[2].getBounds().width())) {
                    //如果點擊到按鈕圖示的話,
                    btnActionHint.setVisibility(View.GONE);
                }
            }
            return false;
        });
    }

    private void init() {
        // Initializes the Maps SDK before any BitmapDescriptorFactory call made by the marker
        // code.
        MapsInitializer.initialize(getApplicationContext());
        locationClient = LocationServices.getFusedLocationProviderClient(this);
        addMapFragment();
        mapFragment.getMapAsync(this);
        initHomeCompany();
        initHistory();
        // Sizes the sheet once after the first layout, since view heights are zero before then,
        // and removes itself afterwards.
        viewContainer.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                setSlideHeight();
                viewContainer.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
        });
    }

    private void addMapFragment() {
        FragmentManager fm = getSupportFragmentManager();
        mapFragment = SupportMapFragment.newInstance();
        // The map fragment is created in code and placed into map_container; init then calls
        // getMapAsync on it.
        fm.beginTransaction().replace(R.id.map_container, mapFragment).commit();
    }

    private void initHomeCompany() {
        // The local table is checked first. The server is asked only while the
        // "is_get_home_favorite" preference is still false.
        FavoriteBean home = FavoriteBean.getFavoriteHome(this);     //先從table嘗試拿home
        if (home != null)
            setBtnHome(home);
        else if (!getSharedPreferences("PickTeam", Context.MODE_PRIVATE).getBoolean("is_get_home_favorite", false)) {
            FavoriteGet get = new FavoriteGet(app, new OnTaskCompleted<ArrayList<FavoriteBean>>() {
                @Override
                public void onTaskCompleted(ArrayList<FavoriteBean> result) {
                    // The fetched flag is set only on a non-null result, so a failed fetch is
                    // tried again the next time the screen opens.
                    if (result == null) return;
                    //記錄已拿favorite
                    getSharedPreferences("PickTeam", Context.MODE_PRIVATE).edit().putBoolean("is_get_home_favorite", true).apply();
                    if (result.size() > 0) {
                        // Only the first returned entry is used. It is shown and also cached in
                        // the local table, so later visits find it without the server.
                        FavoriteBean bean = result.get(0);
                        setBtnHome(bean);
                        //記錄到table
                        FavoriteDb db = new FavoriteDb(MapEditActivity.this);
                        db.open();
                        db.insert(bean.getName(), bean.getAddress());
                        db.close();
                    }
                }
            });
            get.executeOnExecutor(Executors.newSingleThreadExecutor(), "home");
        }

        // Same lookup order for the company: local table first, then one server fetch guarded by
        // "is_get_company_favorite".
        FavoriteBean company = FavoriteBean.getFavoriteCompany(this);   //先從table拿嘗試company
        if (company != null) {
            setBtnCompany(company);
        } else if (!getSharedPreferences("PickTeam", Context.MODE_PRIVATE).getBoolean("is_get_company_favorite", false)) {
            FavoriteGet get = new FavoriteGet(app, new OnTaskCompleted<ArrayList<FavoriteBean>>() {
                @Override
                public void onTaskCompleted(ArrayList<FavoriteBean> result) {
                    if (result == null) return;
                    //記錄已拿favorite
                    getSharedPreferences("PickTeam", Context.MODE_PRIVATE).edit().putBoolean("is_get_company_favorite", true).apply();
                    if (result.size() > 0) {
                        FavoriteBean bean = result.get(0);
                        setBtnCompany(bean);
                        //記錄到table
                        FavoriteDb db = new FavoriteDb(MapEditActivity.this);
                        db.open();
                        db.insert(bean.getName(), bean.getAddress());
                        db.close();
                    }
                }
            });
            get.executeOnExecutor(Executors.newSingleThreadExecutor(), "company");
        }
    }

    private void initHistory() {
        //簡化歷史紀錄
        ArrayList<Triple<Address, String, String>> list = History.filterHistoryAddr(this);
        historyAdapter = new HistorySimplifyRecyclerAdapter(this, list);
        listHistory.setAdapter(historyAdapter);
    }

    private void updateAddr(LatLng goal) {
        // Clears every marker, including nearby and pin markers, and forgets the origin. The new
        // address then arrives through reverseGeocodingHandler.
        if (mapView != null)
            mapView.clear();
        originMarker = null;
        doPositionToAddress(goal);
    }

    private void updateAddr(Address address) {
        mapView.clear();
        originMarker = null;
        // A known address needs no lookup. The flag stops the idle after moveCamera from
        // geocoding, and fromApi true makes setAddress show it directly.
        isUpdateAddress = false;
        moveCamera(CameraUpdateFactory.newLatLngZoom(address.getLocation(), DEFAULT_ZOOM_LEVEL));
        setAddress(address, true);
    }

    private void doPositionToAddress(LatLng location) {
        // Only one reverse geocode is kept alive. Each request runs on the shared AsyncTask thread
        // pool.
        if (reverseGeocoding != null && reverseGeocoding.getStatus() == AsyncTask.Status.RUNNING)
            reverseGeocoding.cancel(true);
        // Each task gets the shared result handler and the map API type from the app settings.
        reverseGeocoding = new ReverseGeocoding(app, reverseGeocodingHandler, app.getMapApiSetting().getType());
        reverseGeocoding.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, location);
    }

    private void getNearbyLandMark(LatLng location) {
        // Nearby landmarks around a point. If no origin marker exists yet, the first result is
        // resolved into a full address and made the origin, with a faded marker as fallback when
        // that fails. All others become faded markers.
        GetNearby get = new GetNearby(app, new OnTaskCompleted<ArrayList<NearbyResult>>() {
            @Override
            public void onTaskCompleted(ArrayList<NearbyResult> result) {
                if (result == null) return;
                for (int i = 0; i < result.size(); i++) {
                    if (i == 0 && originMarker == null) {
                        final NearbyResult first = result.get(0);
                        GetAddressFromPlaceIdUrl task = new GetAddressFromPlaceIdUrl(app, new OnTaskCompleted<Address>() {
                            @Override
                            public void onTaskCompleted(Address address) {
                                if (address != null)
                                    showOriginConfirm(address);
                                else
                                    showNearby(first);
                            }
                        });
                        task.executeOnExecutor(Executors.newSingleThreadExecutor(), first.getNextUrl());
                    } else
                        showNearby(result.get(i));
                }
                // Widens the view to cover landmarks that lie outside most of the visible area.
                zoomToFit(result);
            }
        });
        get.executeOnExecutor(Executors.newSingleThreadExecutor(), location);
    }

    private void showOriginConfirm(Address address) {
        // At most one origin marker exists at a time, because the old one is removed before a new
        // one is added.
        if (originMarker != null) {
            originMarker.remove();
            originMarker = null;
        }
        // Without a map no marker is drawn, but the target and address text are still updated.
        if (mapView != null)
            originMarker = mapView.addMarker(new MarkerOptions()
                    .position(address.getLocation())
                    .icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_origin_marker_map))
                    .zIndex(1));
        targetAddress = address;
        textAddress.setText(address.getDisplay());
        // Pans out if the chosen address lies near or beyond the visible edge.
        zoomToFit(address);
    }

    private void showNearby(Address address) {
        // Half transparent with zIndex 0.8, so it draws under the origin marker's zIndex 1. The
        // tag tells onMarkerClick which kind was tapped.
        Marker nearbyMarker = mapView.addMarker(new MarkerOptions()
                .position(address.getLocation())
                .icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_nearby_marker))
                .alpha(0.5f)
                .zIndex(0.8f));
        nearbyMarker.setTag(address);
    }

    private void showNearby(NearbyResult result) {
        // Same look as the Address version, but tagged with the raw result, so a tap triggers a
        // place lookup first.
        Marker nearbyMarker = mapView.addMarker(new MarkerOptions()
                .position(result.getLocation())
                .icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_nearby_marker))
                .alpha(0.5f)
                .zIndex(0.8f));
        nearbyMarker.setTag(result);
    }

    private void zoomToFit(Address address) {
        int radius = getMapRadius();
        // Acts only when the address is farther from the centre than 60% of the centre-to-corner
        // distance; closer points are already well inside the view.
        if (LocationUtil.getDistance(mapView.getCameraPosition().target, address.getLocation()) > radius * 0.6) {
            // point mirrored around the camera target, so the target stays centred
            double latD = address.getLocation().latitude - mapView.getCameraPosition().target.latitude,
                    lngD = address.getLocation().longitude - mapView.getCameraPosition().target.longitude;
            // For example, target (25.00, 121.50) and address (25.01, 121.52) give deltas 0.01 and
            // 0.02, so the second point is (24.99, 121.48) and the bounds stay centred on the
            // target.
            LatLng second = new LatLng(mapView.getCameraPosition().target.latitude - latD, mapView.getCameraPosition().target.longitude - lngD);
            LatLngBounds.Builder builder = new LatLngBounds.Builder();
            builder.include(address.getLocation());
            builder.include(second);
            // Padding equal to the marker icon's height keeps the marker from being clipped at the
            // edge.
            int padding = getResources().getDrawable(R.drawable.ic_origin_marker_map).getIntrinsicHeight();
            CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(builder.build(), padding);
            // Clears the flag so the idle after this animation does not geocode and replace the
            // confirmed address.
            isUpdateAddress = false;
            animateCamera(cu);
        }
    }

    private void zoomToFit(ArrayList<NearbyResult> result) {
        // The same 60% threshold as the single-address version, computed once for all results.
        double radius = getMapRadius() * 0.6;
        LatLngBounds.Builder builder = new LatLngBounds.Builder();
        boolean show = false;
        for (NearbyResult address : result) {
            if (LocationUtil.getDistance(mapView.getCameraPosition().target, address.getLocation()) > radius) {
                show = true;
                double latD = address.getLocation().latitude - mapView.getCameraPosition().target.latitude,
                        lngD = address.getLocation().longitude - mapView.getCameraPosition().target.longitude;
                LatLng second = new LatLng(mapView.getCameraPosition().target.latitude - latD, mapView.getCameraPosition().target.longitude - lngD);
                // Each far result and its mirror around the centre go into one bounds, so the
                // centre stays put while every far result fits.
                builder.include(address.getLocation());
                builder.include(second);
            }
        }
        // show guards build(), which needs at least one included point. An empty list, or one with
        // only near results, leaves the camera alone.
        if (show) {
            int padding = getResources().getDrawable(R.drawable.ic_confirm_origin).getIntrinsicHeight();
            CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(builder.build(), padding);
            isUpdateAddress = false;
            animateCamera(cu);
        }
    }

    private int getMapRadius() {
        LatLng location = mapView.getCameraPosition().target;
        if (location == null)
            return 0;
        // Distance from the camera target to the far-right corner of the visible region, truncated
        // to int; 0 when there is no target.
        return (int) LocationUtil.getDistance(mapView.getProjection().getVisibleRegion().farRight, location);
    }

    private void startMarkerAnimation() {
        // Clears pending posts so only one animation loop runs, then restarts it from frame 0.
        iconHandler.removeCallbacksAndMessages(null);
        markerIconFrame = 0;
        iconHandler.post(iconAnime);
    }

    private void stopMarkerAnimation() {
        iconHandler.removeCallbacksAndMessages(null);
    }

    private void retargetLocation(LatLng myLocation) {
        // The flag is cleared so the idle after this move does not geocode; updateAddr below
        // starts its own lookup when one is needed.
        isUpdateAddress = false;
        moveCamera(CameraUpdateFactory.newLatLngZoom(myLocation, DEFAULT_ZOOM_LEVEL));
        //判斷現在位置與上次記錄位置差多少
        double distance;
        // If the new location is within 5 (as measured by LocationUtil.getDistance) of the
        // confirmed target, the existing address is kept. For example, 3 returns here, while 12
        // clears the map and geocodes.
        if (targetAddress != null && (distance = LocationUtil.getDistance(myLocation, targetAddress.getLocation())) >= 0 && distance < 5)
            return;
        updateAddr(myLocation);
    }

    @SuppressLint("MissingPermission")
    private void mapUiSettings() {
        mapView.setMapStyle(MapStyleOptions.loadRawResourceStyle(this, R.raw.mapstyle));
        // The activity itself handles the camera events that drive the geocode and pin cycle.
        mapView.setOnCameraMoveStartedListener(this);
        mapView.setOnCameraMoveListener(this);
        mapView.setOnCameraIdleListener(this);
        setMyLocation();
        // Zoom is limited to 5..20, which contains DEFAULT_ZOOM_LEVEL 17.
        mapView.setMaxZoomPreference(20f);
        mapView.setMinZoomPreference(5f);
        UiSettings settings = mapView.getUiSettings();
        settings.setZoomGesturesEnabled(true);
        settings.setScrollGesturesEnabled(true);
        // Only panning and pinch zoom are allowed; tilt, rotation and the built-in buttons are
        // turned off.
        settings.setTiltGesturesEnabled(false);
        settings.setRotateGesturesEnabled(false);
        settings.setCompassEnabled(false);
        settings.setMyLocationButtonEnabled(false);
        settings.setZoomControlsEnabled(false);
        settings.setMapToolbarEnabled(false);
    }

    @SuppressLint("MissingPermission")
    private void setMyLocation() {
        if (mapView == null) return;

        // The my-location layer is turned on only when checkLocationPermission returns true.
        if (checkLocationPermission()) {
            mapView.setMyLocationEnabled(true);
        } else {
            mapView.setMyLocationEnabled(false);
        }
    }

    private void setSlideHeight() {
        // Peek height is the favorite button's bottom plus the heights of up to the first two
        // history rows. For example, 300 plus two rows of 120 gives 540.
        int peekHeight = btnFavorite.getBottom();
        if (historyAdapter != null)
            for (int i = 0; i < 2 && i < historyAdapter.getItemCount(); i++)
                peekHeight += listHistory.getChildAt(i).getHeight();
        slide.setPeekHeight(peekHeight);

        ViewGroup.LayoutParams layoutParams = viewSlide.getLayoutParams();
        layoutParams.height = peekHeight;
        // With more than 3 history items, the sheet can expand to 75% of the container; otherwise
        // its height equals the peek.
        if (historyAdapter.getItemCount() > 3)
            layoutParams.height = (int) (viewContainer.getHeight() * 0.75d);
        viewSlide.setLayoutParams(layoutParams);

        layoutParams = viewMap.getLayoutParams();
        // The map gets the container height minus the peek, so it sits above the collapsed sheet.
        layoutParams.height = viewContainer.getHeight() - peekHeight;
        viewMap.setLayoutParams(layoutParams);
    }

    private void setAddress(Address address, boolean fromApi) {
        // An address is accepted if it has a location and either came from the API or has a
        // non-empty number.
        if (address != null && address.getLocation() != null && (fromApi || address.getNumber().length() > 0)) {
            if (fromApi) {
                showOriginConfirm(address);
            } else {
                showOriginConfirm(address);
                // A non-API address more than 300 from the camera centre (as measured by
                // LocationUtil.getDistance) also triggers a landmark search around that address.
                if (LocationUtil.getDistance(mapView.getCameraPosition().target, address.getLocation()) > 300)
                    getNearbyLandMark(address.getLocation());
            }
        } else {
            // An unusable result searches landmarks around the camera centre and blanks the
            // address text.
            getNearbyLandMark(mapView.getCameraPosition().target);
            textAddress.setText("");
        }
    }

    private void setBtnHome(final FavoriteBean home) {
        // Guests keep the default button, which sends them to login.
        if (app.getMemberProfile().isGuest())
            return;
        if (home != null) {
            textHomeTitle.setText(home.getName());
            textHomeAddress.setText(home.getAddress().getDisplay());
            textHomeAddress.setVisibility(View.VISIBLE);
            btnHomeChange.setVisibility(View.VISIBLE);
            // Once a home exists, a tap returns its address at once, replacing the create listener
            // set in setListener, and the change button reopens the editor.
            btnHome.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    setResult(home.getAddress(), null, null);
                }
            });
            btnHomeChange.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(MapEditActivity.this, FavoriteNew.class);
                    Bundle data = new Bundle();
                    data.putInt("target", 1);
                    intent.putExtras(data);
                    startActivityForResult(intent, REQUEST_FAVORITE_HOME);
                }
            });
        }
    }

    private void setBtnCompany(final FavoriteBean company) {
        // Same behaviour as setBtnHome, for the company favorite with target 2.
        if (app.getMemberProfile().isGuest())
            return;
        if (company != null) {
            textCompanyTitle.setText(company.getName());
            textCompanyAddress.setText(company.getAddress().getDisplay());
            textCompanyAddress.setVisibility(View.VISIBLE);
            btnCompanyChange.setVisibility(View.VISIBLE);
            btnCompany.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    setResult(company.getAddress(), null, null);
                }
            });
            btnCompanyChange.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(MapEditActivity.this, FavoriteNew.class);
                    Bundle data = new Bundle();
                    data.putInt("target", 2);
                    intent.putExtras(data);
                    startActivityForResult(intent, REQUEST_FAVORITE_COMPANY);
                }
            });
        }
    }

    private void moveCamera(CameraUpdate cu) {
        if (mapView == null) return;
        // From API 24, the move is skipped in multi-window mode and exceptions are discarded. No
        // idle event follows then, so isUpdateAddress is reset here. Below that, the call is made
        // directly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            if (!isInMultiWindowMode()) {
                try {
                    mapView.moveCamera(cu);
                } catch (Exception e) {
                    isUpdateAddress = true;
                }
            } else {
                isUpdateAddress = true;
            }
        } else
            mapView.moveCamera(cu);
    }

    /**
     * Uses the same guards as moveCamera. When the animation is skipped or throws, the flag is
     * reset so it does not stay false with no idle event to restore it.
     */
    private void animateCamera(CameraUpdate cu) {
        if (mapView == null) return;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            if (!isInMultiWindowMode()) {
                try {
                    mapView.animateCamera(cu);
                } catch (Exception e) {
                    isUpdateAddress = true;
                }
            } else {
                isUpdateAddress = true;
            }
        } else
            mapView.animateCamera(cu);
    }

    /**
     * The address is always packed, even when null. Canned messages and the description are added
     * only when given, and finish() delivers the result to the caller.
     */
    private void setResult(Address address, HashMap<String, DriverCannedMsg> dispMsgMap, String hint) {
        Intent data = new Intent();
        Bundle bundle = new Bundle();
        bundle.putSerializable("address", address);
        if (dispMsgMap != null)
            bundle.putSerializable("disp_msg", dispMsgMap);
        if (hint != null) {
            bundle.putString("addr_desc", hint);
        }
        data.putExtras(bundle);
        setResult(RESULT_OK, data);
        finish();
    }

    private void removePinMarker() {
        // Removing the pin leaves its reference in the field; addPinMarker replaces it with the
        // next marker.
        if (centerPinMarker != null)
            centerPinMarker.remove();
        // The origin marker is dropped only during user-driven moves, so code-driven pans keep it
        // visible.
        if (originMarker != null && isUpdateAddress)
            originMarker.remove();
    }

    private void addPinMarker() {
        // Hides the floating centre image and puts a real pin marker at the camera target;
        // onCameraMove shows the image again during the next drag.
        imgCenter.setAlpha(0);
        removePinMarker();
        centerPinMarker = mapView.addMarker(new MarkerOptions()
                .position(mapView.getCameraPosition().target)
                .icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_pin_black)));
    }
}
