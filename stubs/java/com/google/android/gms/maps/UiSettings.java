// Plain stand-in for Google Play services (maps.UiSettings); Play services is a program on the device, not a served library.
package com.google.android.gms.maps;

/** Gesture and control switches of a map; the map is not drawn, so nothing uses them. */
public final class UiSettings {

    public void setZoomGesturesEnabled(boolean enabled) {
    }

    public void setTiltGesturesEnabled(boolean enabled) {
    }

    public void setRotateGesturesEnabled(boolean enabled) {
    }

    public void setZoomControlsEnabled(boolean enabled) {
    }
}
