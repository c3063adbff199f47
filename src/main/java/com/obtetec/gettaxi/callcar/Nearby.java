/*
 * Runs two asynchronous steps on one single-thread executor. First GetNearby fills the adapter,
 * then a tapped place is resolved with GetAddressFromPlaceIdUrl. Because there is one thread, a
 * lookup started by a tap waits behind a nearby search that is still running. A result is set only
 * when the lookup succeeds.
 */
package com.obtetec.gettaxi.callcar;

import android.content.Intent;
import android.os.Bundle;
import android.widget.ListView;

import com.google.android.gms.maps.model.LatLng;
import com.obtetec.gettaxi.BaseActivity;
import com.obtetec.gettaxi.R;
import com.obtetec.gettaxi.adapter.NearbyAdapter;
import com.obtetec.gettaxi.asynctask.GetAddressFromPlaceIdUrl;
import com.obtetec.gettaxi.asynctask.GetNearby;
import com.obtetec.util.JDialog;
import com.obtetec.util.LocationUtil;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Lists the places near the extras "latitude"/"longitude" (else the current location). A picked
 * place is resolved to its full address and returned as extra "address" with RESULT_OK.
 */
public class Nearby extends BaseActivity {

    private NearbyAdapter adapter;
    /**
     * A single thread runs the tasks one at a time in the order submitted.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_nearby);
        findViewById(R.id.btn_close).setOnClickListener(v -> finish());
        ListView listNearby = findViewById(R.id.list_nearby);
        adapter = new NearbyAdapter(this, new ArrayList<>());
        listNearby.setAdapter(adapter);
        listNearby.setOnItemClickListener((parent, view, position, id) -> {
            JDialog.showLoading(this);
            new GetAddressFromPlaceIdUrl(app, address -> {
                JDialog.cancelLoading();
                // A null address hides the loading dialog and leaves the screen open for another
                // pick.
                if (address != null) {
                    setResult(RESULT_OK, new Intent().putExtra("address", address));
                    finish();
                }
            }).executeOnExecutor(executor, adapter.getItem(position).getNextUrl());
        });

        // When "latitude" is present but "longitude" is absent, the longitude defaults to 0.
        LatLng location = getIntent().hasExtra("latitude")
                ? new LatLng(getIntent().getDoubleExtra("latitude", 0), getIntent().getDoubleExtra("longitude", 0))
                : LocationUtil.getCurrentLatLngOrDefault(this);
        JDialog.showLoading(this);
        new GetNearby(app, result -> {
            JDialog.cancelLoading();
            // A null result leaves the list empty.
            if (result != null) {
                adapter.getList().addAll(result);
                adapter.notifyDataSetChanged();
            }
        }).executeOnExecutor(executor, location);
    }

    @Override
    protected void onDestroy() {
        // shutdown lets queued tasks finish but accepts no new ones.
        executor.shutdown();
        super.onDestroy();
    }
}
