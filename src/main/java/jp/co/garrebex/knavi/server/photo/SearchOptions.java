/*
 * Holds the paging and detail options for photo listings. Its setters return this so calls can be
 * chained, and PhotoServerApi reads the package-private fields directly when building query
 * parameters and when paging past an olderThan photo.
 */
package jp.co.garrebex.knavi.server.photo;

import android.util.Log;

import jp.co.garrebex.knavi.model.Photo;
import jp.co.garrebex.knavi.util.Util;

public class SearchOptions implements Cloneable {

    private static final String TAG = Util.getTag(SearchOptions.class);

    /**
     * Sent to the server only when positive. getPhotoUntilMatchOlderThan uses it to size its
     * window and resets it to 0 in its clone.
     */
    int mSkipResult;
    /**
     * Besides being sent as "limit", it caps how many photos after mOlderThan are returned.
     */
    int mLimit;
    Photo mOlderThan;
    boolean mGetLike;
    boolean mGetComment;
    boolean mGetPickupComment;

    /**
     * Shallow copy, so the clone shares the same mOlderThan Photo. If super.clone throws, the
     * error is logged and null is returned.
     */
    @Override
    public Object clone() {
        Object o = null;
        try {
            o = super.clone();
        } catch (Exception e) {
            Log.e(TAG, "", e);
        }
        return o;
    }

    public SearchOptions setGetPickupComment(boolean getPickupComment) {
        this.mGetPickupComment = getPickupComment;
        return this;
    }

    public SearchOptions setSkipResult(int skipResult) {
        this.mSkipResult = skipResult;
        return this;
    }

    public SearchOptions setLimit(int limit) {
        this.mLimit = limit;
        return this;
    }

    public SearchOptions setOlderThan(Photo olderThan) {
        this.mOlderThan = olderThan;
        return this;
    }

    public SearchOptions setGetLike(boolean getLike) {
        this.mGetLike = getLike;
        return this;
    }

    public SearchOptions setGetComment(boolean getComment) {
        this.mGetComment = getComment;
        return this;
    }

    public int getSkipResult() {
        return mSkipResult;
    }

    public int getLimit() {
        return mLimit;
    }

    public Photo getOlderThan() {
        return mOlderThan;
    }

    public boolean isGetLike() {
        return mGetLike;
    }

    public boolean isGetComment() {
        return mGetComment;
    }

    public boolean isGetPickupComment() {
        return mGetPickupComment;
    }

}
