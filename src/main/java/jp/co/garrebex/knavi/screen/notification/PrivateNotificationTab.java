/*
 * Shows the stored private notifications in a list and keeps the Android status-bar entries and
 * read state in step with it. onCreate must run first: it reads the hosting NotificationScreen
 * from the extras, builds the adapter that every other method uses, and subscribes to delivery and
 * chat-online events. reload loads the list off the main thread and swaps it in on the main
 * thread. onResume and reload clear the matching Android notifications, and onPause marks
 * everything read.
 */
package jp.co.garrebex.knavi.screen.notification;

import android.content.Context;
import android.widget.ListView;

import com.datdo.mobilib.carrier.MblCarrier;
import com.datdo.mobilib.event.MblEventCenter;
import com.datdo.mobilib.util.MblUtils;

import java.util.List;
import java.util.Map;

import jp.co.garrebex.knavi.R;
import jp.co.garrebex.knavi.adapter.NotificationAdapter;
import jp.co.garrebex.knavi.engine.SCPFEngine;
import jp.co.garrebex.knavi.model.Notification;
import jp.co.garrebex.knavi.model.PrivateNotification;
import jp.co.garrebex.knavi.screen.BaseInterceptor;
import jp.co.garrebex.knavi.screen.NotificationScreen;
import jp.co.garrebex.knavi.screen.analytics.AnalyticsEnabled;
import jp.co.garrebex.knavi.util.Event;
import jp.co.garrebex.knavi.util.ScreenUtil;

public class PrivateNotificationTab extends BaseInterceptor implements AnalyticsEnabled {

    /**
     * Extras key for the host NotificationScreen; it is read once in onCreate and compared with
     * the top screen in reload.
     */
    public static final String NOTIFICATION_SCREEN = "notification_screen";

    private NotificationAdapter mAdapter;
    private NotificationScreen  mNotificationScreen;
    /**
     * Last list set by reload; it stays null until the first reload finishes, so clearing before
     * then does nothing.
     */
    private List<PrivateNotification> mNotifications;

    public PrivateNotificationTab(Context context, MblCarrier parentCarrier,
            Map<String, Object> extraData) {
        super(context, parentCarrier, extraData);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        setContentView(R.layout.tab_notification_private);

        mNotificationScreen = (NotificationScreen) getExtra(NOTIFICATION_SCREEN, null);

        final ListView list = (ListView) findViewById(R.id.list);
        list.setAdapter(mAdapter = new NotificationAdapter(mNotificationScreen));

        MblEventCenter.addListener(this, Event.NOTIFICATION_DELIVERED, Event.CHAT_ONLINE);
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
        // mark private notifications had been read
        mAdapter.markAllRead();

        MblUtils.executeOnAsyncThread(new Runnable() {
            public void run() {
                // The unread-count event is posted only after the stored flags are updated, so
                // listeners that recount see the new state.
                PrivateNotification.markReadAll();
                MblEventCenter.postEvent(null, Event.NOTICATION_UNREAD_COUNT_CHANGED);
            }
        });
    }

    @Override
    public void reload() {
        MblUtils.executeOnAsyncThread(new Runnable() {
            public void run() {
                final List<PrivateNotification> notifications = PrivateNotification.getAll();
                MblUtils.executeOnMainThread(new Runnable() {
                    public void run() {
                        mAdapter.changeDataForNotificationTabs(notifications);
                        mNotifications = notifications;
                        // Status-bar entries are cleared only while the notification screen is on
                        // top, so ones that arrive while the user is elsewhere stay visible.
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
            // Delivery events carry any Notification as their first argument; only private ones
            // are appended here.
            if (not instanceof PrivateNotification) {
                mAdapter.appendData(not);
            }
        }
        if (name == Event.CHAT_ONLINE) {
            // Going back online triggers a full reload from storage instead of an incremental
            // append.
            reload();
        }
    }

    private void clearAndroidNotifications() {
        if (!MblUtils.isEmpty(mNotifications)) {
            // Clears one group of Android notifications per stored item, keyed by its target id.
            for (PrivateNotification not : mNotifications) {
                SCPFEngine.getInstance().clearPrivateAndroidNotifications(not.getTargetId());
            }
        }
    }

    @Override
    public String getAnalyticsScreenName() {
        return "通知画面・履歴";
    }

    @Override
    public String getAnalyticsOtherInfo() {
        return null;
    }

}
