/*
 * Static helpers for a push-notification client: reading app and device info, building request
 * headers and parameters, converting int lists between text, JSON and arrays, and driving GCM
 * registration, server sync, unregistration and log upload. Registration gets a GCM id, in an
 * AsyncTask when none is stored, then syncPushParameters sends it to the backend, fetches the
 * server's off-lists and reconciles the background list and then the notification list through
 * chained listener callbacks. A failed step is rescheduled on a main-looper Handler with its own
 * backoff and retry flag. Context, id, preferences and database come from SCPFNotificationAPI.
 */
package jp.norvemex.scpf;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.j256.ormlite.dao.Dao;

import java.io.IOException;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Util {
    /**
     * Action keys for retryAction, which picks the retry flag and backoff by comparing against
     * them; any other key falls into the send-logs branch.
     */
    private final static String REGISTER_ACTION = "register";
    private final static String UNREGISTER_ACTION = "unregister";
    private final static String SYNC_PARAMETER_ACTION = "syncParameter";
    private final static String SEND_REGISTRATION_ACTION = "sendRegistration";
    private final static String SEND_LOGS_ACTION = "sendLogs";

    /**
     * Created on the first background registration and reused afterwards.
     */
    private static GoogleCloudMessaging gcm;
    /**
     * Each retry flag is set when retryAction schedules that action and cleared on its success
     * path; while set, the matching entry point removes the pending runnable before starting
     * again, so a delayed retry and a direct call do not both run.
     */
    private static boolean isRegisterRetry = false;
    private static boolean isSyncParameterRetry = false;
    private static boolean isSendRegistrationRetry = false;
    private static boolean isSendLogsRetry = false;
    private static boolean isUnregisterRetry = false;
    /**
     * One backoff per action, so failures of one action do not lengthen the delays of another;
     * each is created on the first retry of its action.
     */
    private static ExponentialBackoff exponentialBackoffForRegister;
    private static ExponentialBackoff exponentialBackoffForSendRegistration;
    private static ExponentialBackoff exponentialBackoffForSyncParameter;
    private static ExponentialBackoff exponentialBackoffForUnregister;
    private static ExponentialBackoff exponentialBackoffForSendLogs;
    /**
     * Bound to the main looper on the first retry, so every retry runnable runs on the main
     * thread; it stays null until then, which is why the cancel paths check it.
     */
    private static Handler mHandler;
    /**
     * Stored by getOffListListener so the notification stage can run after the background stage's
     * asynchronous callbacks return: the client list from SCPFSetting and the list the server
     * reported.
     */
    private static int[] currentNotificationOfflist;
    private static int[] notificationOfflist;

    /**
     * Request code handed to the Play Services error dialog; it comes back to the calling
     * activity's result callback.
     */
    private static int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;

    /**
     * Returns the integer versionCode of this package; a missing package is rethrown unchecked.
     * storeRegistrationId saves this value next to the registration id.
     */
    public static int getAppVersion(Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // should never happen
            throw new RuntimeException("Could not get package name: " + e);
        }
    }

    /**
     * Same lookup as getAppVersion but returns the display versionName, used as the fallback
     * app_version in the registration parameters.
     */
    public static String getAppVersionName(Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // should never happen
            throw new RuntimeException("Could not get package name: " + e);
        }
    }

    public static String getOSVersion(){
        return Build.VERSION.RELEASE;
    }

    /**
     * Builds the header map for backend requests: token from the caller, app id and key from
     * stored preferences, server mode from SCPFSetting and the given content type.
     */
    public static Map<String, String> getHeaderContents(String regId, String content_type,
            Context mContext) {
        Map<String, String> headerContents = new HashMap<String, String>();
        headerContents.put("X-SCPF-TOKEN", regId);

        SharedPreferences_ sharedPreferences = new SharedPreferences_(mContext);

        headerContents.put("X-SCPF-APP-ID", sharedPreferences.appId().get());
        headerContents.put("X-SCPF-APP-KEY", sharedPreferences.appKey().get());
        headerContents.put("X-SCPF-MODE", SCPFSetting.getServerMode());
        headerContents.put("Content-Type", content_type);

        return headerContents;
    }

    public static Map<String, String> getRegisterRequestParams(Context context) {
        Map<String, String> registerParams = new HashMap<String, String>();

        SharedPreferences_ sharedPreferences = new SharedPreferences_(context);

        // cuid and tag are sent only when set; an empty or null value leaves the key out of the
        // map instead of sending a blank.
        if (!TextUtils.isEmpty(SCPFSetting.getPushCUID())) {
            registerParams.put("cuid", SCPFSetting.getPushCUID());
        }

        registerParams.put("os", "Android");
        registerParams.put("model", Build.MODEL);
        registerParams.put("os_version", Util.getOSVersion());
        // Prefers the stored version name and falls back to the package's own versionName when the
        // stored one is empty.
        registerParams.put("app_version",
                sharedPreferences.appVersionName().get().isEmpty() ? Util
                        .getAppVersionName(context) : sharedPreferences.appVersionName().get());

        if (!TextUtils.isEmpty(SCPFSetting.getPushTag())) {
            registerParams.put("tag", SCPFSetting.getPushTag());
        }

        return registerParams;
    }

    /**
     * Returns true only when Play Services is available. For a user-recoverable error it shows the
     * resolution dialog, which casts the context to Activity, so the caller must then pass an
     * Activity or a ClassCastException is thrown; registerGCMID catches that and schedules a
     * register retry.
     */
    public static boolean checkGooglePlayService(Context context) {
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(context);
        if (resultCode != ConnectionResult.SUCCESS) {
            if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
                GooglePlayServicesUtil.getErrorDialog(resultCode, (Activity) context,
                        PLAY_SERVICES_RESOLUTION_REQUEST).show();
            } else {
                LogUtils.e("This device is not supported.");
            }
            return false;
        }
        return true;
    }

    /**
     * Get array of int
     * 
     * @param arrData
     * @return array of int
     */
    public static int[] getArrayOfIntFromString(String arrData) {
        // Parses a stored list such as "[1, 2,3]": removing brackets gives "1, 2,3", splitting on
        // commas and trimming gives {1, 2, 3}. Null input, an empty string (split yields one empty
        // item that fails parseInt) or any non-numeric item makes the whole result null, so
        // callers treat a malformed list like an absent one.
        int[] result = null;

        try {
            arrData = arrData.replaceAll("\\[", "").replaceAll("\\]", "");
            String[] items = arrData.split(",");

            // create a new array of ints from the resulting array
            result = new int[items.length];
            for (int i = 0; i < items.length; i++) {
                result[i] = Integer.parseInt(items[i].trim());
            }
        } catch (NumberFormatException e) {
            result = null;
        } catch (Exception e) {
            result = null;
        }
        return result;
    }

    /**
     * Get array of int
     * 
     * @param jArrData
     * @return array of int
     */
    public static int[] getArrayOfIntFromJsonArray(JSONArray jArrData) {
        int[] result;

        // A null or empty JSON array yields null rather than an empty array, so syncOffList treats
        // an empty server list the same as a missing one.
        if (jArrData == null || jArrData.length() == 0) {
            return null;
        }

        result = new int[jArrData.length()];
        for (int i = 0; i < jArrData.length(); i++) {
            try {
                // getInt fails for a non-numeric element; the whole conversion then returns null
                // instead of a partial array.
                result[i] = jArrData.getInt(i);
            } catch (JSONException e) {
                e.printStackTrace();
                return null;
            }
        }

        return result;
    }

    /**
     * Convert int[] to string(remove "[" "]" and space)
     * 
     * @param arrData
     * @return string(remove "[" "]" and space)
     */
    public static String convertArrayOfIntToString(int[] arrData) {
        // Arrays.toString gives "[1, 2, 3]"; dropping brackets and spaces leaves "1,2,3", the
        // comma form that getArrayOfIntFromString reads back. A null array becomes the text
        // "null".
        return Arrays.toString(arrData).replaceAll("\\[", "").replaceAll("\\]", "")
                .replaceAll(" ", "");
    }

    /**
     * Get current time stamp
     * 
     * @return string of time in seconds
     */
    public static String getCurrentTimeStamp() {
        // Integer division drops the milliseconds, so 12345678 ms becomes 12345 seconds.
        long timeStamp = (new Date().getTime()) / 1000;
        return String.valueOf(timeStamp);
    }

    /**
     * Get current time stamp
     * 
     * @return time in seconds
     */
    public static long getCurrentTimeStampInLongType() {
        // Same seconds value as getCurrentTimeStamp, returned as a number.
        return (new Date().getTime()) / 1000;
    }

    public static void registerGCMID() {
        try {
            // When Play Services is unavailable the method returns without scheduling any retry.
            if (checkGooglePlayService(SCPFNotificationAPI.mContext)) {
                String mRegistrationId = SCPFNotificationAPI.getRegistrationId();

                // Cancels pending register and send-registration retries first, so this fresh
                // attempt does not run alongside a delayed one.
                if (mHandler != null) {
                    if (isRegisterRetry) {
                        mHandler.removeCallbacks(retryRegisterRunnable);
                    }

                    if (isSendRegistrationRetry) {
                        mHandler.removeCallbacks(retrySendRegistrationRunnable);
                    }
                }

                // An empty stored id means the device has no id yet, so one is requested in the
                // background; otherwise the stored id is published on SCPFNotificationAPI and the
                // server sync starts directly.
                if (mRegistrationId.isEmpty()) {
                    registerGCMIDInBackground();
                } else {
                    SCPFNotificationAPI.registrationId = mRegistrationId;
                    syncPushParameters();
                }
            }
        } catch (Exception e) {
            // Any exception here, including a non-Activity context reaching
            // checkGooglePlayService, is handled by scheduling a register retry.
            retryRegister();
        }
    }

    private static void registerGCMIDInBackground() {
        // GCM register is a blocking network call that must stay off the main thread, so it runs
        // in doInBackground; onPostExecute adds nothing.
        new AsyncTask<Object, Object, Object>() {
            @Override
            protected Object doInBackground(Object... params) {
                try {
                    if (gcm == null) {
                        gcm = GoogleCloudMessaging.getInstance(SCPFNotificationAPI.mContext);
                    }

                    // The sender id comes from stored preferences; the returned id replaces
                    // SCPFNotificationAPI.registrationId before the sync starts.
                    SCPFNotificationAPI.registrationId = gcm.register(
                            SCPFNotificationAPI.sharedPreferences.gcmSenderId().get());

                    // A successful registration ends the register retry cycle and resets its
                    // backoff.
                    if (isRegisterRetry) {
                        isRegisterRetry = false;
                        if (exponentialBackoffForRegister != null) {
                            exponentialBackoffForRegister.reset();
                        }
                    }

                    LogUtils.d("GCM id is " + SCPFNotificationAPI.registrationId);

                    // The sync starts before the id is persisted; only an IOException from
                    // register leads to a retry here, other exceptions are not caught in this
                    // task.
                    syncPushParameters();

                    // Persist the registration id together with the app version.
                    storeRegistrationId();
                } catch (IOException ex) {
                    // Retry with exponential back-off.
                    retryRegister();
                }
                return null;
            }

            @Override
            protected void onPostExecute(Object _conf) {
                super.onPostExecute(_conf);
            }
        }.execute(null, null, null);
    }

    /**
     * Saves the id together with the current versionCode in preferences.
     */
    private static void storeRegistrationId() {
        int appVersion = getAppVersion(SCPFNotificationAPI.mContext);
        SCPFNotificationAPI.sharedPreferences.appVersion().put(appVersion);
        SCPFNotificationAPI.sharedPreferences.registrationKey().put(SCPFNotificationAPI.registrationId);
    }

    /**
     * Retry runnables are single static instances so Handler.removeCallbacks can cancel a pending
     * one by identity. Each re-runs its action and, if that throws synchronously, schedules
     * another retry of the same action.
     */
    private static Runnable retrySyncParameterRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                syncPushParameters();
            } catch (Exception e) {
                retrySyncPushParameter();
            }

        }
    };

    /**
     * Calls the background registration directly, skipping the Play Services check and the cancel
     * step in registerGCMID.
     */
    private static Runnable retryRegisterRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                registerGCMIDInBackground();
            } catch (Exception e) {
                retryRegister();
            }
        }
    };

    private static Runnable retryUnregisterRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                unRegister();
            } catch (Exception e) {
                retryUnregister();
            }
        }
    };

    /**
     * Resends only the registration id, with sendRegistrationListener, not the whole sync chain.
     */
    private static Runnable retrySendRegistrationRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                SCPFApiUtil.sendRegistrationIdToBackend(SCPFNotificationAPI.mContext,
                        SCPFNotificationAPI.registrationId, sendRegistrationListener);
            } catch (Exception e) {
                retrySendRegistration();
            }
        }
    };

    private static Runnable retrySendLogsRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                sendLogs();
            } catch (Exception e) {
                retrySendLogs();
            }
        }
    };

    private static void retryRegister() {
        retryAction(REGISTER_ACTION, retryRegisterRunnable);
    }

    private static void retrySendRegistration() {
        retryAction(SEND_REGISTRATION_ACTION, retrySendRegistrationRunnable);
    }

    private static void retrySyncPushParameter() {
        retryAction(SYNC_PARAMETER_ACTION, retrySyncParameterRunnable);
    }

    private static void retrySendLogs() {
        retryAction(SEND_LOGS_ACTION, retrySendLogsRunnable);
    }

    private static void retryUnregister() {
        retryAction(UNREGISTER_ACTION, retryUnregisterRunnable);
    }

    /**
     * Marks the action as retrying, creates its backoff on first use and takes the next delay,
     * then posts the runnable with postDelayed, which reads the delay as milliseconds. The final
     * else also catches any unknown key.
     */
    private static void retryAction(String action, Runnable retryActionRunnable) {
        int delay;

        if (action.equals(REGISTER_ACTION)) {
            isRegisterRetry = true;
            if (exponentialBackoffForRegister == null) {
                exponentialBackoffForRegister = new ExponentialBackoff();
            }
            delay = exponentialBackoffForRegister.nextDelay();
        } else if (action.equals(SEND_REGISTRATION_ACTION)) {
            isSendRegistrationRetry = true;
            if (exponentialBackoffForSendRegistration == null) {
                exponentialBackoffForSendRegistration = new ExponentialBackoff();
            }
            delay = exponentialBackoffForSendRegistration.nextDelay();
        } else if (action.equals(SYNC_PARAMETER_ACTION)) {
            isSyncParameterRetry = true;
            if (exponentialBackoffForSyncParameter == null) {
                exponentialBackoffForSyncParameter = new ExponentialBackoff();
            }
            delay = exponentialBackoffForSyncParameter.nextDelay();
        } else if (action.equals(UNREGISTER_ACTION)) {
            isUnregisterRetry = true;
            if (exponentialBackoffForUnregister == null) {
                exponentialBackoffForUnregister = new ExponentialBackoff();
            }
            delay = exponentialBackoffForUnregister.nextDelay();
        } else {
            isSendLogsRetry = true;
            if (exponentialBackoffForSendLogs == null) {
                exponentialBackoffForSendLogs = new ExponentialBackoff();
            }
            delay = exponentialBackoffForSendLogs.nextDelay();
        }

        // Created on first use and bound to the main looper, so retries posted from the AsyncTask
        // thread still run on the main thread.
        if (mHandler == null) {
            mHandler = new Handler(Looper.getMainLooper());
        }

        mHandler.postDelayed(retryActionRunnable, delay);
    }

    /**
     * True when the last syncOffList call was for the notification list; syncParameterListener
     * reads it to tell whether the background stage just finished or the whole sync is done.
     */
    private static boolean lastSyncAction = false;
    /**
     * Shared completion listener for off-list set and delete calls. A zero error_cd after the
     * background stage starts the notification stage with the lists stored by getOffListListener;
     * after the notification stage it ends the sync. A missing or non-zero error_cd, a JSON error
     * or a request error restarts the whole sync through a retry.
     */
    private static SCPFRequestListener syncParameterListener = new SCPFRequestListener() {
        public void onRequestSuccess(JSONObject response) {
            try {
                if (response.has("error_cd")) {
                    int error_cd = response.getInt("error_cd");

                    if (error_cd == 0) {
                        if (!lastSyncAction) {
                            syncOffList(currentNotificationOfflist, notificationOfflist,
                                    "notification");
                        } else {
                            if (isSyncParameterRetry) {
                                isSyncParameterRetry = false;
                                if (exponentialBackoffForSyncParameter != null) {
                                    exponentialBackoffForSyncParameter.reset();
                                }
                            }

                            LogUtils.d("Synchronize finish!");
                        }
                    } else {
                        retrySyncPushParameter();
                    }

                } else {
                    retrySyncPushParameter();
                }
            } catch (JSONException e) {
                retrySyncPushParameter();
            }
        }

        public void onErrorListener() {
            retrySyncPushParameter();
        }
    };

    /**
     * Listener for the send-registration retry path: a zero error_cd counts as success, anything
     * else schedules another send-registration retry.
     */
    private static SCPFRequestListener sendRegistrationListener = new SCPFRequestListener() {
        public void onRequestSuccess(JSONObject response) {
            if (response.has("error_cd")) {
                try {
                    int error_cd = response.getInt("error_cd");

                    if (error_cd == 0) {
                        if (isSendRegistrationRetry) {
                            isSendRegistrationRetry = false;
                            if (exponentialBackoffForSendRegistration != null) {
                                exponentialBackoffForSendRegistration.reset();
                            }
                        }

                        LogUtils.d("Register success");
                    } else {
                        retrySendRegistration();
                    }
                } catch (JSONException e) {
                    retrySendRegistration();
                }
            } else {
                retrySendRegistration();
            }
        }

        public void onErrorListener() {
            retrySendRegistration();
        }
    };

    /**
     * Parses options.background and options.notification into arrays, reads the client's stored
     * lists, keeps the notification pair for later and starts with the background list. A non-zero
     * error_cd or a JSON error, including a missing background or notification key, schedules a
     * sync retry.
     */
    private static SCPFRequestListener getOffListListener = new SCPFRequestListener() {
        public void onRequestSuccess(JSONObject response) {
            try {
                if (response.has("error_cd")) {
                    int error_cd = response.getInt("error_cd");
                    if (error_cd == 0) {
                        if (response.has("options")) {
                            JSONObject joptions = response.getJSONObject("options");
                            JSONArray jbackground_offlist = joptions.getJSONArray("background");
                            int[] backgroundOfflist = getArrayOfIntFromJsonArray(jbackground_offlist);

                            JSONArray jnotification_offlist = joptions
                                    .getJSONArray("notification");
                            int[] notificationOfflist = getArrayOfIntFromJsonArray(jnotification_offlist);

                            int[] currentBackgroundOfflist = Util
                                    .getArrayOfIntFromString(SCPFSetting.getBackground_offlist());
                            int[] currentNotificationOfflist = Util
                                    .getArrayOfIntFromString(SCPFSetting
                                            .getNotification_offlist());

                            // Static fields carry the notification pair because that stage runs
                            // later from syncParameterListener, after the background request
                            // returns.
                            Util.notificationOfflist = notificationOfflist;
                            Util.currentNotificationOfflist = currentNotificationOfflist;

                            syncOffList(currentBackgroundOfflist, backgroundOfflist, "background");
                        }
                    } else {
                        retrySyncPushParameter();
                    }
                }
            } catch (JSONException e) {
                retrySyncPushParameter();
            }
        }

        public void onErrorListener() {
            retrySyncPushParameter();
        }
    };

    /**
     * Unregister result: a zero error_cd clears the retry state and resets the backoff; anything
     * else schedules an unregister retry.
     */
    private static SCPFRequestListener unregisterListener = new SCPFRequestListener() {
        public void onRequestSuccess(JSONObject response) {
            try {
                if (response.has("error_cd")) {
                    int error_cd = response.getInt("error_cd");

                    if (error_cd == 0) {
                        if (isUnregisterRetry) {
                            isUnregisterRetry = false;
                            if (exponentialBackoffForUnregister != null) {
                                exponentialBackoffForUnregister.reset();
                            }
                        }

                        LogUtils.d("Unregister success");
                    } else {
                        retryUnregister();
                    }

                } else {
                    retryUnregister();
                }
            } catch (JSONException e) {
                retryUnregister();
            }

        }

        public void onErrorListener() {
            retryUnregister();
        }
    };

    /**
     * On a zero error_cd the push-log table is emptied; a database failure there is only logged
     * and not retried, while any other failure schedules a log retry.
     */
    private static SCPFRequestListener sendLogsListener = new SCPFRequestListener() {

        @Override
        public void onRequestSuccess(JSONObject response) {
            try {
                if (response.has("error_cd")) {
                    int error_cd = response.getInt("error_cd");

                    if (error_cd == 0) {
                        if (isSendLogsRetry) {
                            isSendLogsRetry = false;
                            if (exponentialBackoffForSendLogs != null) {
                                exponentialBackoffForSendLogs.reset();
                            }
                        }

                        Dao<PushLog, Integer> pushLogDao = SCPFNotificationAPI.dbUtils.getPushLogDao();
                        // Delete all data in table.
                        pushLogDao.delete(pushLogDao.queryForAll());

                        LogUtils.d("send log done");
                    } else {
                        retrySendLogs();
                    }

                } else {
                    retrySendLogs();
                }
            } catch (JSONException e) {
                retrySendLogs();
            } catch (SQLException e) {
                LogUtils.wtf(Util.class.getName(), "Failed to clear log");
            }
        }

        @Override
        public void onErrorListener() {
            retrySendLogs();
        }
    };

    /**
     * Reconciles one off-list type with the server. Client null and server set: delete the server
     * list. Client set and server null: upload the client list. Both set: delete, then upload from
     * the delete's listener. Both null: go straight to the next stage. Each request ends in
     * syncParameterListener or a sync retry.
     */
    private static void syncOffList(final int[] clientOfflist, final int[] serverOfflist,
            final String type) {
        // Recorded before any request so syncParameterListener knows which stage a response
        // belongs to.
        lastSyncAction = type.equals("notification");

        if (clientOfflist == null && serverOfflist != null) {
            SCPFApiUtil.deleteOfflist(SCPFNotificationAPI.mContext, SCPFNotificationAPI.registrationId,
                    type, serverOfflist, syncParameterListener);
        } else if (clientOfflist != null && serverOfflist == null) {
            SCPFApiUtil.setOfflist(SCPFNotificationAPI.mContext, SCPFNotificationAPI.registrationId,
                    type, clientOfflist, syncParameterListener);
        } else if (clientOfflist != null && serverOfflist != null && serverOfflist != clientOfflist) {
            // The upload runs only from this listener after a zero error_cd, so the client list is
            // never set before the server copy is deleted.
            SCPFApiUtil.deleteOfflist(SCPFNotificationAPI.mContext, SCPFNotificationAPI.registrationId,
                    type, serverOfflist,
                    new SCPFRequestListener() {
                        public void onRequestSuccess(JSONObject response) {
                            try {
                                if (response.has("error_cd")) {
                                    int error_cd = response.getInt("error_cd");
                                    if (error_cd == 0) {
                                        SCPFApiUtil.setOfflist(SCPFNotificationAPI.mContext,
                                                SCPFNotificationAPI.registrationId, type,
                                                clientOfflist, syncParameterListener);
                                    } else {
                                        retrySyncPushParameter();
                                    }
                                } else {
                                    retrySyncPushParameter();
                                }
                            } catch (JSONException e) {
                                retrySyncPushParameter();
                            }
                        }

                        @Override
                        public void onErrorListener() {
                            retrySyncPushParameter();
                        }
                    });

        } else if (clientOfflist == null && serverOfflist == null) {
            // Nothing to sync for this type; move on to the next one.
            if (!lastSyncAction) {
                syncOffList(currentNotificationOfflist, notificationOfflist, "notification");
            } else {
                // Both lists absent at the notification stage ends the sync the same way
                // syncParameterListener does on its final success.
                isSyncParameterRetry = false;
                if (exponentialBackoffForSyncParameter != null) {
                    exponentialBackoffForSyncParameter.reset();
                }
                LogUtils.d("Synchronize finish!");
            }
        }
    }

    /**
     * Entry point of the sync chain: sends the registration id, then on a zero error_cd fetches
     * the off-lists for getOffListListener. A pending sync retry is cancelled first so it does not
     * repeat this call.
     */
    public static void syncPushParameters() {

        if (isSyncParameterRetry) {
            if (mHandler != null) {
                mHandler.removeCallbacks(retrySyncParameterRunnable);
            }
        }

        SCPFApiUtil.sendRegistrationIdToBackend(SCPFNotificationAPI.mContext,
                SCPFNotificationAPI.registrationId,
                new SCPFRequestListener() {
                    public void onRequestSuccess(JSONObject response) {
                        try {
                            if (response.has("error_cd")) {
                                int error_cd = response.getInt("error_cd");

                                if (error_cd == 0) {
                                    SCPFApiUtil.getOffList(SCPFNotificationAPI.mContext,
                                            SCPFNotificationAPI.registrationId,
                                            getOffListListener);
                                } else {
                                    retrySyncPushParameter();
                                }
                            } else {
                                retrySyncPushParameter();
                            }
                        } catch (JSONException e) {
                            retrySyncPushParameter();
                        }
                    }

                    public void onErrorListener() {
                        retrySyncPushParameter();
                    }
                });
    }

    /**
     * Cancels a pending unregister retry, then asks the backend to unregister the current id with
     * unregisterListener.
     */
    public static void unRegister() {
        if (isUnregisterRetry) {
            if (mHandler != null) {
                mHandler.removeCallbacks(retryUnregisterRunnable);
            }
        }

        SCPFApiUtil.unRegister(SCPFNotificationAPI.mContext, SCPFNotificationAPI.registrationId,
                unregisterListener);
    }

    /**
     * Records an "open" event for the notification's job_id in the push-log table, with an empty
     * third field; a bundle without job_id records nothing, and a database failure is only logged.
     */
    public static void unSealedPush(Bundle bundle) {
        Dao<PushLog, Integer> pushLogDao = SCPFNotificationAPI.dbUtils.getPushLogDao();

        String logType = "open";
        if (bundle.containsKey("job_id")) {
            try {
                pushLogDao.createOrUpdate(new PushLog(logType, bundle.getString("job_id"), ""));

                LogUtils.d("Insert/ update (" + logType + ";" + bundle.getString("job_id")
                        + "; ) into DB!!!");

            } catch (SQLException e) {
                LogUtils.wtf(Util.class.getName(), "Failed to insert data into database");
            }
        }
    }

    /**
     * Cancels a pending log retry, then uploads every stored push log; nothing is sent when the
     * table is empty or the query fails. The table is cleared only in sendLogsListener after a
     * zero error_cd.
     */
    public static void sendLogs() {
        if (isSendLogsRetry) {
            if (mHandler != null) {
                mHandler.removeCallbacks(retrySendLogsRunnable);
            }
        }

        Dao<PushLog, Integer> pushLogDao = SCPFNotificationAPI.dbUtils.getPushLogDao();
        try {
            List<PushLog> pushLog = pushLogDao.queryForAll();
            if (pushLog != null && pushLog.size() > 0) {
                SCPFApiUtil.sendLogs(SCPFNotificationAPI.mContext, SCPFNotificationAPI.registrationId,
                        pushLog, sendLogsListener);
            }
        } catch (SQLException e) {
            LogUtils.wtf(Util.class.getName(), "cannot get log data from db");
        }
    }

    /**
     * Returns the application icon as a bitmap, whatever its drawable type.
     */
    public static Bitmap getApplicationIconBitmap(Context context) {
        Drawable icon = context.getPackageManager().getApplicationIcon(context.getApplicationInfo());
        // A bitmap-backed icon is returned as is; any other drawable is drawn into a new ARGB_8888
        // bitmap.
        if (icon instanceof BitmapDrawable) {
            return ((BitmapDrawable) icon).getBitmap();
        }
        // Intrinsic sizes are -1 for drawables without one and createBitmap rejects sizes below 1,
        // so each side is clamped to at least 1 pixel.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(icon.getIntrinsicWidth(), 1),
                Math.max(icon.getIntrinsicHeight(), 1), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        icon.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        icon.draw(canvas);
        return bitmap;
    }

    /**
     * Copies the push payload's string extras into NotificationData; absent keys give null.
     */
    public static NotificationData getNotificationDataFromBundle(Bundle bundle) {
        String message, alert, jobID, timeStamp, extra, title, img, button;

        message = bundle.getString("message");
        alert = bundle.getString("alert");
        jobID = bundle.getString("job_id");
        timeStamp = bundle.getString("ts");
        extra = bundle.getString("extra");
        title = bundle.getString("title");
        // A payload without title uses its body value instead.
        if (title == null) {
            title = bundle.getString("body");
        }
        img = bundle.getString("imageUrl");
        button = bundle.getString("buttonName");

        return new NotificationData(message, alert, jobID, timeStamp, extra, title, img, button);
    }

}
