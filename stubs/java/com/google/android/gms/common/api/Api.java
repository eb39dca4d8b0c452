// Plain stand-in for Google Play services (common.api.Api); Play services is a program on the device, not a served library.
package com.google.android.gms.common.api;

/** A Play services API that a {@link GoogleApiClient} is built for. */
public final class Api {
    private final String mName;

    public Api(String name) {
        mName = name;
    }

    @Override
    public String toString() {
        return mName;
    }
}
