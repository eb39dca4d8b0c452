package jp.co.garrebex.knavi.gcm;

import android.content.Context;
import android.util.Log;

import com.datdo.mobilib.event.MblEventCenter;
import com.datdo.mobilib.util.MblUtils;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;

import jp.co.garrebex.knavi.util.Event;
import jp.co.garrebex.knavi.util.Util;

/**
 * Register/Unregister for Google Cloud Messaging.
 * <p/>
 * Listen following events: <br/>
 * 1. {@link Event#GCM_REGISTERED} <br/>
 * 2. {@link Event#GCM_REGISTER_ERROR} <br/>
 * 3. {@link Event#GCM_REGISTER_SUCCESS} <br/>
 * <p/>
 */
public class GCMRegistrar {

    private static final String TAG = Util.getTag(GCMRegistrar.class);
    private static final String PREF_REG_ID = "gcm.registration_id";
    private static final String PREF_APP_VERSION = "gcm.appVersion";

    /**
     * Posts GCM_REGISTER_ERROR when Play Services is unavailable. Posts GCM_REGISTERED with the
     * stored ID when that ID is still valid for this app version. Otherwise it registers in the
     * background, which later posts GCM_REGISTER_SUCCESS or GCM_REGISTER_ERROR.
     */
    public static void register() {
        // Check device for Play Services APK. If check succeeds, proceed with
        // GCM registration.
        if (!checkPlayServices()) {
            Log.e(TAG, "Register: no valid Google Play Services APK found.");
            MblEventCenter.postEvent(GCMRegistrar.class, Event.GCM_REGISTER_ERROR);
        } else {
            String regId = getRegistrationId();
            // Null covers two cases: no ID was ever stored, or the ID was stored under another
            // versionCode. Either way a fresh registration follows.
            if (regId == null) {
                Context context = MblUtils.getCurrentContext();
                GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(context);
                registerInBackground(gcm);
            } else {
                MblEventCenter.postEvent(GCMRegistrar.class, Event.GCM_REGISTERED, regId);
            }
        }
    }

    /**
     * Posts no event on either outcome; a failure is only logged.
     */
    public static void unregister() {
        // Check device for Play Services APK. If check succeeds, proceed with
        // GCM unregistration.
        if (!checkPlayServices()) {
            Log.e(TAG, "Unregister: no valid Google Play Services APK found.");
        } else {
            MblUtils.executeOnAsyncThread(new Runnable() {
                @Override
                public void run() {
                    Context context = MblUtils.getCurrentContext();
                    GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(context);
                    try {
                        gcm.unregister();
                        // The stored ID is cleared only after the server call succeeds. On
                        // IOException the preferences keep the old ID, so a later register() still
                        // reports it as GCM_REGISTERED.
                        clearRegistrationId();
                    } catch (IOException e) {
                        Log.e(TAG, "Failed to unregister GCM.");
                    }
                }
            });
        }
    }

    /**
     * Check the device to make sure it has the Google Play Services APK.
     */
    private static boolean checkPlayServices() {
        Context context = MblUtils.getCurrentContext();
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(context);
        return resultCode == ConnectionResult.SUCCESS;
    }

    /**
     * Gets the current registration ID for application on GCM service, if there is one.
     * <p>
     * If result is empty, the app needs to register.
     *
     * @return registration ID, or null if there is no existing
     * registration ID.
     */
    private static String getRegistrationId() {
        String registrationId = MblUtils.getPrefs().getString(PREF_REG_ID, null);
        if (MblUtils.isEmpty(registrationId)) {
            Log.d(TAG, "Registration not found.");
            return null;
        }
        // Check if app was updated; if so, it must clear the registration ID
        // since the existing regID is not guaranteed to work with the new
        // app version.
        int registeredVersion = MblUtils.getPrefs().getInt(PREF_APP_VERSION, Integer.MIN_VALUE);
        int currentVersion = MblUtils.getAppPackageInfo().versionCode;
        if (registeredVersion != currentVersion) {
            Log.d(TAG, "App version changed.");
            return null;
        }
        return registrationId;
    }

    /**
     * Registers the application with GCM servers asynchronously.
     * <p/>
     * Stores the registration ID and the app versionCode in the application's
     * shared preferences.
     */
    private static void registerInBackground(final GoogleCloudMessaging gcm) {
        // gcm.register blocks on network I/O, so it runs on the async thread. The outer hop means
        // the async task is always started from the main thread, whichever thread called
        // register().
        MblUtils.executeOnMainThread(new Runnable() {
            @Override
            public void run() {
                MblUtils.executeOnAsyncThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            String regId = gcm.register("YOUR_GCM_SENDER_ID");
                            // Stored before the success event is posted, so listeners that call
                            // register() again get GCM_REGISTERED instead of a second
                            // registration.
                            storeRegistrationId(regId);
                            MblEventCenter.postEvent(GCMRegistrar.class, Event.GCM_REGISTER_SUCCESS, regId);
                        } catch (IOException e) {
                            Log.e(TAG, "Failed to register for GCM.", e);
                            MblEventCenter.postEvent(GCMRegistrar.class, Event.GCM_REGISTER_ERROR);
                        }
                    }
                });
            }
        });
    }

    /**
     * Stores the registration ID and the app versionCode in the application's
     * {@code SharedPreferences}.
     *
     * @param regId registration ID
     */
    private static void storeRegistrationId(String regId) {
        // The versionCode is stored next to the ID so getRegistrationId can tell when the app has
        // been updated.
        int appVersion = MblUtils.getAppPackageInfo().versionCode;
        MblUtils.getPrefs().edit()
                .putString(PREF_REG_ID, regId)
                .putInt(PREF_APP_VERSION, appVersion)
                .commit();
    }

    /**
     * Clear registration information.
     */
    private static void clearRegistrationId() {
        MblUtils.getPrefs().edit()
                .remove(PREF_REG_ID)
                .remove(PREF_APP_VERSION)
                .commit();
    }
}
