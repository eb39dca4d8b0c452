// Plain stand-in for Google Play services (maps.SupportMapFragment, before 9.2: a support-v4 Fragment with getMap());
// Play services is a program on the device, not a served library.
package com.google.android.gms.maps;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/** A fragment holding a {@link GoogleMap}; the map exists once the fragment's view is made. */
public class SupportMapFragment extends Fragment {
    private GoogleMap mMap;

    public static SupportMapFragment newInstance() {
        return new SupportMapFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // An empty FrameLayout stands where the real fragment shows a drawn map.
        FrameLayout view = new FrameLayout(getActivity());
        mMap = new GoogleMap(view);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        mMap.setResumed(true);
    }

    @Override
    public void onPause() {
        mMap.setResumed(false);
        super.onPause();
    }

    /** The map, or null before the fragment's view is made. */
    public final GoogleMap getMap() {
        return mMap;
    }
}
