/*
 * Plain stand-in for Google Maps (com.google.android.gms.maps), which no package registry here serves.
 * Only the members the app uses; it draws a simple flat map, no tiles.
 */
package com.google.android.gms.maps.model;

public final class Marker {
    /** Stand-in only: told when the marker changes or goes, so the map redraws. */
    public interface Owner {
        void onMarkerChanged(Marker marker, boolean removed);
    }

    private final Owner owner;
    private LatLng position;
    private final String title;
    private final String snippet;
    private final BitmapDescriptor icon;

    /** Stand-in only: made by GoogleMap.addMarker. */
    public Marker(Owner owner, MarkerOptions options) {
        this.owner = owner;
        this.position = options.getPosition();
        this.title = options.getTitle();
        this.snippet = options.getSnippet();
        this.icon = options.getIcon();
    }

    public LatLng getPosition() {
        return position;
    }

    public void setPosition(LatLng latlng) {
        this.position = latlng;
        if (owner != null) owner.onMarkerChanged(this, false);
    }

    public String getTitle() {
        return title;
    }

    public String getSnippet() {
        return snippet;
    }

    /** Stand-in only: the icon given, or null for a plain dot. */
    public BitmapDescriptor getIcon() {
        return icon;
    }

    public void remove() {
        if (owner != null) owner.onMarkerChanged(this, true);
    }
}
