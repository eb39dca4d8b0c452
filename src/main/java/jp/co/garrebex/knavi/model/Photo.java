/*
 * Models a photo attached to a spot: chainable setters that return this, a Category enum that maps
 * server value codes to string and layout resources, and a static download. download turns a file
 * reference into a local file path. URLs starting with http go through the MblApi HTTP cache, and
 * anything else is fetched through the KONNECT SDK into a fresh cache file. Results are reported
 * through DownloadCallback. isMine compares the owner id with the user id held by SpotServerApi.
 */
package jp.co.garrebex.knavi.model;

import android.text.TextUtils;
import android.util.Log;

import com.datdo.mobilib.api.MblApi;
import com.datdo.mobilib.api.MblRequest;
import com.datdo.mobilib.api.MblResponse;
import com.datdo.mobilib.util.MblUtils;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import jp.co.obbetec.konnect.KONNECT;
import jp.co.garrebex.knavi.R;
import jp.co.garrebex.knavi.server.spot.SpotServerApi;
import jp.co.garrebex.knavi.util.Util;

public class Photo {

    private static final String TAG = Util.getTag(Photo.class);

    public enum Category {
        CATE_1(R.string.photo_cate_1, "1", R.layout.include_photo_cate_1),
        CATE_2(R.string.photo_cate_2, "2", R.layout.include_photo_cate_2),
        CATE_3(R.string.photo_cate_5, "3", R.layout.include_photo_cate_5), // NOTE: uses the resources of CATE_5
        CATE_4(R.string.photo_cate_4, "4", R.layout.include_photo_cate_4),
        CATE_5(R.string.photo_cate_5, "3", R.layout.include_photo_cate_5), // NOTE: shares the value "3" with CATE_3
        UNDEFINED(R.string.empty, "", R.layout.empty);

        public int textResId;
        public String value;
        public int tabResId;

        Category(int textResId, String value, int tabResId) {
            this.textResId = textResId;
            this.value = value;
            this.tabResId = tabResId;
        }

        /**
         * Scans in declaration order, so value 3 always resolves to CATE_3 and never to CATE_5;
         * null or unmatched values give UNDEFINED.
         */
        public static Category fromValue(String value) {
            for (Category cate : Category.values()) {
                if (TextUtils.equals(cate.value, value)) {
                    return cate;
                }
            }
            return UNDEFINED;
        }

        /**
         * Maps a tab position to a category: 0 gives CATE_1, 1 gives CATE_2, 2 gives CATE_4 and 3
         * gives CATE_5. CATE_3 is never returned, and any other position gives null.
         */
        public static Category getCategoryfromSelectedIndex(int position) {
            switch (position) {
                case 0:
                    return CATE_1;

                case 1:
                    return CATE_2;

                case 2:
                    return CATE_4;

                case 3:
                    return CATE_5;

            }
            return null;
        }
    }

    private String mId;
    private String mFile;
    private String mFileThumbnail;
    private String mCaption;
    private Category mCategory;
    private String mSpotId;
    private String mOwnerId;
    private int mCommentCount;
    private boolean mPickedUp;
    /**
     * Starts as an empty list, but setPickedUpComments may replace it with any list, including
     * null.
     */
    private List<String> mPickedUpComments = new ArrayList<>();

    private boolean mIsMyLiked;
    private int mLikeCount;
    private double mLat;
    private double mLng;
    private long mCreatedAt;

    /**
     * A null callback makes this a no-op. An empty file reference reports onError, posted to the
     * main thread. A reference starting with http, which also covers https, is fetched by GET;
     * anything else is treated as a KONNECT file reference.
     */
    public static void download(String file, final DownloadCallback callback) {
        if (callback == null) {
            return;
        }
        if (MblUtils.isEmpty(file)) {
            MblUtils.executeOnMainThread(new Runnable() {
                @Override
                public void run() {
                    callback.onError();
                }
            });
        } else if (file.startsWith("http")) {
            // A cache duration of Long.MAX_VALUE lets a previously cached copy be reused. On
            // success the caller gets MblApi's cache file path for that URL rather than the
            // response body, and these callbacks are invoked directly rather than posted to the
            // main thread.
            MblApi.run(new MblRequest().setMethod(MblApi.Method.GET).setUrl(file).setCacheDuration(Long.MAX_VALUE).setCallback(new MblApi.MblApiCallback() {
                @Override
                public void onSuccess(MblResponse response) {
                    callback.onSuccess(MblApi.getCacheFilePath(file, null));
                }

                @Override
                public void onFailure(MblResponse response) {
                    callback.onError();
                }
            }));
        } else {
            try {
                // A random UUID file name gives each KONNECT download its own new cache file, so
                // repeated downloads of the same reference are not reused.
                final String path = MblUtils.getCacheAsbPath(UUID.randomUUID().toString());
                KONNECT.getInstance().download(file, new FileOutputStream(path), new KONNECT.DownloadCallback() {
                    @Override
                    public void onProgress(int progress) {
                    }

                    @Override
                    public void onSuccess() {
                        // KONNECT callbacks are posted to the main thread before reaching the
                        // caller.
                        MblUtils.executeOnMainThread(new Runnable() {
                            @Override
                            public void run() {
                                callback.onSuccess(path);
                            }
                        });
                    }

                    @Override
                    public void onError() {
                        MblUtils.executeOnMainThread(new Runnable() {
                            @Override
                            public void run() {
                                callback.onError();
                            }
                        });
                    }
                });
            } catch (Exception e) {
                // Catches failures raised synchronously, such as opening the output stream or
                // starting the KONNECT call, and reports them as onError on the main thread.
                Log.e(TAG, "", e);
                MblUtils.executeOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        callback.onError();
                    }
                });
            }
        }
    }

    public boolean isMine() {
        // TextUtils.equals is true when both ids are null, so a photo with no owner counts as mine
        // when no user id is set.
        return TextUtils.equals(mOwnerId, SpotServerApi.getInstance().getUserId());
    }

    public String getId() {
        return mId;
    }

    public Photo setId(String id) {
        mId = id;
        return this;
    }

    public String getFile() {
        return mFile;
    }

    public Photo setFile(String file) {
        mFile = file;
        return this;
    }

    public String getFileThumbnail() {
        return mFileThumbnail;
    }

    public Photo setFileThumbnail(String fileThumbnail) {
        mFileThumbnail = fileThumbnail;
        return this;
    }

    public String getCaption() {
        return mCaption;
    }

    public Photo setCaption(String caption) {
        mCaption = caption;
        return this;
    }

    public Category getCategory() {
        return mCategory;
    }

    public Photo setCategory(Category category) {
        mCategory = category;
        return this;
    }

    public String getSpotId() {
        return mSpotId;
    }

    public Photo setSpotId(String spotId) {
        mSpotId = spotId;
        return this;
    }

    public String getOwnerId() {
        return mOwnerId;
    }

    public Photo setOwnerId(String ownerId) {
        mOwnerId = ownerId;
        return this;
    }

    public int getCommentCount() {
        return mCommentCount;
    }

    public Photo setCommentCount(int commentCount) {
        mCommentCount = commentCount;
        return this;
    }

    public int getLikeCount() {
        return mLikeCount;
    }

    public Photo setLikeCount(int likeCount) {
        mLikeCount = likeCount;
        return this;
    }

    public boolean isMyLiked() {
        return mIsMyLiked;
    }

    public Photo setMyLiked(boolean isMyLiked) {
        mIsMyLiked = isMyLiked;
        return this;
    }

    public boolean isPickedUp() {
        return mPickedUp;
    }

    public Photo setPickedUp(boolean pickedUp) {
        mPickedUp = pickedUp;
        return this;
    }

    public List<String> getPickedUpComments() {
        return mPickedUpComments;
    }

    public void setPickedUpComments(List<String> pickedUpComments) {
        mPickedUpComments = pickedUpComments;
    }

    public double getLat() {
        return mLat;
    }

    public Photo setLat(double lat) {
        mLat = lat;
        return this;
    }

    public double getLng() {
        return mLng;
    }

    public Photo setLng(double lng) {
        mLng = lng;
        return this;
    }

    public long getCreatedAt() {
        return mCreatedAt;
    }

    public Photo setCreatedAt(long createdAt) {
        mCreatedAt = createdAt;
        return this;
    }

    /**
     * Callback
     */
    public interface DownloadCallback {
        void onSuccess(String path);

        void onError();
    }
}
