// Plain stand-in for Google Play services (maps.model.BitmapDescriptor); Play services is a program on the device, not a served library.
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

/** A marker image: a drawable resource id or a bitmap. The map is not drawn, so it is only kept. */
public final class BitmapDescriptor {
    private final int mResourceId;
    private final Bitmap mBitmap;

    BitmapDescriptor(int resourceId, Bitmap bitmap) {
        mResourceId = resourceId;
        mBitmap = bitmap;
    }

    /** Stand-in only: the drawable resource id, or 0 for a bitmap. */
    public int getResourceId() {
        return mResourceId;
    }

    /** Stand-in only: the bitmap, or null for a resource. */
    public Bitmap getBitmap() {
        return mBitmap;
    }
}
