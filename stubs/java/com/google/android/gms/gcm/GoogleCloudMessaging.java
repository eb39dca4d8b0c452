// Plain stand-in for Google Play services (gcm.GoogleCloudMessaging); Play services is a program on the device, not a served library.
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.TextUtils;

import java.io.IOException;
import java.security.SecureRandom;

/**
 * GCM registration on this device: an app registering for a set of sender ids gets a registration id of its own,
 * the same one again until it unregisters. Pushes arrive as "com.google.android.c2dm.intent.RECEIVE" broadcasts.
 */
public class GoogleCloudMessaging {
    public static final String MESSAGE_TYPE_MESSAGE = "gcm";
    public static final String MESSAGE_TYPE_DELETED = "deleted_messages";
    public static final String MESSAGE_TYPE_SEND_ERROR = "send_error";

    private static GoogleCloudMessaging sInstance;
    private final Context mContext;

    private GoogleCloudMessaging(Context context) {
        mContext = context;
    }

    public static synchronized GoogleCloudMessaging getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new GoogleCloudMessaging(context.getApplicationContext());
        }
        return sInstance;
    }

    public synchronized String register(String... senderIds) throws IOException {
        if (senderIds == null || senderIds.length == 0) {
            throw new IllegalArgumentException("No senderIds");
        }
        String key = "regid:" + TextUtils.join(",", senderIds);
        String regId = prefs().getString(key, null);
        if (regId == null) {
            byte[] bytes = new byte[48];
            new SecureRandom().nextBytes(bytes);
            StringBuilder sb = new StringBuilder("APA91b");
            for (byte b : bytes) {
                sb.append(String.format("%02x", b));
            }
            regId = sb.toString();
            prefs().edit().putString(key, regId).commit();
        }
        return regId;
    }

    public synchronized void unregister() throws IOException {
        prefs().edit().clear().commit();
    }

    /** The kind of a received push: its "message_type" extra, a plain message when absent; null for other intents. */
    public String getMessageType(Intent intent) {
        if (!"com.google.android.c2dm.intent.RECEIVE".equals(intent.getAction())) {
            return null;
        }
        String type = intent.getStringExtra("message_type");
        return type != null ? type : MESSAGE_TYPE_MESSAGE;
    }

    private SharedPreferences prefs() {
        return mContext.getSharedPreferences("com.google.android.gms.gcm", Context.MODE_PRIVATE);
    }
}
