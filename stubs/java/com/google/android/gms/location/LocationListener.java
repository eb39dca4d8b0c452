// Plain stand-in for Google Play services (location.LocationListener); Play services is a program on the device, not a served library.
package com.google.android.gms.location;

import android.location.Location;

public interface LocationListener {
    void onLocationChanged(Location location);
}
