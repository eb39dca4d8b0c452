/*
 * Static entry point for the push library. initialize stores the context, builds the
 * SharedPreferences_ store, persists the app id, key and SCPFOption values, opens the DBUtils
 * helper and starts GCM registration. Most other methods check mContext first and throw if
 * initialize has not run, then delegate to SCPFSetting for in-memory flags or to Util for
 * registration and network work. The static sharedPreferences field is also read by
 * SCPFBootJsonAPI.
 */
package jp.norvemex.scpf;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * Use static methods  for easy use
 */


public class SCPFNotificationAPI {

    /**
     * Static state set by initialize and shared across the process; calling initialize again
     * replaces all of it.
     */
    public static SCPFIPushCallback mCallback;
    public static SharedPreferences_ sharedPreferences;
    public static Context mContext;
    public static DBUtils dbUtils;
    public static String registrationId;

    private SCPFNotificationAPI() {

    }

    public static void initialize(Context context, String appid, String appKey,
                                  SCPFIPushCallback callback, SCPFOption option) {
        mContext = context;
        // The store must exist before the puts below; GCM registration is started last, after
        // every option value has been stored.
        sharedPreferences = new SharedPreferences_(context);
        sharedPreferences.appId().put(appid);
        sharedPreferences.appKey().put(appKey);
        mCallback = callback;
        sharedPreferences.baseUrl().put(option.getBaseUrl());
        sharedPreferences.checkSSLCert().put(option.isValidateSSLCert());
        sharedPreferences.appVersionName().put(option.getAppVersion());
        sharedPreferences.gcmSenderId().put(option.getGcmSenderId());
        dbUtils = OpenHelperManager.getHelper(context, DBUtils.class);
        Util.registerGCMID();
    }

    /**
     * Returns "" when no key is stored, or when the stored app version differs from
     * Util.getAppVersion, for example stored 3 and current 4.
     */
    public static String getRegistrationId() {
        if (mContext == null)
            throw new RuntimeException("You must call initialize method first");
        // Rebuilds the preference store when only the context is set.
        if (sharedPreferences == null) {
            sharedPreferences = new SharedPreferences_(mContext);
        }
        String registrationId = sharedPreferences.registrationKey().get();
        if (registrationId.isEmpty()) {
            LogUtils.i("Registration not found.");
            registrationId = "";
        } else {
            int registeredVersion = sharedPreferences.appVersion().get();
            int currentVersion = Util.getAppVersion(mContext);
            if (registeredVersion != currentVersion) {
                LogUtils.i("App version changed.");
                registrationId = "";
            }
        }
        return registrationId;
    }

    /**
     * Stores the class name rather than the class; unlike most methods it skips the mContext check
     * but needs the sharedPreferences set by initialize.
     */
    public static void setDefaultLaunchActivity(Class<? extends Activity> activityClass) {
        if (!Activity.class.isAssignableFrom(activityClass)) {
            throw new RuntimeException("You must pass parameter as instance that inherited from Android Activity");
        }
        sharedPreferences.defaultLaunchActivity().put(activityClass.getName());
    }

    public static void setShowNotification(boolean show) {
        if (mContext == null)
            throw new RuntimeException("You must call initialize method first");
        SCPFSetting.setShowNotification(show);
    }

    public static boolean isShowNotification() {
        if (mContext == null)
            throw new RuntimeException("You must call initialize method first");
        return SCPFSetting.isShowNotification();
    }

    public static void setShowPopup(boolean show) {
        if (mContext == null)
            throw new RuntimeException("You must call initialize method first");
        SCPFSetting.setShowPopup(show);
    }

    public static boolean isShowPopup() {
        if (mContext == null)
            throw new RuntimeException("You must call initialize method first");
        return SCPFSetting.isShowPopup();
    }

    public static void setServerMode(String serverMode) {
        if (mContext == null)
            throw new RuntimeException("You must call initialize method first");
        SCPFSetting.setServerMode(serverMode);
    }

    public static String getServerMode() {
        if (mContext == null)
            throw new RuntimeException("You must call initialize method first");
        return SCPFSetting.getServerMode();
    }

    /**
     * Only four key and type pairs are accepted, and anything else is ignored without error. Int
     * arrays are stored as text, so {1, 2} becomes "[1, 2]".
     */
    public static void setParameter(String key, Object value) {
        if (mContext == null)
            throw new RuntimeException("You must call initialize method first");
        if (key.equals("tag") && value instanceof String) {
            SCPFSetting.setPushTag((String) value);
        } else if (key.equals("cuid") && value instanceof String) {
            SCPFSetting.setPushCUID((String) value);
        } else if (key.equals("background_offlist") && value instanceof int[]) {
            SCPFSetting.setBackground_offlist(Arrays.toString((int[]) value));
        } else if (key.equals("notification_offlist") && value instanceof int[]) {
            SCPFSetting.setNotification_offlist(Arrays.toString((int[]) value));
        }
    }

    /**
     * Builds a fresh map from SCPFSetting; the two off-lists are converted back from their stored
     * text by Util.getArrayOfIntFromString.
     */
    public static Map<String, Object> getPushParameters() {
        if (mContext == null)
            throw new RuntimeException("You must call initialize method first");
        Map<String, Object> result = new HashMap<String, Object>();
        result.put("tag", SCPFSetting.getPushTag());
        result.put("cuid", SCPFSetting.getPushCUID());
        result.put("background_offlist", Util.getArrayOfIntFromString(SCPFSetting.getBackground_offlist()));
        result.put("notification_offlist", Util.getArrayOfIntFromString(SCPFSetting.getNotification_offlist()));
        return result;
    }

    public static void syncPushParameters() {
        if (mContext == null)
            throw new RuntimeException("You must call initialize method first");
        Util.syncPushParameters();
    }

    public static void unRegister() {
        if (mContext == null)
            throw new RuntimeException("You must call initialize method first");
        Util.unRegister();
    }

    public static void register() {
        if (mContext == null)
            throw new RuntimeException("You must call initialize method first");
        Util.registerGCMID();
    }

    /**
     * Unpacks the pushed bundle first, then sends logs.
     */
    public static void unSealedPush(Bundle bundle) {
        if (mContext == null)
            throw new RuntimeException("You must call initialize method first");
        Util.unSealedPush(bundle);
        Util.sendLogs();
    }

    /**
     * get version of push sdk
     *
     * @return version of library
     */
    public static String getVersion() {
        // Has no mContext check, so it can be called before initialize.
        return SCPFVersion.VERSION;
    }
}
