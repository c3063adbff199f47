package com.google.android.gms.maps.model;

import java.util.List;
import java.util.function.Consumer;

/** Stand-in for play-services-maps Marker: a marker kept in its map's marker list; draws nothing. */
public final class Marker {
    private final List<Marker> owner;
    private final Consumer<Marker> openInfoWindow;
    /**
     * Position is fixed here, while play-services-maps also lets a marker move with setPosition.
     */
    private final LatLng position;
    private final String title;
    private String snippet;
    public BitmapDescriptor icon;
    public boolean visible = true;
    private Object tag;

    /** Made by GoogleMap.addMarker: owner is the map's marker list, openInfoWindow opens this marker's window. */
    public Marker(MarkerOptions options, List<Marker> owner, Consumer<Marker> openInfoWindow) {
        this.owner = owner;
        this.openInfoWindow = openInfoWindow;
        position = options.position;
        title = options.title;
        snippet = options.snippet;
        icon = options.icon;
    }

    public void remove() {
        owner.remove(this);
    }

    public void showInfoWindow() {
        if (owner.contains(this)) openInfoWindow.accept(this);
    }

    public LatLng getPosition() {
        return position;
    }

    public String getTitle() {
        return title;
    }

    public String getSnippet() {
        return snippet;
    }

    public void setSnippet(String snippet) {
        this.snippet = snippet;
    }

    public void setIcon(BitmapDescriptor icon) {
        this.icon = icon;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public Object getTag() {
        return tag;
    }

    public void setTag(Object tag) {
        this.tag = tag;
    }
}
