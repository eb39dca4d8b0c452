package jp.norvemex.scpf;

import android.app.NotificationManager;
import android.content.Context;

import org.androidannotations.api.builder.ServiceIntentBuilder;

public final class PushIntentService_
    extends PushIntentService
{


    @Override
    public void onCreate() {
        init_();
        super.onCreate();
    }

    private void init_() {
        this.mNotificationManager = ((NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    public static PushIntentService_.IntentBuilder_ intent(Context context) {
        return new PushIntentService_.IntentBuilder_(context);
    }

    public static class IntentBuilder_
        extends ServiceIntentBuilder<PushIntentService_.IntentBuilder_>
    {


        public IntentBuilder_(Context context) {
            super(context, PushIntentService_.class);
        }

    }

}
