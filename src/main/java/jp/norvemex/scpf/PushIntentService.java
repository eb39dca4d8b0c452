package jp.norvemex.scpf;

import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.widget.ImageView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageRequest;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import org.androidannotations.annotations.EIntentService;
import org.androidannotations.annotations.SystemService;

@EIntentService
public class PushIntentService extends IntentService {
    public static final int SHOW_FROM_NOTIFICATION = 1;
    public static final int SHOW_FROM_POPUP = 2;

    @SystemService
    NotificationManager mNotificationManager;

    public PushIntentService() {
        super("PushIntentService");
    }


    @Override
    protected void onHandleIntent(Intent intent) {
        final Bundle data = intent.getExtras();
        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
        String messageType = gcm.getMessageType(intent);
        if (!messageType.equals(GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR) &&
                !messageType.equals(GoogleCloudMessaging.MESSAGE_TYPE_DELETED) &&
                messageType.equals(GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE)) {

            if (SCPFNotificationAPI.mCallback != null) {
                SCPFNotificationAPI.mCallback.onHandleNotification(data);
                Util.sendLogs();
            }

            final NotificationData notificationData = Util.getNotificationDataFromBundle(data);
            if (TextUtils.equals(notificationData.getAlert(), "no")) {
                LogUtils.d("received silent push : " + notificationData.toString());
                PushBroadCastReceiver.completeWakefulIntent(intent);
                return;
            }
            if(SCPFSetting.isShowNotification())
                this.showNotification(data);
            if(SCPFSetting.isShowPopup())
                this.showPopup(data);
        }

        PushBroadCastReceiver.completeWakefulIntent(intent);
    }

    private void showNotification(final Bundle data) {
        final NotificationData notificationData = Util.getNotificationDataFromBundle(data);
        if (notificationData.getImageUrl() != null) {
            ImageRequest getIconRequest = new ImageRequest(notificationData.getImageUrl(),
                    new Response.Listener<Bitmap>() {
                        @Override
                        public void onResponse(Bitmap response) {
                            setUpNotification(data, response, notificationData.getTitle(),
                                    notificationData.getMessage());
                        }
                    }, 0, 0, ImageView.ScaleType.CENTER_INSIDE, null,
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            setUpNotification(data, Util.getApplicationIconBitmap(PushIntentService.this), notificationData.getTitle(),
                                    notificationData.getMessage());
                        }
                    });
            getIconRequest.setShouldCache(true);
            VolleyRequestQueue.getInstance(this).addToRequestQueue(getIconRequest);
        } else {
            setUpNotification(data, Util.getApplicationIconBitmap(this), notificationData.getTitle(),
                    notificationData.getMessage());
        }
    }

    private void setUpNotification(final Bundle data, Bitmap largeIcon, String contentTitle, String contentText) {
        final Intent resultPendingIntent = new Intent(PushIntentService.this, AppLauncherActivity.class);
        resultPendingIntent.putExtra("action", SHOW_FROM_NOTIFICATION);
        resultPendingIntent.putExtras(data);
        resultPendingIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                Intent.FLAG_ACTIVITY_NEW_TASK |
                Intent.FLAG_ACTIVITY_NO_HISTORY);
        final PendingIntent contentIntent = PendingIntent.getActivity(
                PushIntentService.this, 0, resultPendingIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        final android.support.v4.app.NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(PushIntentService.this)
                        .setLargeIcon(largeIcon)
                        .setSmallIcon(getApplicationInfo().icon)
                        .setContentTitle(contentTitle)
                        .setContentText(contentText)
                        .setTicker(contentText)
                        .setDefaults(23)
                        .setAutoCancel(true)
                        .setStyle(new NotificationCompat.BigTextStyle().setBigContentTitle(contentTitle).bigText(contentText));
        mBuilder.setContentIntent(contentIntent);
        mNotificationManager.notify(0, mBuilder.build());
    }

    private void showPopup(final Bundle data) {
        final Intent redirectIntent = new Intent(this, AppLauncherActivity.class);
        redirectIntent.putExtra("action", SHOW_FROM_POPUP);
        redirectIntent.putExtras(data);
        redirectIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                Intent.FLAG_ACTIVITY_NEW_TASK |
                Intent.FLAG_ACTIVITY_NO_HISTORY);
        startActivity(redirectIntent);
    }
}
