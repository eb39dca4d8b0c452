// Plain stand-in for Google Play services (maps.model.Marker); Play services is a program on the device, not a served library.
package com.google.android.gms.maps.model;

import com.google.android.gms.maps.GoogleMap;

/** A marker on a {@link GoogleMap}; kept in the map's marker list until removed. */
public final class Marker {
    private final GoogleMap mMap;
    private final String mId;
    private LatLng mPosition;
    private final String mTitle;
    private final String mSnippet;
    private BitmapDescriptor mIcon;
    private boolean mVisible = true;

    public Marker(GoogleMap map, String id, MarkerOptions options) {
        mMap = map;
        mId = id;
        mPosition = options.getPosition();
        mTitle = options.getTitle();
        mSnippet = options.getSnippet();
        mIcon = options.getIcon();
    }

    public String getId() {
        return mId;
    }

    public LatLng getPosition() {
        return mPosition;
    }

    public void setPosition(LatLng position) {
        mPosition = position;
    }

    public String getTitle() {
        return mTitle;
    }

    public String getSnippet() {
        return mSnippet;
    }

    public void setIcon(BitmapDescriptor icon) {
        mIcon = icon;
    }

    /** Stand-in only: the image last given to the marker. */
    public BitmapDescriptor getIcon() {
        return mIcon;
    }

    public void setVisible(boolean visible) {
        mVisible = visible;
    }

    public boolean isVisible() {
        return mVisible;
    }

    public void remove() {
        mMap.getMarkers().remove(this);
    }

    public void showInfoWindow() {
        mMap.showInfoWindow(this);
    }
}
