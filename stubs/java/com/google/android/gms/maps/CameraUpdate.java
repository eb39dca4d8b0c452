// Plain stand-in for Google Play services (maps.CameraUpdate); Play services is a program on the device, not a served library.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

/** A camera move, applied by {@link GoogleMap#moveCamera(CameraUpdate)}. */
public final class CameraUpdate {
    final CameraPosition mPosition;

    CameraUpdate(CameraPosition position) {
        mPosition = position;
    }
}
