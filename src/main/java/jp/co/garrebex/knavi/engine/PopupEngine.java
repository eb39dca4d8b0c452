/*
 * Keeps a remembered rank for the signed-in user and posts NEW_RANK when a profile sync moves the
 * user's points into a different rank. It also turns four UI events into popups. The rank and
 * new-medal popups go through showIconPopup as icon-and-text dialogs, while the gift exchange and
 * continuous-usage bonus popups are plain alerts. All text is built from string resources with the
 * current context. The listener is registered only when getInstance is first called, so events
 * posted before that are not received.
 */
package jp.co.garrebex.knavi.engine;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.datdo.mobilib.event.MblEventCenter;
import com.datdo.mobilib.event.MblEventListener;
import com.datdo.mobilib.util.MblUtils;

import java.util.List;

import jp.co.garrebex.dialogs.DialogUI;
import jp.co.garrebex.knavi.R;
import jp.co.garrebex.knavi.model.Giveaway;
import jp.co.garrebex.knavi.model.Medal;
import jp.co.garrebex.knavi.model.Rank;
import jp.co.garrebex.knavi.model.User;
import jp.co.garrebex.knavi.util.Event;
import jp.co.garrebex.knavi.util.ScreenUtil;

/**
 * Tracks the user's current rank and posts NEW_RANK when it changes; shows the rank, new medal, gift exchange and
 * continuous-usage bonus popups.
 */
public class PopupEngine implements MblEventListener {

    private static PopupEngine sInstance;

    public static PopupEngine getInstance() {
        if (sInstance == null) {
            sInstance = new PopupEngine();
        }
        return sInstance;
    }

    /**
     * Baseline rank that each profile sync compares against; it stays null until a user is
     * available to compute it from.
     */
    private Rank mCurrentRank;

    private PopupEngine() {
        User me = User.getMe();
        if (me != null) {
            mCurrentRank = Rank.getCurrentRank(me.getPoint());
        }
        MblEventCenter.addListener(this, new String[]{
                Event.SYNCHRONIZED_MY_PROFILE,
                Event.UI_SHOW_RANK_POPUP,
                Event.NEW_MEDAL,
                Event.UI_SHOW_GIFT_EXCHANGE_POPUP,
                Event.UI_SHOW_CONTINUOUS_USAGE_BONUS_POPUP
        });
    }

    @Override
    public void onEvent(Object sender, String event, Object... args) {
        // Events are matched by reference, so the posted name must be the same String object as
        // the Event constant.
        if (event == Event.SYNCHRONIZED_MY_PROFILE) {
            Rank newRank = null;
            User me = User.getMe();
            if (me != null) {
                newRank = Rank.getCurrentRank(me.getPoint());
            }
            // A change is reported only when both ranks are known and their ids differ. For
            // example, with rank 2 stored and synced points that map to rank 3, NEW_RANK is posted
            // once and rank 3 is stored.
            if (mCurrentRank != null && newRank != null && mCurrentRank.getId() != newRank.getId()) {
                mCurrentRank = newRank;
                MblEventCenter.postEvent(null, Event.NEW_RANK);
            }
            // The first known rank is adopted silently, so the first sync sets a baseline instead
            // of announcing a rank-up. A null new rank leaves the stored one unchanged.
            if (mCurrentRank == null) {
                mCurrentRank = newRank;
            }
        } else if (event == Event.UI_SHOW_RANK_POPUP) {
            Context context = MblUtils.getCurrentContext();
            int point = User.getMe().getPoint();
            Rank rank = Rank.getCurrentRank(point);
            Rank next = Rank.getNextRank(point);
            String text = context.getString(R.string.rank_popup, rank.getName(), point);
            // The second line gives the points still needed: with 120 points and a next rank
            // starting at 200, it shows 80. When getNextRank returns null, the line is left out.
            if (next != null) {
                text += "\n" + context.getString(R.string.rank_popup_next, next.getName(), next.getMin() - point);
            }
            showIconPopup(rank.getIconResId(), text);
        } else if (event == Event.NEW_MEDAL) {
            // args[0] is a list of medal ids, and each medal resolved from it gets its own popup,
            // using the icon returned for true.
            for (Medal medal : Medal.get((List<Integer>) args[0])) {
                showIconPopup(medal.getIconResId(true),
                        MblUtils.getCurrentContext().getString(R.string.new_medal_popup, medal.getName(), medal.getText()));
            }
        } else if (event == Event.UI_SHOW_GIFT_EXCHANGE_POPUP) {
            Context context = MblUtils.getCurrentContext();
            int stamps = User.getMe().getStamp();
            Giveaway current = Giveaway.getCurrentGiveaway(stamps);
            Giveaway next = Giveaway.getNextGiveaway(stamps);
            String text = context.getString(R.string.gift_exchange_popup, stamps);
            if (current != null) {
                text += "\n" + context.getString(R.string.gift_exchange_popup_current, current.getName());
            }
            if (next != null) {
                // Remaining stamps are the next giveaway's threshold minus the current count, e.g.
                // 10 - 7 = 3. The current and next lines each appear only when such a giveaway
                // exists.
                text += "\n" + context.getString(R.string.gift_exchange_popup_next, next.getStampNumber() - stamps, next.getName());
            }
            ScreenUtil.getDialogEngine().showAlert(text, null);
        } else if (event == Event.UI_SHOW_CONTINUOUS_USAGE_BONUS_POPUP) {
            // args[0] and args[1] must be Integers; they fill the bonus string's two placeholders
            // in that order.
            ScreenUtil.getDialogEngine().showAlert(MblUtils.getCurrentContext().getString(
                    R.string.continuous_usage_bonus_popup, (Integer) args[0], (Integer) args[1]), null);
        }
    }

    /** an icon and a text over the current activity; a tap closes it */
    private void showIconPopup(int iconResId, String text) {
        View popup = MblUtils.getLayoutInflater().inflate(R.layout.popup_icon_text, null);
        ((ImageView) popup.findViewById(R.id.icon)).setImageResource(iconResId);
        ((TextView) popup.findViewById(R.id.text)).setText(text);
        // Shown with CRITICAL priority through the dialog engine's DialogUI, the same engine that
        // the plain alerts above use.
        ScreenUtil.getDialogEngine().getDialogUI().show(popup, -1L, true, true, DialogUI.Priority.CRITICAL, new int[1], null);
    }
}
