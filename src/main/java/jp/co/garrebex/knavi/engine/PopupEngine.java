package jp.co.garrebex.knavi.engine;

import com.datdo.mobilib.event.MblEventCenter;
import com.datdo.mobilib.event.MblEventListener;

import jp.co.garrebex.knavi.model.Rank;
import jp.co.garrebex.knavi.model.User;
import jp.co.garrebex.knavi.util.Event;

/**
 * Tracks the user's current rank and posts NEW_RANK when it changes.
 */
public class PopupEngine implements MblEventListener {

    private static PopupEngine sInstance;

    public static PopupEngine getInstance() {
        if (sInstance == null) {
            sInstance = new PopupEngine();
        }
        return sInstance;
    }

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
        if (event == Event.SYNCHRONIZED_MY_PROFILE) {
            Rank newRank = null;
            User me = User.getMe();
            if (me != null) {
                newRank = Rank.getCurrentRank(me.getPoint());
            }
            if (mCurrentRank != null && newRank != null && mCurrentRank.getId() != newRank.getId()) {
                mCurrentRank = newRank;
                MblEventCenter.postEvent(null, Event.NEW_RANK);
            }
            if (mCurrentRank == null) {
                mCurrentRank = newRank;
            }
        }
    }
}
