// Plain stand-in for Google Play services (location.LocationServices); Play services is a program on the device, not a served library.
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;

/**
 * The fused location provider hands on to the device's {@link LocationManager}: the providers that fit the
 * request's priority report, at most once per fastest interval, on the main thread, until the client disconnects.
 */
public final class LocationServices {
    public static final Api API = new Api("LocationServices.API");

    public static final FusedLocationProviderApi FusedLocationApi = new FusedLocationProviderApi() {
        @Override
        public void requestLocationUpdates(GoogleApiClient client, LocationRequest request, final LocationListener listener) {
            if (!client.isConnected()) {
                throw new IllegalStateException("GoogleApiClient is not connected yet.");
            }
            final LocationManager lm = (LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE);
            final android.location.LocationListener forward = new android.location.LocationListener() {
                @Override
                public void onLocationChanged(Location location) {
                    listener.onLocationChanged(location);
                }
            };
            for (String provider : providersFor(request.getPriority())) {
                if (lm.getAllProviders().contains(provider)) {
                    lm.requestLocationUpdates(provider, request.getFastestInterval(), 0, forward, Looper.getMainLooper());
                }
            }
            client.onDisconnect(new Runnable() {
                @Override
                public void run() {
                    lm.removeUpdates(forward);
                }
            });
        }
    };

    private LocationServices() {
    }

    private static String[] providersFor(int priority) {
        switch (priority) {
            case LocationRequest.PRIORITY_HIGH_ACCURACY:
                return new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER};
            case LocationRequest.PRIORITY_NO_POWER:
                return new String[]{LocationManager.PASSIVE_PROVIDER};
            default:
                return new String[]{LocationManager.NETWORK_PROVIDER};
        }
    }
}
