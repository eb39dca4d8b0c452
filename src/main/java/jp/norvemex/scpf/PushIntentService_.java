package jp.norvemex.scpf;

import android.app.NotificationManager;
import android.content.Context;

public final class PushIntentService_
    extends PushIntentService
{


    @Override
    public void onCreate() {
        // Set before super.onCreate() so the manager is available from the first line of
        // PushIntentService.onCreate().
        init_();
        super.onCreate();
    }

    private void init_() {
        this.mNotificationManager = ((NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE));
    }

}
