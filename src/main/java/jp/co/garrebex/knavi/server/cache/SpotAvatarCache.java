/*
 * Caches one SpotAvatar per spot id for ten minutes, held only in memory because both database
 * hooks are empty. On a miss, fetchFromServer asks the photo server for each spot's single most
 * liked photo of the last week. When that request fails or returns nothing, it builds a photo from
 * the spot's own stored image instead. Photo events evict the affected spot so the next lookup
 * refetches, and an avatar update event puts the new value in directly.
 */
package jp.co.garrebex.knavi.server.cache;

import android.text.TextUtils;
import android.text.format.DateUtils;

import com.datdo.mobilib.cache.MblCacheMaster;
import com.datdo.mobilib.event.MblEventCenter;
import com.datdo.mobilib.event.MblEventListener;
import com.datdo.mobilib.util.MblUtils;

import java.util.ArrayList;
import java.util.List;

import jp.co.garrebex.knavi.model.Photo;
import jp.co.garrebex.knavi.model.Spot;
import jp.co.garrebex.knavi.server.photo.PhotoServerApi;
import jp.co.garrebex.knavi.server.photo.SearchOptions;
import jp.co.garrebex.knavi.util.Event;

public class SpotAvatarCache extends MblCacheMaster<SpotAvatarCache.SpotAvatar> implements MblEventListener {

    private static SpotAvatarCache sInstance;

    /**
     * Lazily creates the shared instance on first call, with no locking.
     */
    public static SpotAvatarCache getInstance() {
        if (sInstance == null) {
            sInstance = new SpotAvatarCache();
        }
        return sInstance;
    }

    private SpotAvatarCache() {
        // Entries live for ten minutes (600,000 ms), and the listener is registered from the first
        // getInstance call on.
        super(SpotAvatar.class, DateUtils.MINUTE_IN_MILLIS * 10);
        MblEventCenter.addListener(this,
            Event.SPOT_AVATAR_UPDATED,
            Event.PHOTO_CREATED,
            Event.PHOTO_DELETED,
            Event.PHOTO_UPDATED);
    }

    @Override
    public void onEvent(Object sender, String name, Object... args) {
        // The first event argument is always read as the spot id. A null id clears the whole
        // cache, and the id "999" is ignored entirely.
        String spotId = (String) args[0];
        if (spotId != null) {
            if (!TextUtils.equals(spotId, "999")) {

                if (name == Event.PHOTO_CREATED
                    || name == Event.PHOTO_DELETED
                    || name == Event.PHOTO_UPDATED) {
                    // Any photo change for the spot evicts its avatar, because its most liked
                    // photo may have changed.
                    delete(spotId);
                }
                if (name == Event.SPOT_AVATAR_UPDATED) {
                    // For an avatar update, the second argument carries a ready SpotAvatar, which
                    // replaces the entry without a fetch.
                    SpotAvatar spotAvatar = (SpotAvatar) args[1];
                    put(spotAvatar);
                }

            }
        }
        else {
            clear();
        }
    }

    @Override
    protected String getObjectId(SpotAvatar spotAvatar) {
        return spotAvatar.spotId;
    }

    @Override
    protected List<SpotAvatar> fetchFromDatabase(List<String> ids) {
        // Avatars are never persisted, so both database hooks do nothing.
        return null;
    }

    @Override
    protected void storeToDatabase(List<SpotAvatar> spotAvatars) {

    }

    @Override
    protected void fetchFromServer(List<String> ids, final MblCacheMaster.MblGetManyCallback<SpotAvatar> callback) {
        final List<SpotAvatar> results = new ArrayList<>();
        // One request per id runs in parallel, and a one-element array lets the anonymous
        // callbacks share a mutable count. The cache callback fires when the count reaches
        // ids.size(), for example on the third reply for three ids.
        final int[] doneCount = {0};
        for (final String id : ids) {
            // 24 * 7 = 168 hours, one week. The options ask for just the top photo along with its
            // comments, likes and pickup comment.
            PhotoServerApi.getInstance().getMostLikedPhotoOfSpotInNHours(id,
                24 * 7,
                new SearchOptions()
                    .setGetComment(true)
                    .setLimit(1)
                    .setGetLike(true)
                    .setGetPickupComment(true),
                new PhotoServerApi.GetManyPhotosCallback() {

                    @Override
                    public void onSuccess(List<Photo> photos) {
                        if (!MblUtils.isEmpty(photos)) {
                            results.add(new SpotAvatar(id, photos.get(0)));
                            if (++doneCount[0] == ids.size()) {
                                callback.onSuccess(results);
                            }
                        }
                        else {
                            // An empty result is routed to onError so that the spot-image fallback
                            // applies.
                            onError("");
                        }
                    }

                    @Override
                    public void onError(String errorMessage) {
                        // The spot's stored image serves as both the full file and the thumbnail.
                        // If the spot is not found locally, no avatar is added but the count still
                        // advances, so results can hold fewer entries than ids.
                        Spot spot = Spot.get(id);
                        if (spot != null) {
                            Photo photo = new Photo();
                            photo.setFile(spot.getPhoto());
                            photo.setFileThumbnail(spot.getPhoto());
                            results.add(new SpotAvatar(id, photo));
                        }
                        if (++doneCount[0] == ids.size()) {
                            callback.onSuccess(results);
                        }
                    }
                });

        }
    }

    @Override
    protected boolean fallbackToDatabaseWhenServerFail() {
        return false;
    }

    /**
     * Pairs a spot id, which getObjectId uses as the cache key, with the photo chosen to represent
     * that spot.
     */
    public static class SpotAvatar {

        public final String spotId;
        public final Photo photo;

        public SpotAvatar(String spotId, Photo photo) {
            this.spotId = spotId;
            this.photo = photo;
        }
    }
}
