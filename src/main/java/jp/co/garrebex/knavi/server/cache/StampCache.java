/*
 * Computes and caches the stamp the user has earned at each spot, keyed by spot id and persisted
 * through Stamp's database helpers. fetchFromServer makes no network call: it grades each spot
 * from local check-in, posted-photo and stay records, doing the stay lookup on a background
 * thread. Photo, check-in and stay events evict the spot so its stamp is regraded on next access.
 * A new-stamp event triggers an immediate get, and a debug event changes the stay threshold used
 * for gold.
 */
package jp.co.garrebex.knavi.server.cache;

import android.text.format.DateUtils;
import android.util.Log;

import com.datdo.mobilib.cache.MblCacheMaster;
import com.datdo.mobilib.cache.MblPendingCacheMaster;
import com.datdo.mobilib.event.MblEventCenter;
import com.datdo.mobilib.event.MblEventListener;
import com.datdo.mobilib.util.MblUtils;

import java.util.ArrayList;
import java.util.List;

import jp.co.garrebex.knavi.model.Spot;
import jp.co.garrebex.knavi.model.Stamp;
import jp.co.garrebex.knavi.model.Stamp.Type;
import jp.co.garrebex.knavi.model.Stay;
import jp.co.garrebex.knavi.util.Event;

public class StampCache extends MblPendingCacheMaster<Stamp> implements MblEventListener {
    public static final String TAG = StampCache.class.getSimpleName();
    private static StampCache sInstance;

    public static StampCache getInstance() {
        if (sInstance == null) {
            sInstance = new StampCache();
        }
        return sInstance;
    }

    private StampCache() {
        // Long.MAX_VALUE / 2 ms is roughly 146 million years, so entries effectively never age out
        // and change only through the evictions in onEvent.
        super(Stamp.class, Long.MAX_VALUE / 2);
        MblEventCenter.addListener(this,
                Event.PHOTO_CREATED,
                Event.PHOTO_DELETED,
                Event.BEACON_NEW_CHECKIN,
                Event.BEACON_NEW_STAY,
                Event.DEBUG_SET_STAY_DURATION_TO_GET_STAMP,
                Event.NEW_STAMP);
    }

    @Override
    protected String getObjectId(Stamp stamp) {
        return stamp.getSpotId();
    }

    @Override
    protected List<Stamp> fetchFromDatabase(List<String> ids) {
        // Loads stored stamps for the given spot ids; storeToDatabase writes them back with
        // Stamp.upsert.
        return Stamp.get(ids);
    }

    @Override
    protected void storeToDatabase(List<Stamp> stamps) {
        Stamp.upsert(stamps);
    }

    @Override
    protected void fetchFromServer(List<String> ids, MblCacheMaster.MblGetManyCallback<Stamp> callback) {
        // if not check-in then empty stamp
        // if check-in but not take photo then bronze
        // if check-in and take photo but not stay then silver
        // if check-in and take photo and stay then gold

        List<Stamp> ret = new ArrayList<>();
        // Completion is detected by ret.size() reaching ids.size(), and each id adds exactly one
        // stamp. With three ids, the callback fires on the third add, from whichever thread makes
        // it.
        for (final String spotId : ids) {
            // check-in?
            if (!Spot.isCheckedIn(spotId)) {
                // The lock is needed because gold and silver stamps are added from background
                // threads while this loop may still be adding.
                synchronized (ret) {
                    ret.add(new Stamp(spotId, Type.EMPTY));
                    if (ret.size() == ids.size()) {
                        callback.onSuccess(ret);
                    }
                }
                continue;
            }

            // posted photo?
            if (!Spot.isPostedPhoto(spotId)) {
                synchronized (ret) {
                    ret.add(new Stamp(spotId, Type.BRONZE));
                    if (ret.size() == ids.size()) {
                        callback.onSuccess(ret);
                    }
                }
                continue;
            }

            // check stay duration
            MblUtils.executeOnAsyncThread(new Runnable() {
                @Override
                public void run() {
                    Stay stay = Stay.get(spotId);
                    synchronized (ret) {
                    // With the default threshold of 600,000 ms, a 9-minute stay yields SILVER and
                    // a stay of 10 minutes or more yields GOLD. A spot with no recorded stay also
                    // gets SILVER.
                    if (stay != null && stay.getDuration() >= sStayDurationToGetStamp) {
                        ret.add(new Stamp(spotId, Type.GOLD));
                        if (ret.size() == ids.size()) {
                            callback.onSuccess(ret);
                        }
                    }
                    else {
                        ret.add(new Stamp(spotId, Type.SILVER));
                        if (ret.size() == ids.size()) {
                            callback.onSuccess(ret);
                        }
                    }
                    }
                }
            });
        }
    }

    @Override
    protected boolean fallbackToDatabaseWhenServerFail() {
        return true;
    }

    @Override
    public void onEvent(Object sender, String name, Object... args) {
        if (Event.DEBUG_SET_STAY_DURATION_TO_GET_STAMP == name) {
            // The argument must be a Long in milliseconds, and it replaces the static threshold
            // for all later gold checks. Stamps already cached keep their grade until they are
            // evicted.
            long duration = (Long) args[0];
            sStayDurationToGetStamp = duration;
        }
        else if(Event.NEW_STAMP == name){
            Log.d(TAG, "StampCache#onEvent(new_stamp) called");
            String spotId = (String) args[0];
            // Fetches the stamp at once, computing it if absent; the result is only logged.
            StampCache.getInstance().get(spotId, new MblCacheMaster.MblGetOneCallback<Stamp>() {
                @Override
                public void onSuccess(Stamp object) {
                    Log.d(TAG, "StampCache.getInstance.get succeeded stamp="+object);
                }

                @Override
                public void onError() {
                    Log.d(TAG, "StampCache.getInstance.get failed");
                }
            });
        }
        else {
            // Photo, check-in and stay events carry the spot id first, and evicting it makes the
            // next get regrade that spot.
            String spotId = (String) args[0];
            delete(spotId);
        }
    }

    /**
     * Static and public, so the value is shared process-wide; the default is ten minutes.
     */
    public static long sStayDurationToGetStamp = DateUtils.MINUTE_IN_MILLIS * 10;
    public long getStayDurationToGetStamp() {
        return sStayDurationToGetStamp;
    }
}
