package jp.co.garrebex.knavi;

import android.Manifest;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.SystemClock;

import com.datdo.mobilib.util.MblUtils;

import jp.co.garrebex.knavi.engine.ApplicationModeEngine;
import jp.co.garrebex.knavi.engine.HistoryEngine;
import jp.co.garrebex.knavi.engine.IBeaconEngine;
import jp.co.garrebex.knavi.engine.PopupEngine;
import jp.co.garrebex.knavi.engine.RouteEngine;
import jp.co.garrebex.knavi.engine.SCPFEngine;
import jp.co.garrebex.knavi.engine.SoundEngine;
import jp.co.garrebex.knavi.server.konnect.KONNECTEngine;
import jp.co.garrebex.knavi.server.sync.SyncEngine;
import jp.co.garrebex.knavi.service.ConfigurationManager;
import jp.co.garrebex.knavi.service.WifiUtil;
import jp.co.garrebex.knavi.util.ScreenUtil;

/**
 * The application: sets up the libraries and starts the engines which work for the whole app.
 */
public class Application extends android.app.Application {

    /**
     * Permissions the app asks for as soon as it is used (location for check-ins and logs, storage for photos).
     */
    public static final String[] DEFAULT_NECESSARY_PERMISSIONS = {
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };

    /**
     * Permissions needed to take a photo (the camera app writes the photo to the storage).
     */
    public static final String[] CAMERA_PERMISSION = {
            Manifest.permission.CAMERA,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };

    /**
     * Handler of a background thread shared by the API clients to receive their responses.
     */
    public static Handler sSharedAsyncThreadHandler;

    /**
     * {@link SystemClock#elapsedRealtime()} when the app was launched.
     */
    public static long sLaunchTime;

    @Override
    public void onCreate() {
        super.onCreate();
        // Taken first, from the monotonic clock, so it is not moved by changes to the wall clock.
        sLaunchTime = SystemClock.elapsedRealtime();

        // The thread must be started before getLooper(); the handler posts all its work to this
        // one thread, one message at a time.
        HandlerThread asyncThread = new HandlerThread("SharedAsyncThread");
        asyncThread.start();
        sSharedAsyncThreadHandler = new Handler(asyncThread.getLooper());

        // libraries and helpers
        MblUtils.init(this);
        // These are initialized before the engines below, whose code reads the preferences and
        // current context through them.
        ConfigurationManager.initialize(this);
        jp.co.garrebex.knavi.service.Util.initialize(this);
        WifiUtil.initialize(this);
        ScreenUtil.init();

        // engines listening to events for the whole app
        ApplicationModeEngine.getInstance();
        // Each getInstance() is called only to create the singleton so it registers its listeners
        // now. LocationEngine is not among them; it is created on first use.
        HistoryEngine.getInstance();
        PopupEngine.getInstance();
        SoundEngine.getInstance();
        RouteEngine.getInstance();
        SyncEngine.getInstance();
        KONNECTEngine.getInstance();
        SCPFEngine.getInstance();
        IBeaconEngine.getInstance();
    }
}
