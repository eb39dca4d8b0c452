// Plain stand-in for Google Play services (maps.model.VisibleRegion); Play services is a program on the device, not a served library.
package com.google.android.gms.maps.model;

public final class VisibleRegion {
    public final LatLngBounds latLngBounds;

    /**
     * Only the bounds are held; Play services also gives the corners nearLeft, nearRight, farLeft
     * and farRight.
     */
    public VisibleRegion(LatLngBounds latLngBounds) {
        this.latLngBounds = latLngBounds;
    }
}
