// Plain stand-in for Google Play services (maps.Projection); Play services is a program on the device, not a served library.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.VisibleRegion;

/**
 * What a map view of the given size shows around the camera, in the Web Mercator projection
 * (the world is 256 dp wide at zoom 0 and doubles with each zoom level).
 */
public final class Projection {
    private final CameraPosition mCamera;
    private final int mWidthPx;
    private final int mHeightPx;
    private final float mDensity;

    Projection(CameraPosition camera, int widthPx, int heightPx, float density) {
        mCamera = camera;
        mWidthPx = widthPx;
        mHeightPx = heightPx;
        mDensity = density;
    }

    /**
     * Tilt and bearing are not modelled, unlike the real map, so the region is always
     * axis-aligned.
     */
    public VisibleRegion getVisibleRegion() {
        double world = 256 * mDensity * Math.pow(2, mCamera.zoom);
        double sin = Math.sin(Math.toRadians(mCamera.target.latitude));
        double x = (mCamera.target.longitude / 360 + 0.5) * world;
        double y = (0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI)) * world;
        LatLng southwest = toLatLng(x - mWidthPx / 2.0, y + mHeightPx / 2.0, world);
        LatLng northeast = toLatLng(x + mWidthPx / 2.0, y - mHeightPx / 2.0, world);
        return new VisibleRegion(new LatLngBounds(southwest, northeast));
    }

    private static LatLng toLatLng(double x, double y, double world) {
        y = Math.max(0, Math.min(world, y));
        double lat = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y / world))));
        return new LatLng(lat, (x / world - 0.5) * 360);
    }
}
