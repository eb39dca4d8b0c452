/*
 * Value object holding a photo id and an is-comment flag that converts to and from a small JSON
 * string, so it can be passed as text and rebuilt later. Setters return this for chaining.
 */
package jp.co.garrebex.knavi.screen.photodetail;

import android.util.Log;

import jp.co.garrebex.knavi.util.Util;

import org.json.JSONObject;

public class PhotoDetailData {

    private static final String TAG = Util.getTag(PhotoDetailData.class);

    private String  mPhotoId;
    private boolean mIsComment;

    public PhotoDetailData() {
    }

    public PhotoDetailData(String photoId, boolean isComment) {
        mPhotoId = photoId;
        mIsComment = isComment;
    }

    /**
     * Parse errors are logged and leave the fields at null and false; missing keys fall back to
     * the opt defaults instead of throwing.
     */
    public PhotoDetailData(String json) {
        try {
            JSONObject jo = new JSONObject(json);
            mPhotoId = jo.optString("photo_id");
            mIsComment = jo.optBoolean("is_comment");
        } catch (Exception e) {
            Log.e(TAG, "", e);
        }
    }

    public String getPhotoId() {
        return mPhotoId;
    }

    public PhotoDetailData setPhotoId(String pPhotoId) {
        mPhotoId = pPhotoId;
        return this;
    }

    public boolean isComment() {
        return mIsComment;
    }

    public PhotoDetailData setIsComment(boolean pIsComment) {
        mIsComment = pIsComment;
        return this;
    }

    @Override
    public String toString() {
        // Stays null if building the JSON fails. Otherwise the output uses the keys the JSON
        // constructor reads, so it round-trips.
        String result = null;
        try {
            JSONObject jo = new JSONObject();
            jo.put("photo_id", mPhotoId);
            jo.put("is_comment", mIsComment);
            result = jo.toString();
        } catch (Exception e) {
            Log.e(TAG, "", e);
        }
        return result;
    }

}
