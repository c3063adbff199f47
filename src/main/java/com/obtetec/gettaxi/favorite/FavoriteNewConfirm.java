/*
 * Confirms a new favorite place by showing its address and a fixed map preview, then saving it
 * under a name the user types. `init` reads the `Address` from the intent extra "address" and
 * fills the address text. It then adds a map fragment and asks it for the map; `onMapReady` styles
 * the map, centres it on the address and drops a marker. Pressing complete writes the name and
 * address to the local `FavoriteDb`, queues the remote delete and save, sets `RESULT_OK` and
 * finishes. Without an address, a dialog is shown and the screen closes before any map is created.
 */
package com.obtetec.gettaxi.favorite;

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
import com.obtetec.gettaxi.data.Address;
import com.obtetec.gettaxi.database.FavoriteDb;
import com.obtetec.gettaxi.view.MtaxiButton;
import com.obtetec.util.JDialog;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class FavoriteNewConfirm extends ModuleActivity implements OnMapReadyCallback {

    public MtaxiButton btnClose;
    public TextView textTitle;
    public MtaxiButton btnComplete;
    public TextView editName;
    public TextView textAddress;
    public MtaxiButton btnDelete;
    public Address address;
    public SupportMapFragment mapFragment;
    public GoogleMap mapView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_favorite_confirm);
        findView();
        setListener();
        init();
    }

    private void findView() {
        btnClose = findViewById(R.id.btn_close);
        textTitle = findViewById(R.id.title);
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

        btnComplete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String text = editName.getText().toString();
                if (text.length() > 0) {

                    FavoriteDb favoriteDb = new FavoriteDb(FavoriteNewConfirm.this);
                    favoriteDb.open();
                    // A row that already has this name is overwritten by id, so names stay unique
                    // locally. For example, if "Home" exists with id 3, the call becomes
                    // `updateById(3, "Home", address)`; a new name such as "Gym" is inserted
                    // instead.
                    if (favoriteDb.getByName(text) != null) {
                        favoriteDb.updateById(favoriteDb.getByName(text).getId(), text, address);
                    } else {
                        favoriteDb.insert(text, address);
                    }
                    favoriteDb.close();

                    // Both remote calls get a bean with an empty first argument, the entered name
                    // and the address. They run in order on one single-thread executor, so the
                    // delete of the old entry lands before the save.
                    final ExecutorService exec = Executors.newSingleThreadExecutor();
                    new FavoriteDelete(app).executeOnExecutor(exec, new FavoriteBean("", text, address));

                    new FavoriteUpdate(app).executeOnExecutor(exec, new FavoriteBean("", text, address));
                    // `shutdown` lets both queued tasks finish but accepts no new ones, so the
                    // executor's thread can end once they are done.
                    exec.shutdown();

                    FavoriteNewConfirm.this.setResult(RESULT_OK);
                    finish();

                } else {

                    // With an empty name, nothing is saved and the screen stays open for another
                    // try.
                    JDialog.showDialog(FavoriteNewConfirm.this, null, app.getString(R.string.favorite_name_empty), -1);

                }
            }
        });
    }

    private void init() {
        textTitle.setText(app.getString(R.string.favorite_new_favorite));
        // This screen only creates entries, so the delete action is hidden and only close and
        // complete remain.
        btnDelete.setVisibility(View.GONE);
        address = (Address) getIntent().getSerializableExtra("address");
        if (address != null) {
            // The locale-specific text is preferred; when it is the empty string, the plain
            // display text is shown instead.
            textAddress.setText(address.getLocaleDisplay().length() > 0 ? address.getLocaleDisplay() : address.getDisplay());
        } else {
            JDialog.showDialog(FavoriteNewConfirm.this, null, app.getString(R.string.no_resp), -1);
            finish();
            // `finish` does not stop this method. The `return` keeps the map fragment from being
            // added and keeps `onMapReady` from running without an address.
            return;
        }
        addMapFragment();
        mapFragment.getMapAsync(this);
    }

    @Override
    public void onMapReady(GoogleMap map) {
        mapView = map;
        mapUiSettings();
        if (address != null) {
            // Zoom 17 lies inside the 5 to 20 range set in `mapUiSettings`, which runs just before
            // this, so the camera update is not clamped.
            moveCamera(CameraUpdateFactory.newLatLngZoom(address.getLocation(), 17));
            showOriginConfirm();
        }

    }

    private void mapUiSettings() {

        // Every gesture and control below is turned off, so the map is a still preview that the
        // user cannot pan or zoom.
        mapView.setMapStyle(MapStyleOptions.loadRawResourceStyle(this, R.raw.mapstyle));
        mapView.setMaxZoomPreference(20);
        mapView.setMinZoomPreference(5);
        UiSettings uiSettings = mapView.getUiSettings();
        uiSettings.setZoomGesturesEnabled(false);
        uiSettings.setScrollGesturesEnabled(false);
        uiSettings.setTiltGesturesEnabled(false);
        uiSettings.setRotateGesturesEnabled(false);
        uiSettings.setCompassEnabled(false);
        uiSettings.setMyLocationButtonEnabled(false);
        uiSettings.setZoomControlsEnabled(false);
        uiSettings.setMapToolbarEnabled(false);
        if (TaxiApp.isTmcCallCar()) {
            // In this mode the base map is switched off, and all tiles come from
            // `OfflineTileProvider` as an overlay.
            mapView.setMapType(GoogleMap.MAP_TYPE_NONE);
            mapView.addTileOverlay(new TileOverlayOptions().tileProvider(new OfflineTileProvider()));
        }
    }

    private void moveCamera(CameraUpdate update) {
        if (mapView == null) {
            return;
        }
        if (!isInMultiWindowMode()) {// 非分割畫面才可以移動視圖
            try {
                mapView.moveCamera(update);
            } catch (Exception ignored) {
            }
        }
    }

    public final void showOriginConfirm() {

        // The guard skips the marker if the map is not ready yet. `address` is assumed non-null
        // here, as `onMapReady` checks before calling.
        if (mapView != null) {
            MarkerOptions markerOptions = new MarkerOptions()
                    .position(address.getLocation())
                    .icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_origin_marker_map))
                    .zIndex(1f);
            mapView.addMarker(markerOptions);
        }
    }


    private void addMapFragment() {

        FragmentManager fragmentManager = getSupportFragmentManager();

        mapFragment = SupportMapFragment.newInstance();
        // The commit is asynchronous, but `getMapAsync` on the new fragment queues its callback
        // until the map exists, so `init` can request it right away.
        fragmentManager.beginTransaction().replace(R.id.map_container, mapFragment).commit();
    }

}
