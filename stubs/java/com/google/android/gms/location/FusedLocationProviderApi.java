// Plain stand-in for Google Play services (location.FusedLocationProviderApi); Play services is a program on the device, not a served library.
package com.google.android.gms.location;

import com.google.android.gms.common.api.GoogleApiClient;

public interface FusedLocationProviderApi {
    void requestLocationUpdates(GoogleApiClient client, LocationRequest request, LocationListener listener);
}
