/*
 * Sets up the push SDK with automatic notifications and popups turned off, so each incoming
 * message arrives through onHandleNotification, which routes it by the "areadne_room_type" key.
 * Room type "notify" takes the private path, which posts a per-photo system notification that
 * opens the photo detail screen. Any other value, including none, takes the public path: the
 * message is stored, broadcast as NOTIFICATION_DELIVERED, and shown as a system notification only
 * when the app is in the background. Both paths drop the message unless the user is logged in and
 * registered. The two clear methods cancel the same tag and id pairs that the paths post under.
 */
package jp.co.garrebex.knavi.engine;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.util.Log;

import com.datdo.mobilib.event.MblEventCenter;
import com.datdo.mobilib.util.MblUtils;

import java.util.ArrayList;
import java.util.List;

import jp.co.garrebex.knavi.R;
import jp.co.garrebex.knavi.activity.LauncherActivity;
import jp.co.garrebex.knavi.model.PublicNotification;
import jp.co.garrebex.knavi.screen.photodetail.PhotoDetailData;
import jp.co.garrebex.knavi.server.spot.SpotServerApi;
import jp.co.garrebex.knavi.util.Event;
import jp.co.garrebex.knavi.util.Util;
import jp.norvemex.scpf.SCPFIPushCallback;
import jp.norvemex.scpf.SCPFNotificationAPI;
import jp.norvemex.scpf.SCPFOption;

/**
 * Push notification engine, used to handle SCPF push notifications
 */
public class SCPFEngine implements SCPFIPushCallback {

    /**
     * Private notifications share this id and differ by tag, which is the photo id. Each photo
     * therefore keeps one system notification, and a newer message for it replaces the older one.
     */
    private static final int NOTIFY_ID = 1;
    /**
     * Public notifications always post with ADMIN_TAG and this id, so only the latest one is
     * visible.
     */
    private static final int ADMIN_ID = 2;

    private static final String TAG = Util.getTag(SCPFEngine.class);
    private static final String ADMIN_TAG = "public_notification";

    private static SCPFEngine sInstance;

    public static SCPFEngine getInstance() {
        if (sInstance == null) {
            sInstance = new SCPFEngine();
        }
        return sInstance;
    }

    /*
     * Constructor
     */
    private SCPFEngine() {
        // Initialize.
        SCPFNotificationAPI.initialize(MblUtils.getCurrentContext(), "YOUR_SCPF_APP_ID",
                "YOUR_SCPF_SECRET_KEY", this, new SCPFOption(
                        "https://www2.xfarm.jp", false, null, "YOUR_GCM_SENDER_ID"));

        // Do not display notifications automatically.
        SCPFNotificationAPI.setShowNotification(false);

        // Whether to automatically display the notification popup.
        SCPFNotificationAPI.setShowPopup(false);

        // Switch the SCPF server to production mode
        if (!TextUtils.equals("prod", "dev")) {
            // The two literals differ, so this branch always runs and the SDK is always put in
            // production mode.
            SCPFNotificationAPI.setServerMode("production");
        }
        SCPFNotificationAPI.syncPushParameters();
    }

    /**
     * Called when the app is launched from the notification.
     */
    @Override
    public void onLaunchFromNotification(Bundle bundleData) {
    }

    /**
     * Called when the app is launched from the notification pop-up.
     */
    @Override
    public void onLaunchFromPopup(Bundle bundleData) {
    }

    /**
     * Called when a notification message is received while automatic notification display is disabled.
     */
    @Override
    public void onHandleNotification(Bundle bundleData) {
        Context context = MblUtils.getCurrentContext();
        // A missing room type does not equal "notify", so it goes down the public path.
        String room_type = bundleData.getString("areadne_room_type");
        boolean isPrivate = TextUtils.equals("notify", room_type);
        if (isPrivate) {
            handlePrivateNotification(context, bundleData, room_type);
        } else {
            handlePublicNotification(context, bundleData);
        }
    }

    /**
     * Both notification paths call this first: a message is dropped unless the user is logged in
     * to the spot server and is registered.
     */
    private boolean validateAuthentication() {
        // do nothing if user not logged in
        if (!SpotServerApi.getInstance().isLoggedIn()) {
            Log.d(TAG, "User not log in --> quit");
            return false;
        }
        // do nothing if user not registered
        if (!LauncherActivity.isUserRegistered()) {
            Log.d(TAG, "User not registered --> quit");
            return false;
        }
        return true;
    }

    private void handlePrivateNotification(Context context, Bundle bundleData, String room_type) {
        // extract id
        String photoId = bundleData.getString("areadne_photo_id");
        String msg = bundleData.getString("chat_message_body");
        String msg_type = bundleData.getString("areadne_msg_type");
        String tag = photoId;
        // True only for these three message types; it goes into PhotoDetailData together with the
        // photo id.
        boolean isComment = TextUtils.equals(msg_type, "my-photo")
                || TextUtils.equals(msg_type, "other-photo")
                || TextUtils.equals(msg_type, "pickup-comment");

        // validate data
        if (!validateAuthentication()) {
            return;
        }
        // Without a photo id there is neither a tag nor a detail screen to open, so nothing is
        // shown.
        if (MblUtils.isEmpty(photoId)) {
            Log.d(TAG, "Photo ID is empty --> quit");
            return;
        }

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationCompat.Builder builder = createBasicNotificationBuilder(context, msg, LauncherActivity
                .getPendingIntentForPhotoDefail(new PhotoDetailData(photoId, isComment).toString()));
        // The defaults cover only lights and vibration, so the custom sound set by the builder is
        // kept.
        notificationManager.notify(tag, NOTIFY_ID, builder
                .setDefaults(Notification.DEFAULT_LIGHTS | Notification.DEFAULT_VIBRATE)
                .setWhen(System.currentTimeMillis())
                .build());
    }

    /**
     * Shared by both paths: the app name is the title and msg the text. A tap fires pendingIntent
     * and dismisses the notification. The sound is the bundled raw resource, addressed by an
     * android.resource URI built from the package name and resource id.
     */
    private NotificationCompat.Builder createBasicNotificationBuilder(Context context, String msg, PendingIntent pendingIntent) {
        return new NotificationCompat
                .Builder(context)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(context.getString(R.string.app_name))
                .setContentText(msg)
                .setContentIntent(pendingIntent)
                .setAutoCancel(true)
                .setSound(Uri.parse(android.content.ContentResolver.SCHEME_ANDROID_RESOURCE + "://" + context.getPackageName() + "/" + R.raw.knavi_sound));
    }

    private void handlePublicNotification(Context context, Bundle bundleData) {
        // do nothing if user not logged in or not registered
        if (!validateAuthentication()) {
            return;
        }

        // The text comes from the "message" key and is null if the push lacks that key.
        String publicNotificationContent = extractPublicNotificationMessage(bundleData);
        PublicNotification notification = new PublicNotification(publicNotificationContent, System.currentTimeMillis());
        // Stored and broadcast even while the app is in the foreground; NOTIFICATION_DELIVERED is
        // also the event SoundEngine plays a sound for.
        PublicNotification.upsert(notification);
        MblEventCenter.postEvent(null, Event.NOTIFICATION_DELIVERED, notification);

        // display notification only if app is not in foreground
        if (!MblUtils.isAppInForeGround()) {
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            NotificationCompat.Builder builder = createBasicNotificationBuilder(context, publicNotificationContent, LauncherActivity.getPendingIntentForPublicNotification());
            notificationManager.notify(ADMIN_TAG, ADMIN_ID, builder
                    .setDefaults(Notification.DEFAULT_LIGHTS | Notification.DEFAULT_VIBRATE)
                    .setWhen(System.currentTimeMillis())
                    .build());
        }
    }

    private String extractPublicNotificationMessage(Bundle bundleData) {
        return bundleData.getString("message");
    }

    /**
     * Formats every key and value as {k=v, k2=v2}; for example, a bundle holding message=hi gives
     * {message=hi}. Any exception while reading the bundle yields null.
     */
    private String getBundleDataReadableString(Bundle bundle) {
        try {
            List<String> kvs = new ArrayList<>();
            for (String k : bundle.keySet()) {
                kvs.add(k + "=" + bundle.get(k));
            }
            return "{" + TextUtils.join(", ", kvs) + "}";
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public void clearPrivateAndroidNotifications(String tag) {
        NotificationManager notificationManager = (NotificationManager) MblUtils.getCurrentContext()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        // The tag must be the photo id used when the notification was posted, because only that
        // tag with NOTIFY_ID is cancelled.
        notificationManager.cancel(tag, NOTIFY_ID);
    }

    public void clearPublicAndroidNotifications() {
        NotificationManager notificationManager = (NotificationManager) MblUtils.getCurrentContext()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        // Removes the single public slot, whatever message it currently shows.
        notificationManager.cancel(ADMIN_TAG, ADMIN_ID);
    }
}
