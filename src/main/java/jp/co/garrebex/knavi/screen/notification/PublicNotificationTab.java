/*
 * Shows the stored public notices in a list and keeps the Android status-bar entries and read
 * state in step with it. onCreate must run first: it reads the hosting NotificationScreen from the
 * extras, builds the adapter used by all later calls, subscribes to delivery and chat-online
 * events, and writes a screen-transition log in the background. reload fetches all public
 * notifications on a worker thread and applies them on the main thread. onResume and reload clear
 * the public Android notifications, and onPause marks everything read.
 */
package jp.co.garrebex.knavi.screen.notification;

import android.content.Context;
import android.util.Log;
import android.widget.ListView;

import com.datdo.mobilib.carrier.MblCarrier;
import com.datdo.mobilib.event.MblEventCenter;
import com.datdo.mobilib.util.MblUtils;

import java.util.List;
import java.util.Map;

import jp.co.garrebex.knavi.R;
import jp.co.garrebex.knavi.adapter.NotificationAdapter;
import jp.co.garrebex.knavi.engine.SCPFEngine;
import jp.co.garrebex.knavi.model.AppLog;
import jp.co.garrebex.knavi.model.Notification;
import jp.co.garrebex.knavi.model.PublicNotification;
import jp.co.garrebex.knavi.screen.BaseInterceptor;
import jp.co.garrebex.knavi.screen.NotificationScreen;
import jp.co.garrebex.knavi.screen.analytics.AnalyticsEnabled;
import jp.co.garrebex.knavi.util.Event;
import jp.co.garrebex.knavi.util.ScreenUtil;

public class PublicNotificationTab extends BaseInterceptor implements AnalyticsEnabled {

    /**
     * Extras key for the host NotificationScreen; the same key is used by the private tab.
     */
    public static final  String NOTIFICATION_SCREEN = "notification_screen";
    public static final  String TAG                 = PublicNotificationTab.class.getSimpleName();
    public static final  String SCREEN_NAME = "通知履歴（お知らせ）";

    private NotificationAdapter        mAdapter;
    private NotificationScreen         mNotificationScreen;
    /**
     * Set only by reload; it is null until the first load completes.
     */
    private List<PublicNotification>   mNotifications;

    public PublicNotificationTab(Context context, MblCarrier parentCarrier,
            Map<String, Object> extraData) {
        super(context, parentCarrier, extraData);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        setContentView(R.layout.tab_notification_private);
        Log.d(TAG, "onCreate called");
        mNotificationScreen = (NotificationScreen) getExtra(NOTIFICATION_SCREEN, null);

        final ListView list = (ListView) findViewById(R.id.list);
        list.setAdapter(mAdapter = new NotificationAdapter(mNotificationScreen));

        MblEventCenter.addListener(this, Event.NOTIFICATION_DELIVERED, Event.CHAT_ONLINE);

        // The transition log is written on a background thread once per onCreate, not on each
        // resume.
        MblUtils.executeOnAsyncThread(new Runnable() {
			
			@Override
			public void run() {
				Log.d(TAG, "saveScreenTransitionLog(notification) called");
				AppLog.saveScreenTransitionLog("通知画面・お知らせ");
			}
		});
    }

    @Override
    public void onResume() {
        super.onResume();
        // clear notifications in Android UI
        clearAndroidNotifications();
    }

    @Override
    public void onPause() {
        super.onPause();
        // mark public notifications had been read
        mAdapter.markAllRead();

        MblUtils.executeOnAsyncThread(new Runnable() {
            public void run() {
                PublicNotification.markReadAll();
                // Posted after the storage update, so listeners that recount unread items see the
                // new state.
                MblEventCenter.postEvent(null, Event.NOTICATION_UNREAD_COUNT_CHANGED);
            }
        });
    }

    @Override
    public void reload() {
        MblUtils.executeOnAsyncThread(new Runnable() {

            @Override
            public void run() {
                final List<PublicNotification> notifications = PublicNotification.getAll();
                MblUtils.executeOnMainThread(new Runnable() {

                    @Override
                    public void run() {
                        // Runs on the main thread because the adapter backs a ListView; the
                        // adapter and the field are replaced together.
                        mAdapter.changeDataForNotificationTabs(notifications);
                        mNotifications = notifications;
                        // Clearing is skipped unless the notification screen is on top, so notices
                        // that arrive in the background remain in the status bar.
                        if (ScreenUtil.getTopScreen() == mNotificationScreen) {
                            clearAndroidNotifications();
                        }
                    }
                });
            }
        });
    }

    @Override
    public void refresh() {
        mAdapter.notifyDataSetChanged();
    }

    @Override
    public void onEvent(Object sender, String name, Object... args) {
        super.onEvent(sender, name, args);
        if (name == Event.NOTIFICATION_DELIVERED) {
            Notification not = (Notification) args[0];
            // Only public notices are appended; other Notification types from the same event are
            // ignored here.
            if (not instanceof PublicNotification) {
                mAdapter.appendData(not);
            }
        }
        if (name == Event.CHAT_ONLINE) {
            // Reconnecting reloads the whole list from storage.
            reload();
        }
    }

    private void clearAndroidNotifications() {
        // With an empty or not-yet-loaded list nothing is cleared; otherwise the call that clears
        // all public entries runs once per stored notice.
        if (!MblUtils.isEmpty(mNotifications)) {
            for (PublicNotification not : mNotifications) {
                SCPFEngine.getInstance().clearPublicAndroidNotifications();
            }
        }
    }

    @Override
    public String getAnalyticsScreenName() {
        return "通知画面・お知らせ";
    }

    @Override
    public String getAnalyticsOtherInfo() {
        return null;
    }

}
