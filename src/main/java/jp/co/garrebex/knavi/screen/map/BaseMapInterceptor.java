/*
 * Provides a base screen that embeds a Google map filling the space below the screen's other
 * views, then hands the configured map to a subclass through onGoogleMapReady. onCreate inflates
 * the layout and waits for the first global layout. If the soft keyboard is showing, it hides the
 * keyboard and retries once the keyboard-hidden event arrives. Otherwise it sizes the container,
 * attaches a SupportMapFragment and, on a later main-thread turn, reads and configures the map.
 * mMap stays null until then, so onResume and onPause check it, and the camera position saved in
 * onPause is restored in onResume through ConfigurationManager.
 */
package jp.co.garrebex.knavi.screen.map;

import android.app.Activity;
import android.content.Context;
import android.support.v4.app.ActivityCompat;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;

import com.datdo.mobilib.carrier.MblCarrier;
import com.datdo.mobilib.event.MblCommonEvents;
import com.datdo.mobilib.event.MblEventCenter;
import com.datdo.mobilib.event.MblStrongEventListener;
import com.datdo.mobilib.util.MblUtils;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

import java.util.Map;
import java.util.Random;

import jp.co.garrebex.knavi.R;
import jp.co.garrebex.knavi.activity.BaseActivity;
import jp.co.garrebex.knavi.engine.LocationEngine;
import jp.co.garrebex.knavi.model.AppLog;
import jp.co.garrebex.knavi.screen.BaseInterceptor;
import jp.co.garrebex.knavi.screen.BaseScreen;
import jp.co.garrebex.knavi.service.ConfigurationManager;
import jp.co.garrebex.knavi.util.Util;

/**
 * Registers itself on the map as camera-change and marker-click listener, so each subclass decides
 * what those events do.
 */
public abstract class BaseMapInterceptor extends BaseInterceptor implements GoogleMap.OnCameraChangeListener, GoogleMap.OnMarkerClickListener {
    public static final String TAG = BaseMapInterceptor.class.getSimpleName();
    /**
     * Zoom level the subclasses use when centring the camera on a single point.
     */
    protected static final float ANIMATETO_ZOM = 17.0f;
    protected static final float MIN_DISTANCE_SAVE_LOG = 5.0f;// メートル
    protected static final long MIN_INTERVAL_SAVE_LOG = 30000;// ミリ秒
    protected static final long THRESHOLD_TO_TAKE_MY_LOC = 3 * 1000;
    /**
     * Extra key whose value becomes mScreen in onCreate.
     */
    public static final String SCREEN = "screen";
    public static final String PREF_LAST_SAVE_LOG_TIME = "last_save_log_time";
    public static final String PREF_LAST_ON_MY_LOCATION_CALLED = "last_on_my_location_called";

    protected BaseScreen mScreen;
    protected GoogleMap mMap;

    public BaseMapInterceptor(Context context, MblCarrier carrier, Map<String, Object> params) {
        super(context, carrier, params);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        setContentView(R.layout.interceptor_base_map);

        // mScreen is null when the caller passed no "screen" extra.
        mScreen = (BaseScreen) getExtra(SCREEN, null);

        // add map to container after all views are laid out
        getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Removing the listener first makes each registration run only once; otherwise
                // every later layout pass would add another map fragment.
                MblUtils.removeOnGlobalLayoutListener(BaseMapInterceptor.this, this);

                if (MblUtils.isKeyboardOn()) {
                    // after hide keyboard, add listen again
                    final ViewTreeObserver.OnGlobalLayoutListener listener = this;
                    // This one-shot event listener removes itself and re-registers the same layout
                    // listener, so sizing runs again after the keyboard has gone and the layout
                    // has settled.
                    MblEventCenter.addListener(new MblStrongEventListener() {
                        @Override
                        public void onEvent(Object sender, String eventName, Object... args) {
                            terminate();
                            getViewTreeObserver().addOnGlobalLayoutListener(listener);
                        }
                    }, MblCommonEvents.KEYBOARD_HIDDEN);
                    MblUtils.hideKeyboard();
                } else {
                    // calculate dimension of map
                    FrameLayout mapContainer = (FrameLayout) findViewById(R.id.map_container);
                    ViewGroup.LayoutParams lp = mapContainer.getLayoutParams();
                    // The container gets the root's height minus its own vertical offset from the
                    // root's top, so the map fills the rest; e.g. root 1200 px tall at screen y
                    // 100, container at screen y 400, giving offset 300 and height 900.
                    lp.height = BaseMapInterceptor.this.getHeight() - (getLocationOnScreen(mapContainer)[1] - getLocationOnScreen(BaseMapInterceptor.this)[1]);
                    mapContainer.setLayoutParams(lp);

                    // add map
                    int ID = Math.abs(new Random().nextInt());
                    mapContainer.setId(ID);
                    final SupportMapFragment mapFragment = SupportMapFragment.newInstance();
                    // The map fragment is hosted by the fragment manager of the current context,
                    // which must be a BaseActivity for this cast to hold.
                    BaseActivity activity = (BaseActivity) MblUtils.getCurrentContext();
                    activity.getSupportFragmentManager().beginTransaction().add(ID, mapFragment).commit();
                    // commit() only schedules the transaction, so the map is read on a later
                    // main-thread turn; if getMap still returns null, nothing is configured and
                    // onGoogleMapReady is never called.
                    MblUtils.getMainThreadHandler().post(new Runnable() {
                        @Override
                        public void run() {
                            mMap = mapFragment.getMap();
                            if (mMap != null) {
                                // すべてのクラスのMapを位置情報から選択できるようにする
                                mMap.setMyLocationEnabled(true);
                                mMap.getUiSettings().setZoomGesturesEnabled(true);
                                mMap.getUiSettings().setTiltGesturesEnabled(true);
                                mMap.getUiSettings().setRotateGesturesEnabled(false);
                                mMap.getUiSettings().setZoomControlsEnabled(false);
                                mMap.setOnCameraChangeListener(BaseMapInterceptor.this);
                                mMap.setOnMarkerClickListener(BaseMapInterceptor.this);
                                // Logs the location with "view_map2" off the main thread;
                                // returning false lets the map keep its default action of moving
                                // to the user's location.
                                mMap.setOnMyLocationButtonClickListener(new GoogleMap.OnMyLocationButtonClickListener() {
                                    @Override
                                    public boolean onMyLocationButtonClick() {
                                        MblUtils.executeOnAsyncThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                AppLog.saveLocationLog(MblUtils.getCurrentContext(), "view_map2");
                                            }
                                        });
                                        return false;
                                    }
                                });
                                onGoogleMapReady();
                            }
                        }
                    });

                }
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // Only target and zoom are restored, so tilt and bearing from the saved position are
        // dropped; while mMap is still null nothing moves.
        CameraPosition cameraPosition = ConfigurationManager.getLastCameraPosition();
        if (cameraPosition != null && mMap != null) {
            mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(
                    new LatLng(cameraPosition.target.latitude, cameraPosition.target.longitude),
                    cameraPosition.zoom
            ));
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (mMap != null) {
            // Clears any my-location change listener a subclass may have set, before the camera
            // position is stored for the next onResume.
            mMap.setOnMyLocationChangeListener(null);
            // save last camera position
            ConfigurationManager.setLastCameraPosition(mMap.getCameraPosition());
        }
    }

    /**
     * Returns the view's screen coordinates as {x, y}.
     */
    private int[] getLocationOnScreen(View view) {
        int[] loc = new int[2];
        view.getLocationOnScreen(loc);
        return loc;
    }

    /**
     * Called at most once per map setup, and only with mMap non-null and already configured.
     */
    protected abstract void onGoogleMapReady();

    /**
     * When permission is missing, this asks for fine location with request code 1 but does not
     * wait for the answer before requesting a single location fix.
     */
    protected void moveCameraToCurrentLocation() {
        if (!Util.isLocationPermissionGranted()) {
            ActivityCompat.requestPermissions((Activity) getContext(),
                    new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION},
                    1);
        }
        LocationEngine.getInstance().getCurrentLocationJustOnce(MblUtils.getCurrentContext());
    }
}
