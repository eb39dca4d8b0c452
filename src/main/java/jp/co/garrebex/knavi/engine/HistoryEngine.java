package jp.co.garrebex.knavi.engine;

import com.datdo.mobilib.event.MblEventCenter;
import com.datdo.mobilib.event.MblEventListener;
import com.datdo.mobilib.util.MblUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import jp.co.garrebex.knavi.util.Event;

/**
 * The user's history per spot: checked in, photos posted, last time a check-in was notified.
 * Fed by the check-in and photo events, kept in the preferences
 * (spot ids of the check-ins, "spot id/photo id" of the photos I posted).
 */
public class HistoryEngine implements MblEventListener {

    private static final String CHECKED_IN_SPOTS = "HistoryEngine#checked_in_spots";
    private static final String POSTED_PHOTOS = "HistoryEngine#posted_photos";
    /**
     * The spot id is appended to this prefix, giving one long value per spot.
     */
    private static final String LAST_CHECKIN_NOTIFIED_AT = "HistoryEngine#last_checkin_notified_at#";

    private static HistoryEngine sInstance;

    public static synchronized HistoryEngine getInstance() {
        if (sInstance == null) {
            sInstance = new HistoryEngine();
        }
        return sInstance;
    }

    private HistoryEngine() {
        MblEventCenter.addListener(this, new String[]{
                Event.BEACON_NEW_CHECKIN,
                Event.ME_UPLOAD_PHOTO,
                Event.ME_DELETE_PHOTO
        });
    }

    @Override
    public void onEvent(Object sender, String event, Object... args) {
        if (event == Event.BEACON_NEW_CHECKIN) {
            // The copy is read, changed and written under the lock, so two events at once cannot
            // lose an update.
            synchronized (this) {
                Set<String> spots = getSet(CHECKED_IN_SPOTS);
                spots.add((String) args[0]);
                MblUtils.getPrefs().edit().putStringSet(CHECKED_IN_SPOTS, spots).commit();
            }
        }
        if (event == Event.ME_UPLOAD_PHOTO || event == Event.ME_DELETE_PHOTO) {
            // Example: spot "12" with photo "345" is stored as "12/345".
            String photo = args[0] + "/" + args[1];
            synchronized (this) {
                Set<String> photos = getSet(POSTED_PHOTOS);
                if (event == Event.ME_UPLOAD_PHOTO) {
                    photos.add(photo);
                } else {
                    // Deleting a photo that was never recorded changes nothing.
                    photos.remove(photo);
                }
                MblUtils.getPrefs().edit().putStringSet(POSTED_PHOTOS, photos).commit();
            }
        }
    }

    // a copy: the set returned by the preferences must not be modified
    private Set<String> getSet(String key) {
        return new HashSet<>(MblUtils.getPrefs().getStringSet(key, new HashSet<String>()));
    }

    public synchronized boolean checkedInForSpot(String spotId) {
        return getSet(CHECKED_IN_SPOTS).contains(spotId);
    }

    public synchronized boolean postedPhotoForSpot(String spotId) {
        for (String photo : getSet(POSTED_PHOTOS)) {
            // The trailing "/" keeps spot "1" from matching "12/345".
            if (photo.startsWith(spotId + "/")) {
                return true;
            }
        }
        return false;
    }

    /**
     * @return ids of the spots the user checked in
     */
    public synchronized List<String> getCheckedInList() {
        // The order is undefined, since the ids come from a hash set.
        return new ArrayList<>(getSet(CHECKED_IN_SPOTS));
    }

    /**
     * @return when a check-in at the spot was last notified (ms), 0 if never
     */
    public long getSpotLastCheckinNotifiedAt(String spotId) {
        return MblUtils.getPrefs().getLong(LAST_CHECKIN_NOTIFIED_AT + spotId, 0);
    }

    public void setSpotLastCheckinNotifiedAt(String spotId, long time) {
        MblUtils.getPrefs().edit().putLong(LAST_CHECKIN_NOTIFIED_AT + spotId, time).commit();
    }
}
