/*
 * The add methods append markers, polylines and overlays to the public lists. moveCamera turns an
 * update into a camera clamped to the zoom preferences, using the fragment view's size and
 * density. getProjection reads that same camera and view.
 */
package com.google.android.gms.maps;

import android.location.Location;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.gms.maps.model.TileOverlay;
import com.google.android.gms.maps.model.TileOverlayOptions;

import org.json.JSONArray;
import org.json.JSONException;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for play-services-maps GoogleMap: keeps markers, polylines, tile overlays, the camera, the
 * settings and the listeners in memory (public, so tests can read them); draws nothing. A camera move
 * is applied at once and reported to the camera listeners on the main looper (started, move, idle).
 */
public final class GoogleMap {
    public static final int MAP_TYPE_NONE = 0;

    public final List<Marker> markers = new ArrayList<>();
    public final List<Polyline> polylines = new ArrayList<>();
    public final List<TileOverlay> tileOverlays = new ArrayList<>();
    public final UiSettings uiSettings = new UiSettings();
    public int mapType = 1;
    public boolean myLocationEnabled;
    public MapStyleOptions mapStyle;
    public int[] padding = new int[4];
    public float minZoom = 2f, maxZoom = 21f;
    /** The marker whose info window is open, or null. */
    public Marker infoWindowMarker;

    public InfoWindowAdapter infoWindowAdapter;
    public OnCameraMoveStartedListener onCameraMoveStartedListener;
    public OnCameraMoveListener onCameraMoveListener;
    public OnCameraIdleListener onCameraIdleListener;
    /**
     * This class never calls the marker-click, map-click, info-window-click or my-location
     * listeners, whereas a real map calls them on taps and fixes.
     */
    public OnMarkerClickListener onMarkerClickListener;
    public OnMapClickListener onMapClickListener;
    public OnInfoWindowClickListener onInfoWindowClickListener;
    public OnInfoWindowCloseListener onInfoWindowCloseListener;
    public OnMyLocationChangeListener onMyLocationChangeListener;

    /** The fragment's view, which gives the map its size; null until the fragment makes it. */
    View view;
    private final Handler main = new Handler(Looper.getMainLooper());
    private CameraPosition camera = new CameraPosition(new LatLng(0, 0), 2f);

    GoogleMap() {
    }

    public CameraPosition getCameraPosition() {
        return camera;
    }

    public void moveCamera(CameraUpdate update) {
        CameraPosition to = update.apply(camera, view == null ? 0 : view.getWidth(),
                view == null ? 0 : view.getHeight(), density());
        camera = new CameraPosition(to.target, Math.max(minZoom, Math.min(maxZoom, to.zoom)));
        main.post(() -> {
            // 3 is REASON_DEVELOPER_ANIMATION: the app, not a gesture, moved the camera.
            if (onCameraMoveStartedListener != null) onCameraMoveStartedListener.onCameraMoveStarted(3);
            if (onCameraMoveListener != null) onCameraMoveListener.onCameraMove();
            if (onCameraIdleListener != null) onCameraIdleListener.onCameraIdle();
        });
    }

    /** There is no animation: the camera moves at once. */
    public void animateCamera(CameraUpdate update) {
        moveCamera(update);
    }

    public Projection getProjection() {
        float density = density();
        return new Projection(camera, view == null ? 0 : view.getWidth() / density,
                view == null ? 0 : view.getHeight() / density);
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options, markers, this::openInfoWindow);
        markers.add(marker);
        return marker;
    }

    public Polyline addPolyline(PolylineOptions options) {
        Polyline polyline = new Polyline(options, polylines);
        polylines.add(polyline);
        return polyline;
    }

    public TileOverlay addTileOverlay(TileOverlayOptions options) {
        TileOverlay overlay = new TileOverlay(options);
        tileOverlays.add(overlay);
        return overlay;
    }

    public void clear() {
        markers.clear();
        polylines.clear();
        tileOverlays.clear();
        infoWindowMarker = null;
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    /** False when the style is not a JSON array of style rules. */
    public boolean setMapStyle(MapStyleOptions style) {
        try {
            if (style != null) new JSONArray(style.json);
        } catch (JSONException e) {
            return false;
        }
        mapStyle = style;
        return true;
    }

    public void setMapType(int type) {
        mapType = type;
    }

    /**
     * Only records the flag; it never checks the location permission, whereas a real map throws
     * SecurityException when the permission is missing.
     */
    public void setMyLocationEnabled(boolean enabled) {
        myLocationEnabled = enabled;
    }

    public void setMinZoomPreference(float zoom) {
        minZoom = zoom;
    }

    public void setMaxZoomPreference(float zoom) {
        maxZoom = zoom;
    }

    /**
     * Only records the values; moveCamera and getProjection ignore them, whereas a real map uses
     * padding to place the camera's centre.
     */
    public void setPadding(int left, int top, int right, int bottom) {
        padding = new int[] {left, top, right, bottom};
    }

    /** The map draws nothing, so it counts as loaded: the callback runs on the main looper. */
    public void setOnMapLoadedCallback(OnMapLoadedCallback callback) {
        if (callback != null) main.post(callback::onMapLoaded);
    }

    public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
        infoWindowAdapter = adapter;
    }

    public void setOnCameraMoveStartedListener(OnCameraMoveStartedListener listener) {
        onCameraMoveStartedListener = listener;
    }

    public void setOnCameraMoveListener(OnCameraMoveListener listener) {
        onCameraMoveListener = listener;
    }

    public void setOnCameraIdleListener(OnCameraIdleListener listener) {
        onCameraIdleListener = listener;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        onMarkerClickListener = listener;
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        onMapClickListener = listener;
    }

    public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
        onInfoWindowClickListener = listener;
    }

    public void setOnInfoWindowCloseListener(OnInfoWindowCloseListener listener) {
        onInfoWindowCloseListener = listener;
    }

    public void setOnMyLocationChangeListener(OnMyLocationChangeListener listener) {
        onMyLocationChangeListener = listener;
    }

    /** Opens a marker's info window: one window at a time, built by the adapter as a map would. */
    private void openInfoWindow(Marker marker) {
        Marker open = infoWindowMarker;
        infoWindowMarker = marker;
        if (open != null && open != marker && markers.contains(open) && onInfoWindowCloseListener != null) {
            onInfoWindowCloseListener.onInfoWindowClose(open);
        }
        if (infoWindowAdapter != null && infoWindowAdapter.getInfoWindow(marker) == null) {
            infoWindowAdapter.getInfoContents(marker);
        }
    }

    private float density() {
        return view == null ? 1f : view.getResources().getDisplayMetrics().density;
    }

    public interface InfoWindowAdapter {
        View getInfoWindow(Marker marker);

        View getInfoContents(Marker marker);
    }

    public interface OnCameraMoveStartedListener {
        void onCameraMoveStarted(int reason);
    }

    public interface OnCameraMoveListener {
        void onCameraMove();
    }

    public interface OnCameraIdleListener {
        void onCameraIdle();
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface OnMapClickListener {
        void onMapClick(LatLng point);
    }

    public interface OnInfoWindowClickListener {
        void onInfoWindowClick(Marker marker);
    }

    public interface OnInfoWindowCloseListener {
        void onInfoWindowClose(Marker marker);
    }

    public interface OnMapLoadedCallback {
        void onMapLoaded();
    }

    public interface OnMyLocationChangeListener {
        void onMyLocationChange(Location location);
    }
}
