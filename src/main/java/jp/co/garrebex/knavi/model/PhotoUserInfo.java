/*
 * Holds a user's photo statistics: photo, comment and like counts plus a list of memo strings. The
 * three public string constants are keys that this class itself never reads.
 */
package jp.co.garrebex.knavi.model;

import java.util.ArrayList;
import java.util.List;

public class PhotoUserInfo {
    public static final String MY_PHOTO = "my-photo";
    public static final String LIKE = "like";
    public static final String OTHER_PHOTO = "other-photo";

    /**
     * Starts as an empty list. The getter returns the live list, so a caller's edits change this
     * object, and setMemo may replace it, even with null.
     */
    private List<String> mMemo = new ArrayList<>();
    private int mPhotoCount;
    private int mCommentCount;
    private int mLikeCount;

    public List<String> getMemo() {
        return mMemo;
    }

    public void setMemo(List<String> memo) {
        mMemo = memo;
    }

    public int getCommentCount() {
        return mCommentCount;
    }

    public void setCommentCount(int commentCount) {
        this.mCommentCount = commentCount;
    }

    public int getPhotoCount() {
        return mPhotoCount;
    }

    public void setPhotoCount(int photoCount) {
        this.mPhotoCount = photoCount;
    }

    public int getLikeCount() {
        return mLikeCount;
    }

    public void setLikeCount(int likeCount) {
        this.mLikeCount = likeCount;
    }

}
