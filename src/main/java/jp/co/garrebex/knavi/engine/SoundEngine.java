/*
 * Plays a short bundled sound for each of four events: a new stamp, a new medal, a new rank and a
 * delivered public notification. One MediaPlayer per sound is created once with the current
 * context and reused for every later event. The listener is registered in the same constructor, so
 * sounds play only after getInstance has first been called.
 */
package jp.co.garrebex.knavi.engine;

import android.media.MediaPlayer;

import com.datdo.mobilib.event.MblEventCenter;
import com.datdo.mobilib.event.MblEventListener;
import com.datdo.mobilib.util.MblUtils;

import jp.co.garrebex.knavi.R;
import jp.co.garrebex.knavi.util.Event;

/**
 * A class performing functions of SoundEngine.
 */
public class SoundEngine implements MblEventListener {

    private static SoundEngine sInstance;

    public static SoundEngine getInstance() {
        if (sInstance == null) {
            sInstance = new SoundEngine();
        }
        return sInstance;
    }

    private MediaPlayer mNewStampPlayer;
    private MediaPlayer mNewMedalPlayer;
    private MediaPlayer mNewRankPlayer;
    private MediaPlayer mNotificationDeliveredPlayer;

    private SoundEngine() {
        // Each player is prepared up front, so handling an event only needs start().
        mNewStampPlayer = MediaPlayer.create(MblUtils.getCurrentContext(), R.raw.button82);
        mNewMedalPlayer = MediaPlayer.create(MblUtils.getCurrentContext(), R.raw.one16);
        mNewRankPlayer = MediaPlayer.create(MblUtils.getCurrentContext(), R.raw.rankup);
        mNotificationDeliveredPlayer = MediaPlayer.create(MblUtils.getCurrentContext(), R.raw.one11);
        MblEventCenter.addListener(this, new String[]{
                Event.NEW_STAMP,
                Event.NEW_MEDAL,
                Event.NEW_RANK,
                Event.NOTIFICATION_DELIVERED,
        });
    }

    @Override
    public void onEvent(Object sender, String event, Object... args) {
        // The checks are separate ifs, but each event name matches at most one of them.
        if (event == Event.NEW_STAMP) {
            mNewStampPlayer.start();
        }
        if (event == Event.NEW_MEDAL) {
            mNewMedalPlayer.start();
        }
        if (event == Event.NEW_RANK) {
            mNewRankPlayer.start();
        }
        if (event == Event.NOTIFICATION_DELIVERED) {
            mNotificationDeliveredPlayer.start();
        }
    }
}
