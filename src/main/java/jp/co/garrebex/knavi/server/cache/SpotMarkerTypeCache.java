/*
 * Decides which map marker variant to show for each spot id and caches the answer in memory for
 * ten minutes; the database hooks are empty. fetchFromServer settles spots the user has posted a
 * photo to at once. Other spots are resolved on a background thread, first from the local spot
 * record and then, if the spot is not a recommendation, from a one-photo server query. All
 * branches share one result list and one counter, and the callback fires when the count equals the
 * number of ids. Photo creation or deletion evicts that spot's entry.
 */
package jp.co.garrebex.knavi.server.cache;

import android.text.format.DateUtils;

import com.datdo.mobilib.cache.MblCacheMaster;
import com.datdo.mobilib.cache.MblPendingCacheMaster;
import com.datdo.mobilib.event.MblEventCenter;
import com.datdo.mobilib.event.MblEventListener;
import com.datdo.mobilib.util.MblUtils;

import java.util.ArrayList;
import java.util.List;

import jp.co.garrebex.knavi.model.Photo;
import jp.co.garrebex.knavi.model.Spot;
import jp.co.garrebex.knavi.model.Spot.MarkerType;
import jp.co.garrebex.knavi.server.photo.PhotoServerApi;
import jp.co.garrebex.knavi.server.photo.SearchOptions;
import jp.co.garrebex.knavi.util.Event;

public class SpotMarkerTypeCache extends MblPendingCacheMaster<SpotMarkerTypeCache.SpotMarkerType> implements MblEventListener {

    private static SpotMarkerTypeCache sInstance;

    public static SpotMarkerTypeCache getInstance() {
        if (sInstance == null) {
            sInstance = new SpotMarkerTypeCache();
        }
        return sInstance;
    }

    /**
     * One shared options object limited to a single photo, since only whether a spot has any photo
     * matters here.
     */
    SearchOptions mOptions = new SearchOptions().setLimit(1);
    
    private SpotMarkerTypeCache() {
        super(SpotMarkerType.class, DateUtils.MINUTE_IN_MILLIS * 10);
        // Only photo creation and deletion are registered, so onEvent evicts the spot id in the
        // first argument without checking the event name.
        MblEventCenter.addListener(this, Event.PHOTO_CREATED, Event.PHOTO_DELETED);
    }

    @Override
    public void onEvent(Object sender, String name, Object... args) {
        String spotId = (String) args[0];
        delete(spotId);
    }

    @Override
    protected String getObjectId(SpotMarkerType spotMarkerType) {
        return spotMarkerType.spotId;
    }

    @Override
    protected List<SpotMarkerType> fetchFromDatabase(List<String> ids) {
        // Marker types are never persisted, so both database hooks do nothing.
        return null;
    }

    @Override
    protected void storeToDatabase(List<SpotMarkerType> objects) {

    }

    @Override
    protected void fetchFromServer(final List<String> spotIds, final MblCacheMaster.MblGetManyCallback<SpotMarkerType> callback) {
        final List<SpotMarkerType> spotMarkerTypes = new ArrayList<SpotMarkerType>();
        // A one-element array lets the anonymous classes bump the count. Synchronous and
        // asynchronous answers count alike, so with three ids the callback fires on whichever
        // branch finishes third.
        final int[] counter = new int[]{0};
        for (final String spotId : spotIds) {
            // Spots with a posted photo are classified without I/O: TYPE_6 for disaster-prevention
            // spots, otherwise TYPE_1. If every id takes this branch, the callback runs on the
            // calling thread before fetchFromServer returns.
            if (Spot.isPostedPhoto(spotId)) {
                Spot spot = Spot.get(spotId);
                if (spot.isSpotDisasterPrevention()) {
                    spotMarkerTypes.add(new SpotMarkerType(spotId, MarkerType.TYPE_6));
                }
                else {
                    spotMarkerTypes.add(new SpotMarkerType(spotId, MarkerType.TYPE_1));
                }
                counter[0]++;
                if (counter[0] == spotIds.size()) {
                    callback.onSuccess(spotMarkerTypes);
                }
            }
            else {
                // Other spots need a local lookup and possibly a network call, so this work moves
                // off the calling thread.
                MblUtils.executeOnAsyncThread(new Runnable() {
                    @Override
                    public void run() {
                        final Spot spot = Spot.get(spotId);
                        // A recommended spot gets TYPE_2 with no server request.
                        if (spot != null && spot.isRecommendation()) {
                            spotMarkerTypes.add(new SpotMarkerType(spotId, MarkerType.TYPE_2));
                            counter[0]++;
                            if (counter[0] == spotIds.size()) {
                                callback.onSuccess(spotMarkerTypes);
                            }
                        }
                        else {
                            // Otherwise the server is asked for at most one photo of the spot. No
                            // photo gives TYPE_3; any photo gives TYPE_5 for a disaster-prevention
                            // spot, or TYPE_4 otherwise, including when the spot is missing
                            // locally.
                            PhotoServerApi.getInstance().getPhotoOfSpot(spotId, mOptions, new PhotoServerApi.GetManyPhotosCallback() {
                                @Override
                                public void onSuccess(List<Photo> photos) {
                                    if (MblUtils.isEmpty(photos)) {
                                        spotMarkerTypes.add(new SpotMarkerType(spotId, MarkerType.TYPE_3));
                                    } else {
                                        if (spot != null && spot.isSpotDisasterPrevention()) {
                                            spotMarkerTypes.add(new SpotMarkerType(spotId, MarkerType.TYPE_5));
                                        }
                                        else {
                                            spotMarkerTypes.add(new SpotMarkerType(spotId, MarkerType.TYPE_4));
                                        }
                                    }
                                    counter[0]++;
                                    if (counter[0] == spotIds.size()) {
                                        callback.onSuccess(spotMarkerTypes);
                                    }
                                }

                                @Override
                                public void onError(String errorMessage) {
                                    // A failed query adds no entry but still counts, so the list
                                    // handed back can be shorter than spotIds and that spot gets
                                    // no marker type.
                                    counter[0]++;
                                    if (counter[0] == spotIds.size()) {
                                        callback.onSuccess(spotMarkerTypes);
                                    }
                                }
                            });
                        }
                    }
                });
            }
        }
    }

    @Override
    protected boolean fallbackToDatabaseWhenServerFail() {
        return false;
    }

    /**
     * Pairs a spot id, which serves as the cache key, with its chosen marker variant.
     */
    public static class SpotMarkerType {
        public String spotId;
        public MarkerType markerType;

        SpotMarkerType(String spotId, MarkerType markerType) {
            this.spotId = spotId;
            this.markerType = markerType;
        }
    }
}
