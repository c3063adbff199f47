/*
 * Shows one saved favorite on a static map and lets the user rename it, pick a new address for it,
 * or delete it. init reads the favorite from the launching intent and starts the map load.
 * onMapReady then feeds the stored address through setAddress, which keeps the address field, its
 * text, the marker and the camera in step. Saving or deleting first changes the local FavoriteDb
 * row, then queues remote calls on a single-thread executor, sets RESULT_OK and closes the screen.
 */
package com.obtetec.gettaxi.favorite;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.TileOverlayOptions;
import com.obtetec.gettaxi.ModuleActivity;
import com.obtetec.gettaxi.OfflineTileProvider;
import com.obtetec.gettaxi.R;
import com.obtetec.gettaxi.TaxiApp;
import com.obtetec.gettaxi.asynctask.FavoriteDelete;
import com.obtetec.gettaxi.asynctask.FavoriteUpdate;
import com.obtetec.gettaxi.bean.FavoriteBean;
import com.obtetec.gettaxi.AutocompleteAddress;
import com.obtetec.gettaxi.data.Address;
import com.obtetec.gettaxi.database.FavoriteDb;
import com.obtetec.gettaxi.view.MtaxiButton;
import com.obtetec.util.JDialog;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class FavoriteDetail extends ModuleActivity implements OnMapReadyCallback {
    public MtaxiButton btnClose, btnComplete, btnDelete;
    public TextView editName, textAddress;

    /**
     * Address currently shown and the one written on save; null until setAddress runs.
     */
    public Address address;
    /**
     * Favorite being edited, read from the "favorite" intent extra; init closes the screen when it
     * is missing, so the later handlers assume it is non-null.
     */
    public FavoriteBean favorite;

    public SupportMapFragment mapFragment;
    /**
     * Set only in onMapReady; until then showOriginConfirm and moveCamera return without doing
     * anything.
     */
    public GoogleMap mapView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_favorite_confirm);
        findView();
        setListener();
        init();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 0: address picked in AutocompleteAddress
        if (requestCode == 0 && resultCode == RESULT_OK) {
            if (data != null) {
                Address address = (Address) data.getSerializableExtra("address");
                if (address != null) {
                    setAddress(address);
                }
            }
        }
    }

    private void findView() {
        btnClose = findViewById(R.id.btn_close);
        btnComplete = findViewById(R.id.btn_complete);
        editName = findViewById(R.id.edit_name);
        textAddress = findViewById(R.id.edit_address);
        btnDelete = findViewById(R.id.btn_delete);
    }

    private void setListener() {
        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        btnDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                JDialog.showDialog(FavoriteDetail.this, app.getString(R.string.favorite_delete_confirm), app.getString(R.string.favorite_delete_hint), -1,
                        app.getString(R.string.cancel), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        }, app.getString(R.string.ok), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The local row is removed by id before the remote delete is
                                // queued, so the entry is already gone locally even if the remote
                                // task has not run when the screen closes.
                                FavoriteDb db = new FavoriteDb(FavoriteDetail.this);
                                db.open();
                                db.deleteById(favorite.getId());
                                db.close();
                                ExecutorService deleteExecutor = Executors.newSingleThreadExecutor();
                                new FavoriteDelete(app).executeOnExecutor(deleteExecutor, favorite);
                                // shutdown still lets the queued delete run but accepts no further
                                // tasks, so the executor's thread ends once the delete finishes.
                                deleteExecutor.shutdown();
                                // RESULT_OK tells the calling screen that the favorite list
                                // changed.
                                setResult(RESULT_OK);
                                finish();
                            }
                        });
            }
        });
        btnComplete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String name = editName.getText().toString();
                // An empty name only shows a dialog and keeps the screen open, without touching
                // the database.
                if (name.length() > 0) {
                    FavoriteDb db = new FavoriteDb(FavoriteDetail.this);
                    db.open();
                    // address is set only through setAddress, from onMapReady or a picker result.
                    // Until one of those runs, the favorite's stored address is used.
                    if (address == null) address = favorite.getAddress();
                    // When updateById returns false, only an error dialog is shown, nothing is
                    // sent remotely and the screen stays open.
                    boolean rs = db.updateById(favorite.getId(), name, address);
                    db.close();
                    if (rs) {
                        // replace the remote copy: delete the old entry, then upload the edited one
                        ExecutorService saveExecutor = Executors.newSingleThreadExecutor();
                        new FavoriteDelete(app).executeOnExecutor(saveExecutor, favorite);
                        // Both tasks share one single-thread executor, so the upload runs only
                        // after the delete task has run.
                        new FavoriteUpdate(app).executeOnExecutor(saveExecutor, new FavoriteBean("", name, address));
                        saveExecutor.shutdown();
                        setResult(RESULT_OK);
                        finish();
                    } else {
                        JDialog.showDialog(FavoriteDetail.this, null, app.getString(R.string.favorite_update_name_error), -1);
                    }
                } else {
                    JDialog.showDialog(FavoriteDetail.this, null, app.getString(R.string.favorite_name_empty), -1);
                }
            }
        });
        textAddress.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(FavoriteDetail.this, AutocompleteAddress.class);
                Bundle bundle = new Bundle();
                // The current address, which may still be null before the map is ready, seeds the
                // picker; its choice comes back to onActivityResult with request code 0.
                bundle.putSerializable("address", address);
                intent.putExtras(bundle);
                startActivityForResult(intent, 0);
            }
        });
    }

    private void init() {
        Intent intent = getIntent();
        favorite = (FavoriteBean) intent.getSerializableExtra("favorite");
        // Without a favorite the map is never set up, so onMapReady, which reads favorite, cannot
        // run.
        if (favorite == null) {
            JDialog.showDialog(this, null, app.getString(R.string.no_resp), -1);
            finish();
            return;
        }
        addMapFragment();
        // The map loads asynchronously; onMapReady fills in the address once the map is ready.
        mapFragment.getMapAsync(this);

        editName.setText(favorite.getName());
    }

    /**
     * Called from onMapReady and from a picker result. The marker and camera steps return early
     * while mapView is null, so before the map is ready only the field and the text change.
     */
    public void setAddress(Address address) {
        this.address = address;
        textAddress.setText(address.getDisplay());
        showOriginConfirm(address);
        // Zoom 17 lies inside the 5 to 20 range set in mapUiSettings.
        CameraUpdate camera = CameraUpdateFactory.newLatLngZoom(address.getLocation(), 17);
        moveCamera(camera);
    }

    private void addMapFragment() {
        FragmentManager fm = getSupportFragmentManager();
        mapFragment = SupportMapFragment.newInstance();
        // replace swaps out any fragment already in map_container instead of stacking a second map
        // on top.
        fm.beginTransaction().replace(R.id.map_container, mapFragment).commit();
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        mapView = googleMap;
        mapUiSettings();
        if (favorite.getAddress() != null) {
            setAddress(favorite.getAddress());
        }
    }

    private void mapUiSettings() {
        mapView.setMapStyle(MapStyleOptions.loadRawResourceStyle(this, R.raw.mapstyle));
        mapView.setMaxZoomPreference(20);
        mapView.setMinZoomPreference(5);

        UiSettings uis = mapView.getUiSettings();
        // Every gesture and map control is turned off, so the map is a fixed preview that only
        // moveCamera positions.
        uis.setZoomGesturesEnabled(false);
        uis.setScrollGesturesEnabled(false);
        uis.setTiltGesturesEnabled(false);
        uis.setRotateGesturesEnabled(false);
        uis.setCompassEnabled(false);
        uis.setMyLocationButtonEnabled(false);
        uis.setZoomControlsEnabled(false);
        uis.setMapToolbarEnabled(false);
        // In this mode the base map is hidden and its tiles come from OfflineTileProvider instead.
        if (TaxiApp.isTmcCallCar()) {
            mapView.setMapType(GoogleMap.MAP_TYPE_NONE);
            mapView.addTileOverlay(new TileOverlayOptions().tileProvider(new OfflineTileProvider()));
        }
    }

    private void moveCamera(CameraUpdate camera) {
        if (mapView == null) {
            return;
        }
        // In multi-window mode the camera is left where it is.
        if (isInMultiWindowMode()) {
            return;
        }
        try {
            // Any exception from the move is caught and dropped, which leaves the camera
            // unchanged.
            mapView.moveCamera(camera);
        } catch (Exception e) {
        }
    }

    private void showOriginConfirm(Address origin) {
        if (mapView != null) {
            // clear removes every marker and overlay, including the tile overlay added in
            // mapUiSettings, which is why that overlay is added again here.
            mapView.clear();
            if (TaxiApp.isTmcCallCar()) {
                mapView.addTileOverlay(new TileOverlayOptions().tileProvider(new OfflineTileProvider()));
            }
            // zIndex 1 draws the origin marker above items left at the default index of 0.
            mapView.addMarker(new MarkerOptions()
                    .position(origin.getLocation())
                    .icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_origin_marker_map))
                    .zIndex(1));
        }
    }
}
