/*
 * Shows notifications in two tabs, private and public, each run as a screen inside a nested
 * sliding carrier placed in interceptor_container_1. Both tab buttons share one click listener. It
 * marks the tapped button selected and starts the matching tab screen with a new interceptor
 * stack. The tab labels show unread counts, refreshed on reload and on unread, delivery and
 * chat-online events. On each resume the public tab is opened if it has unread items, otherwise
 * the private one. Resume, pause and destroy are passed on to the nested carrier.
 */
package jp.co.garrebex.knavi.screen;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;

import com.datdo.mobilib.carrier.MblCarrier;
import com.datdo.mobilib.carrier.MblSlidingCarrier;
import com.datdo.mobilib.event.MblEventCenter;

import java.util.Map;

import jp.co.garrebex.knavi.R;
import jp.co.garrebex.knavi.model.PrivateNotification;
import jp.co.garrebex.knavi.model.PublicNotification;
import jp.co.garrebex.knavi.screen.notification.PrivateNotificationTab;
import jp.co.garrebex.knavi.screen.notification.PublicNotificationTab;
import jp.co.garrebex.knavi.util.Event;
import jp.co.garrebex.knavi.util.Util;
import jp.co.garrebex.knavi.util.ViewUtil;

public class NotificationScreen extends BaseScreen {

    /**
     * The nested carrier for the tab content; it is separate from the carrier that hosts this
     * screen.
     */
    private MblCarrier mCarrier;

    private Button     mPrivateTabButton;
    private Button     mPublicTabButton;

    public NotificationScreen(Context context, MblCarrier carrier,
            Map<String, Object> extras) {
        super(context, carrier, extras);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.setContentView(R.layout.screen_notification);

        ViewUtil.setNavBarTitle(this, this.getContext()
                .getString(R.string.notification_history));

        this.mCarrier = new MblSlidingCarrier(this.getContext()
                .getApplicationContext(), (FrameLayout) this
                .findViewById(R.id.interceptor_container_1), null);

        View.OnClickListener listener = new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Tapping the tab that is already selected does nothing, so its screen is not
                // restarted.
                if (!v.isSelected()) {
                    ViewGroup viewParent = (ViewGroup) v.getParent();
                    // Selection is set across every child of the button's parent, so only the
                    // tapped view ends up selected.
                    for (int i = 0; i < viewParent.getChildCount(); i++) {
                        View tempView = viewParent.getChildAt(i);
                        tempView.setSelected(tempView == v);
                    }

                    // Each tab switch asks for a new interceptor stack in the nested carrier.
                    MblCarrier.Options options = new MblCarrier.Options().newInterceptorStack();
                    switch (v.getId()) {
                    case R.id.private_tab_button:
                        NotificationScreen.this.mCarrier.startInterceptor(
                                PrivateNotificationTab.class, options,
                                "notification_screen", NotificationScreen.this);
                        break;
                    case R.id.public_tab_button:
                        NotificationScreen.this.mCarrier.startInterceptor(
                                PublicNotificationTab.class, options,
                                "notification_screen", NotificationScreen.this);
                        break;
                    default:
                        break;
                    }
                }
            }
        };

        this.mPrivateTabButton = (Button) this
                .findViewById(R.id.private_tab_button);
        this.mPrivateTabButton.setOnClickListener(listener);

        this.mPublicTabButton = (Button) this
                .findViewById(R.id.public_tab_button);
        this.mPublicTabButton.setOnClickListener(listener);

        MblEventCenter.addListener(this, new String[] {
                Event.NOTICATION_UNREAD_COUNT_CHANGED,
                Event.NOTIFICATION_DELIVERED, Event.CHAT_ONLINE });

    }

    @Override
    public void reload() {
        this.reloadUnreadCount();
    }

    @Override
    public void refresh() {

    }

    private void reloadUnreadCount() {

        // For example, a count of 3 sets the label to history_x filled with
        // Util.getCountString(3); a count of 0 or less shows the plain history label.
        int count = PrivateNotification.getUnreadCount();
        if (count > 0) {
            this.mPrivateTabButton.setText(this.getContext().getString(
                    R.string.history_x, Util.getCountString(count)));
        } else {
            this.mPrivateTabButton.setText(R.string.history);
        }

        // The public tab follows the same rule, using the notice and notice_x strings.
        count = PublicNotification.getUnreadCount();
        if (count > 0) {
            this.mPublicTabButton.setText(this.getContext().getString(
                    R.string.notice_x, Util.getCountString(count)));
        } else {
            this.mPublicTabButton.setText(R.string.notice);
        }
    }

    @Override
    public void onEvent(Object sender, String name, Object... args) {
        super.onEvent(sender, name, args);

        // All three events only change the labels; the tab content is not touched.
        if (name == Event.NOTICATION_UNREAD_COUNT_CHANGED
                || name == Event.NOTIFICATION_DELIVERED
                || name == Event.CHAT_ONLINE) {
            this.reloadUnreadCount();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The nested carrier is resumed before a tab is chosen below.
        this.mCarrier.onResume();

        // performClick runs the shared listener. If the chosen tab is already selected, the
        // listener returns at once and the open tab is kept.
        if (PublicNotification.getUnreadCount() > 0) {
            this.mPublicTabButton.performClick();
        } else {
            this.mPrivateTabButton.performClick();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pausing and destroying this screen are passed on to the nested carrier in the same way.
        this.mCarrier.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        this.mCarrier.onDestroy();
    }
}
