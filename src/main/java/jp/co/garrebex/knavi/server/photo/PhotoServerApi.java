/*
 * Sends authenticated requests to a photo REST service and turns its JSON replies into Photo and
 * PhotoUserInfo objects, delivered to typed callbacks on the main thread. Replies pass through
 * getHookedCallback, which checks the "error" field and then lets the callback's own process
 * method parse the body; anything not handled ends in onError. Every photo listing method funnels
 * into getPhotos. When the options carry an olderThan photo and a positive limit, getPhotos can
 * fall back to getPhotoUntilMatchOlderThan, which re-fetches larger windows until it can return
 * the photos that follow that photo. SearchOptions values reach the server only through toParams.
 */
package jp.co.garrebex.knavi.server.photo;

import android.text.TextUtils;
import android.util.Log;

import com.datdo.mobilib.api.MblApi;
import com.datdo.mobilib.api.MblRequest;
import com.datdo.mobilib.api.MblResponse;
import com.datdo.mobilib.util.MblUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.co.obbetec.konnect.KONNECTStub;
import jp.co.garrebex.knavi.R;
import jp.co.garrebex.knavi.model.Photo;
import jp.co.garrebex.knavi.model.PhotoUserInfo;
import jp.co.garrebex.knavi.server.Api;
import jp.co.garrebex.knavi.server.spot.SpotServerApi;
import jp.co.garrebex.knavi.util.Util;

import org.json.JSONArray;
import org.json.JSONObject;

public class PhotoServerApi extends Api {

    private static final String TAG = Util.getTag(PhotoServerApi.class);
    /**
     * Shared instance, created on the first getInstance call and reused by every later one.
     */
    private static PhotoServerApi sInstance;

    public static PhotoServerApi getInstance() {
        if (sInstance == null) {
            sInstance = new PhotoServerApi();
        }
        return sInstance;
    }

    private PhotoServerApi() {
    }

    @Override
    public void reset() {
    }

    @Override
    protected String getBaseUrl() {
        return "https://photo-server.example/ku-proxy/cms/areadneapi";
    }

    @Override
    protected MblApi.MblApiCallback getHookedCallback(final BaseCallback callback) {
        return new MblApi.MblApiCallback() {
            @Override
            public void onSuccess(MblResponse res) {
                // One-element arrays let the try block record results while the variables stay
                // final, so the Runnable below can capture them.
                final int[] errCode = new int[] { 0 };
                final String[] errMessage = new String[] { null };
                try {
                    JSONObject response = new JSONObject(new String(res.getData()));

                    // getInt throws if "error" is missing or not numeric, which lands in the catch
                    // and produces the generic error message.
                    errCode[0] = response.getInt("error");
                    if (errCode[0] == 0) { // ok
                        if (callback == null) {
                            MblUtils.logLongString(TAG, "Response success without callback: "
                                    + getDebugString(res));
                            return;
                        }
                        // A true return means the reply was consumed. A false return falls through
                        // to the generic error below, as does any exception thrown while parsing.
                        if (callback.process(response)) {
                            MblUtils.logLongString(TAG, "Response success with callback: "
                                    + getDebugString(res));
                            return;
                        }
                    } else {
                        // When the server supplies a message, it replaces the generic text passed
                        // to onError.
                        errMessage[0] = response.optString("error_msg");
                        MblUtils.logLongString(TAG, "Response failure with error: "
                                + getDebugString(res) + ", code=" + errCode[0] + ", message="
                                + errMessage[0]);
                    }
                } catch (Throwable e) {
                    Log.e(TAG, "Request failure due to exception", e);
                    MblUtils.logLongString(TAG, getDebugString(res));
                }

                // Reached on a non-zero error code, on process returning false, or on any
                // exception; the error is always delivered on the main thread.
                if (callback != null) {
                    MblUtils.executeOnMainThread(new Runnable() {
                        @Override
                        public void run() {
                            if (errMessage[0] != null) {
                                callback.onError(errMessage[0]);
                            } else {
                                callback.onError(MblUtils.getCurrentContext().getString(
                                        R.string.connect_server_error_try_again));
                            }
                        }
                    });
                }
            }

            @Override
            public void onFailure(final MblResponse res) {
                // Covers failures below the JSON level; processFailure turns the raw response into
                // the text handed to onError.
                MblUtils.logLongString(TAG, "Request failure with error: " + getDebugString(res));
                if (callback != null) {
                    MblUtils.executeOnMainThread(new Runnable() {
                        @Override
                        public void run() {
                            callback.onError(callback.processFailure(res));

                        }
                    });
                }
            }
        };
    }

    @Override
    protected MblRequest newTemplateRequest() {
        // Every request starts from this template: the auth header from KONNECTStub, SSL
        // verification on, and a timeout value of 10000.
        return new MblRequest().setHeaderParams("X-Konnect-Auth", KONNECTStub.getKONNECTAuth())
                .setVerifySSL(true).setTimeout(10000);
    }

    public abstract static class SimpleCallbackWithId extends BaseCallback {
        @Override
        public boolean process(Object response) throws Exception {
            // optString gives an empty string instead of throwing when "id" is absent.
            final String id = ((JSONObject) response).optString("id");
            // process returns true at once, so the hooked callback treats the reply as handled
            // before onSuccess has actually run on the main thread.
            MblUtils.executeOnMainThread(new Runnable() {
                @Override
                public void run() {
                    onSuccess(id);
                }
            });
            return true;
        }

        public abstract void onSuccess(String id);
    }

    public abstract static class GetUserInfoCallback extends BaseCallback {
        @Override
        public boolean process(Object response) throws Exception {
            JSONObject jo = (JSONObject) response;
            final PhotoUserInfo info = new PhotoUserInfo();
            String memo = jo.optString("memo");
            if (!MblUtils.isEmpty(memo)) {
                // The memo is stored as one comma-joined string, the same form setUserInfo writes,
                // so "a,b" comes back as ["a", "b"].
                info.getMemo().addAll(Arrays.asList(memo.split(",")));
            }
            info.setCommentCount(jo.optInt("comment_count"));
            info.setPhotoCount(jo.optInt("photo_count"));
            info.setLikeCount(jo.optInt("like_count"));
            MblUtils.executeOnMainThread(new Runnable() {
                @Override
                public void run() {
                    onSuccess(info);
                }
            });
            return true;
        }

        public abstract void onSuccess(PhotoUserInfo info);
    }

    public abstract static class GetPhotoCallback extends BaseCallback {
        @Override
        public boolean process(Object response) throws Exception {
            final Photo photo = json2Photo(((JSONObject) response).optJSONObject("photo"));
            MblUtils.executeOnMainThread(new Runnable() {
                @Override
                public void run() {
                    onSuccess(photo);
                }
            });
            return true;
        }

        public abstract void onSuccess(Photo photo);
    }

    public abstract static class GetManyPhotosCallback extends BaseCallback {
        @Override
        public boolean process(Object response) throws Exception {
            JSONArray ja = ((JSONObject) response).optJSONArray("photos");
            final List<Photo> photos = new ArrayList<>();
            // Photos keep the server's order, which the olderThan checks in getPhotos and
            // getPhotoUntilMatchOlderThan rely on.
            for (int i = 0; i < ja.length(); i++) {
                Photo p = json2Photo(ja.optJSONObject(i));
                photos.add(p);
            }
            MblUtils.executeOnMainThread(new Runnable() {
                @Override
                public void run() {
                    onSuccess(photos);
                }
            });
            return true;
        }

        public abstract void onSuccess(List<Photo> photos);
    }

    public void getUserInfo(GetUserInfoCallback callback) {
        send(MblApi.Method.GET, "user/" + SpotServerApi.getInstance().getUserId(), callback);
    }

    public void setUserInfo(List<String> memo, SimpleCallback callback) {
        // A null or empty memo is sent as a single space rather than as an empty value.
        send(MblApi.Method.POST, "user/" + SpotServerApi.getInstance().getUserId(),
                callback, "memo", !MblUtils.isEmpty(memo) ? TextUtils.join(",", memo) : " ");
    }

    public void newPhoto(String spotId, Photo.Category category, String caption, double lat, double lng,
            long postElapsed, String file, String fileThumbnail, SimpleCallbackWithId callback) {
        // Integer division drops the remainder, so a postElapsed of 2500 is sent as 2.
        send(MblApi.Method.POST, "photo", callback, "spot_id", spotId,
                "category", category != null ? category.value : null, // category is optional
                "caption", caption, "lat", lat, "lng", lng,
                // post_elapsed is sent in seconds
                "post_elapsed", postElapsed / 1000, "file", file, "file_thumbnail", fileThumbnail);
    }

    public void editPhoto(String id, String caption, SimpleCallback callback) {
        send(MblApi.Method.PUT, "photo/" + id, callback, "caption", caption);
    }

    public void deletePhoto(String id, SimpleCallback callback) {
        send(MblApi.Method.DELETE, "photo/" + id, callback);
    }

    public void getPhoto(String id, GetPhotoCallback callback) {
        // A single-photo fetch always asks for likes, comments and pickup comments.
        send(MblApi.Method.GET, "photo/" + id, callback, toParams(new SearchOptions()
                .setGetLike(true).setGetComment(true).setGetPickupComment(true)));
    }

    /**
     * Without a callback, an olderThan photo or a positive limit, the caller's callback goes
     * straight to send. Otherwise a wrapper checks whether the returned page really starts after
     * olderThan, and falls back to a windowed search when it does not.
     */
    private void getPhotos(final String path, final SearchOptions options, final GetManyPhotosCallback callback) {
        GetManyPhotosCallback hookedCallback = callback;
        if (callback != null && options != null && options.mOlderThan != null && options.mLimit > 0) {
            hookedCallback = new GetManyPhotosCallback() {
                @Override
                public void onSuccess(List<Photo> photos) {
                    // An empty page is passed on unchanged, because there is no first photo to
                    // compare.
                    if (photos.isEmpty()) {
                        callback.onSuccess(photos);
                    } else {
                        Photo firstPhoto = photos.get(0);
                        // A smaller createdAt than olderThan's means the page already begins past
                        // the target photo, so the skip offset was still valid.
                        if (firstPhoto.getCreatedAt() < options.mOlderThan.getCreatedAt()) {
                            // everything is ok, pass this to user's callback
                            callback.onSuccess(photos);
                        } else { // firstPhoto is newer than the target, we have to get more from server
                            getPhotoUntilMatchOlderThan(path, options, callback);
                        }
                    }
                }
                @Override
                public void onError(String errorMessage) {
                    callback.onError(errorMessage);
                }
            };
        }
        send(MblApi.Method.GET, path, hookedCallback, toParams(options));
    }

    /**
     * Fetches from offset zero in growing windows until olderThan is found with at least mLimit
     * photos after it, or until the server returns fewer photos than asked. The step is max(2 ×
     * skip, 100): skip 20 gives 100, and skip 80 gives 160.
     */
    private void getPhotoUntilMatchOlderThan(final String path, final SearchOptions options,
            final GetManyPhotosCallback callback) {
        if (callback != null && options != null && options.mOlderThan != null && options.mLimit != 0) {
            final int limit = Math.max(options.mSkipResult  * 2, 100);
            // The clone is changed while the window grows, so the caller's options keep their
            // original limit and skip.
            final SearchOptions clonedOptions = (SearchOptions) options.clone();
            clonedOptions.setLimit(limit);
            clonedOptions.setSkipResult(0);
            GetManyPhotosCallback hookedCallback = new GetManyPhotosCallback() {
                @Override
                public void onSuccess(List<Photo> photos) {
                    // Matching is by id, not by timestamp, so photos sharing olderThan's createdAt
                    // are still placed correctly.
                    int index = -1;
                    for (Photo p : photos) {
                        if (TextUtils.equals(p.getId(), options.mOlderThan.getId())) {
                            index = photos.indexOf(p);
                            break;
                        }
                    }
                    // Take mLimit 20 and step 100. If 100 photos come back with the target at
                    // index 90, only 9 follow it and the page was full, so the window grows to
                    // 200. A short page means the server has nothing more, which ends the loop.
                    if ((index == -1 || photos.size() - 1 - index < options.mLimit) && photos.size() == clonedOptions.mLimit) {
                        // continue to find more here
                        clonedOptions.mLimit += limit;
                        // This resends with the same callback object, so each response re-enters
                        // this method with a limit one step larger.
                        PhotoServerApi.this.send(MblApi.Method.GET, path, this, toParams(clonedOptions));
                    } else { // matched (photos.size() - 1 - index >= options.mLimit), or the server has no more
                        // The target found at index 90 of 200 gives subList(91, 111). If the
                        // target is never found, index stays -1 and the first mLimit photos are
                        // returned.
                        callback.onSuccess(photos.subList(index + 1, Math.min(photos.size(), index + 1 + options.mLimit)));
                    }
                }
                @Override
                public void onError(String errorMessage) {
                    callback.onError(errorMessage);
                }
            };
            send(MblApi.Method.GET, path, hookedCallback, toParams(clonedOptions));
        }
    }

    public void getAllPhotos(SearchOptions options, GetManyPhotosCallback callback) {
        getPhotos("photo", options, callback);
    }

    public void getPhotoLikedByUser(String userId, SearchOptions options,
            GetManyPhotosCallback callback) {
        getPhotos("photo/by_like/" + userId, options, callback);
    }

    public void getPhotoCommentedByUser(String userId, SearchOptions options,
            GetManyPhotosCallback callback) {
        getPhotos("photo/by_comment/" + userId, options, callback);
    }

    public void getPhotoPostedByUser(String userId, SearchOptions options,
            GetManyPhotosCallback callback) {
        getPhotos("photo/by_user/" + userId, options, callback);
    }

    public void getPhotoOfSpotPostedByUser(String spotId, String userId, SearchOptions options,
            GetManyPhotosCallback callback) {
        getPhotos("photo/by_spot_user/" + spotId + "/" + userId, options, callback);
    }

    public void getPhotoOfSpot(String spotId, SearchOptions options,
            GetManyPhotosCallback callback) {
        getPhotos("photo/by_spot/" + spotId, options, callback);
    }

    public void getPhotoByCategory(Photo.Category category, SearchOptions options,
            GetManyPhotosCallback callback) {
        // category is dereferenced here, so unlike newPhoto it must not be null.
        getPhotos("photo/by_category/" + category.value, options, callback);
    }

    public void getMostLikedPhotoOfSpotInNHours(String spotId, int hours, SearchOptions options,
            GetManyPhotosCallback callback) {
        // hours is sent as a path segment, not as a query parameter.
        getPhotos("photo/by_mostliked/" + spotId + "/" + hours, options, callback);
    }

    public void like(String photoId, SimpleCallback callback) {
        send(MblApi.Method.PUT, "photo/" + photoId + "/like", callback);
    }

    public void pickupComment(String commentId, SimpleCallback callback) {
        send(MblApi.Method.PUT, "msg/" + commentId + "/pickup", callback);
    }

    public void clearPickupComment(String commentId, SimpleCallback callback) {
        // Same path as pickupComment: PUT sets the pickup and DELETE clears it.
        send(MblApi.Method.DELETE, "msg/" + commentId + "/pickup", callback);
    }

    /**
     * Missing fields fall back to org.json defaults: empty strings, 0 for ints and longs, and NaN
     * for doubles.
     */
    private static Photo json2Photo(JSONObject jo) {
        Photo p = new Photo();
        p.setId(jo.optString("id"));
        p.setFile(jo.optString("file"));
        p.setFileThumbnail(jo.optString("file_thumbnail"));
        p.setCaption(jo.optString("caption"));
        p.setCategory(Photo.Category.fromValue(jo.optString("category")));
        p.setSpotId(jo.optString("spot_id"));
        p.setOwnerId(jo.optString("owner_id"));
        p.setCommentCount(jo.optInt("comment_count"));
        p.setLikeCount(jo.optInt("like_count"));
        // Any positive is_my_liked counts as liked. picked_up, by contrast, must be exactly the
        // string "1".
        p.setMyLiked(jo.optInt("is_my_liked") > 0);
        p.setPickedUp(TextUtils.equals(jo.optString("picked_up"), "1"));
        JSONArray jaPickedupComments = jo.optJSONArray("picked_up_comments");
        if (jaPickedupComments != null && jaPickedupComments.length() > 0) {
            for (int i = 0; i < jaPickedupComments.length(); i++) {
                p.getPickedUpComments().add(jaPickedupComments.optString(i));
            }
        }
        p.setLat(jo.optDouble("lat"));
        p.setLng(jo.optDouble("lng"));
        // The server value is scaled up by 1000, the reverse of the division newPhoto applies to
        // post_elapsed.
        p.setCreatedAt(jo.optLong("created_at") * 1000);
        return p;
    }

    /**
     * Only positive counts and true flags become parameters, so null options or all-default
     * options give an empty map.
     */
    private static Map<String, Object> toParams(SearchOptions o) {
        Map<String, Object> params = new HashMap<>();
        if (o != null) {
            if (o.mSkipResult > 0) {
                params.put("skip_result", o.mSkipResult);
            }
            if (o.mLimit > 0) {
                params.put("limit", o.mLimit);
            }
            if (o.mGetLike) {
                params.put("get_like", "true");
            }
            if (o.mGetComment) {
                params.put("get_comment", "true");
            }
            if (o.mGetPickupComment) {
                params.put("get_pickup_comment", "true");
            }
        }
        return params;
    }

}
