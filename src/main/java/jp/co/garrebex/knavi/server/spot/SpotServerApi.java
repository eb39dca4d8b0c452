package jp.co.garrebex.knavi.server.spot;

import android.text.TextUtils;
import android.util.Log;

import com.datdo.mobilib.api.MblApi;
import com.datdo.mobilib.api.MblRequest;
import com.datdo.mobilib.api.MblResponse;
import com.datdo.mobilib.util.MblUtils;

import java.util.ArrayList;
import java.util.List;

import jp.co.garrebex.knavi.R;
import jp.co.garrebex.knavi.model.AppLog;
import jp.co.garrebex.knavi.model.IBeacon;
import jp.co.garrebex.knavi.model.Ranking;
import jp.co.garrebex.knavi.model.Spot;
import jp.co.garrebex.knavi.model.SpotNumber;
import jp.co.garrebex.knavi.model.User;
import jp.co.garrebex.knavi.server.Api;
import jp.co.garrebex.knavi.service.DataManager;
import jp.co.garrebex.knavi.util.Util;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Class wrapping the spot server's ("UMS") APIs, and holding the session (user id + access token)
 * given by the PDS login.
 *
 * <h3>Wire format</h3>
 * Base URL: {@code https://pds-server.example/ku-proxy/ums/ums/api} (the UMS behind the proxy the PDS
 * login redirects to). Every request carries the header {@code Authorization: Bearer <access_token>}
 * (the token of {@link #setAccount}); the server knows the user from the token. An unknown or missing
 * token is answered with HTTP 401. GET params go in the query string, POST params in an
 * {@code application/x-www-form-urlencoded} body; a param whose value is null is not sent.
 * Times are epoch milliseconds.
 * <p>
 * Every reply is a JSON object {@code {"error":0, ...}}. {@code error != 0} is a failure, and
 * {@code error_msg} (string) is shown to the user; {@code error} 2 ({@link #ERROR_NICKNAME_EXISTS}) means
 * the nickname is used by another user, and the app shows its own message for it. Absent fields are
 * left out of a reply (never sent as JSON null).
 *
 * <pre>
 * GET  spot?last_update=&lt;ms&gt;           -&gt; {"error":0,"spots":[SPOT...]}
 *      spots whose last_update is greater than the given one (all when 0), deleted ones included ("del":true).
 *      SPOT = {"id":str, "stamp_no":int, "name":str (plain, or multilingual JSON text {"ja":..,"en":..,"zh-tw":..,"ko":..}),
 *              "area":str, "category":"01".."06", "last_update":ms, "latitude":double, "longitude":double,
 *              "photo":str (image url), "base_point":int, "recommendation":bool,
 *              "attributes":{key:str,...}, "town":str, "del":bool,
 *              "ibeacons":[{"proximity_uuid":str (lower case), "major_id":int, "minor_id":int,
 *                           "major_id_hex":str, "minor_id_hex":str}]}    (all the beacons of the spot)
 * GET  spot/&lt;spot_id&gt;/number          -&gt; {"error":0,"spot_number":{"spot_id":str, "number_of_checkins":int,
 *                                           "number_of_stays":int, "number_of_stamps":int}}
 *      counts of all users at that spot: check-ins (iBeacon + GPS), stays, and stamps (users who checked in
 *      there and posted a photo of that spot).
 * GET  user?ids=&lt;id&gt;,&lt;id&gt;,...          -&gt; {"error":0,"users":[USER...]}   (known ids, in the asked order)
 *      USER = {"id":str, "nickname":str, "icon_image":str, "gender":str, "age_range":str, "address":str,
 *              "occupation":str (the JSON text sent at registration), "point":int, "giveaway_number":int,
 *              "giveaway_status":int, "rank":int (rank_id of the point range, PDS ranks), "medals":[{"medal_id":int},...]
 *              (oldest first), "stamp":int (number of spots where the user checked in
 *              and posted a photo)}
 * POST user/&lt;user_id&gt;  nickname, avatar (base64 JPEG), gender, age_range, address, occupation
 *                                      -&gt; {"error":0}   (registration and profile edit; error 2 = nickname taken)
 *      replaces the user's profile: a field left out (null on the client) becomes empty.
 * GET  ranking?offset=&lt;n&gt;              -&gt; {"error":0,"rankings":[RANKING...]}
 *      20 rows from row n of all users ordered by point (desc); empty past the end.
 *      RANKING = {"rank":int (1 = top), "user_id":str, "nickname":str, "point":int}
 * GET  ranking/&lt;user_id&gt;/around       -&gt; {"error":0,"rankings":[RANKING...]}
 *      up to 10 rows before and 10 after that user, the user's row included.
 * GET  ranking/&lt;user_id&gt;              -&gt; {"error":0,"ranking":RANKING}
 * POST checkin/ibeacon  spot_id, proximity_uuid, major_id, minor_id, time   -&gt; {"error":0}
 * POST checkin/gps      spot_id, time, latitude, longitude                  -&gt; {"error":0}
 * POST stay             spot_id, time (start), duration (ms)                -&gt; {"error":0}
 * POST route/&lt;route_id&gt;/complete  spot_id, theme (int)                    -&gt; {"error":0}
 * POST log              logs = JSON array text of app_log rows
 *      [{"id":int, "log_type":str, "network_env":str, "os_ver":str, "param1":str, "date":str,
 *        "timestamp":ms, "spot_ids":str, "latitude":str, "longitude":str, "latlon_event_type":str,
 *        "screen_name":str}]  (null fields left out)                         -&gt; {"error":0}
 * </pre>
 */
public class SpotServerApi extends Api {

    private static final String TAG = Util.getTag(SpotServerApi.class);

    private static final String PREF_USER_ID = "SpotServerApi#user_id";
    private static final String PREF_ACCESS_TOKEN = "SpotServerApi#access_token";

    public static final int ERROR_NICKNAME_EXISTS = 2;

    /**
     * Created on first use. The constructor reloads the session saved by setAccount, so a login
     * survives a process restart.
     */
    private static SpotServerApi sInstance;

    private String mUserId;
    private String mAccessToken;

    public static SpotServerApi getInstance() {
        if (sInstance == null) {
            sInstance = new SpotServerApi();
        }
        return sInstance;
    }

    private SpotServerApi() {
        // Both values stay null until setAccount has stored them, and isLoggedIn reports false
        // until then.
        mUserId = MblUtils.getPrefs().getString(PREF_USER_ID, null);
        mAccessToken = MblUtils.getPrefs().getString(PREF_ACCESS_TOKEN, null);
    }

    //--------------------------------------------------------------------------//
    // SESSION
    //--------------------------------------------------------------------------//

    public void setAccount(String userId, String accessToken) {
        // The fields change before the preferences, so any request built after this call carries
        // the new token. commit writes synchronously, and putString with null removes the key, so
        // reset leaves no stored session.
        mUserId = userId;
        mAccessToken = accessToken;
        MblUtils.getPrefs().edit().putString(PREF_USER_ID, userId)
                .putString(PREF_ACCESS_TOKEN, accessToken).commit();
    }

    public String getUserId() {
        return mUserId;
    }

    public String getAccessToken() {
        return mAccessToken;
    }

    /**
     * Both the user id and the token must be non-empty; either one alone does not count as a
     * session.
     */
    public boolean isLoggedIn() {
        return !MblUtils.isEmpty(mUserId) && !MblUtils.isEmpty(mAccessToken);
    }

    /**
     * Forgets the session.
     */
    @Override
    public void reset() {
        setAccount(null, null);
    }

    @Override
    protected String getBaseUrl() {
        return "https://pds-server.example/ku-proxy/ums/ums/api";
    }

    @Override
    protected MblRequest newTemplateRequest() {
        // The header is built from the token each time a request is made, so a setAccount call
        // takes effect on the next request. Requests time out after 10000 ms (10 s).
        return new MblRequest().setHeaderParams("Authorization", "Bearer " + mAccessToken)
                .setVerifySSL(true).setTimeout(10000);
    }

    @Override
    protected MblApi.MblApiCallback getHookedCallback(final BaseCallback callback) {
        return new MblApi.MblApiCallback() {
            @Override
            public void onSuccess(MblResponse res) {
                // One-element arrays let the main-thread Runnable below read values set inside the
                // try block.
                final int[] errCode = new int[] { 0 };
                final String[] errMessage = new String[] { null };
                try {
                    JSONObject response = new JSONObject(new String(res.getData()));

                    // getInt throws when "error" is missing or not a number. The catch then leaves
                    // the message null, so the generic message is shown.
                    errCode[0] = response.getInt("error");
                    if (errCode[0] == 0) { // ok
                        if (callback == null) {
                            MblUtils.logLongString(TAG, "Response success without callback: "
                                    + getDebugString(res));
                            return;
                        }
                        // process only ever sees replies with error 0. If it returns false, the
                        // reply is reported with the generic error, the same as a parse exception.
                        if (callback.process(response)) {
                            MblUtils.logLongString(TAG, "Response success with callback: "
                                    + getDebugString(res));
                            return;
                        }
                    } else {
                        // Code 2 gets the app's own nickname message; any other nonzero code shows
                        // the server's error_msg.
                        if (errCode[0] == ERROR_NICKNAME_EXISTS) {
                            errMessage[0] = DataManager.getNicknameExistsMessage();
                        } else {
                            errMessage[0] = response.optString("error_msg");
                        }
                        MblUtils.logLongString(TAG, "Response failure with error: "
                                + getDebugString(res) + ", code=" + errCode[0] + ", message="
                                + errMessage[0]);
                    }
                } catch (Throwable e) {
                    Log.e(TAG, "Request failure due to exception", e);
                    MblUtils.logLongString(TAG, getDebugString(res));
                }

                // Reached on every path that did not return: a nonzero code, process returning
                // false, or an exception. onError always runs on the main thread.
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
                MblUtils.logLongString(TAG, "Request failure with error: " + getDebugString(res));
                if (callback != null) {
                    MblUtils.executeOnMainThread(new Runnable() {
                        @Override
                        public void run() {
                            // HTTP-level failures, such as a 401 or a timeout, are turned into a
                            // message by processFailure instead of being parsed as JSON.
                            callback.onError(callback.processFailure(res));
                        }
                    });
                }
            }
        };
    }

    //--------------------------------------------------------------------------//
    // CALLBACKS
    //--------------------------------------------------------------------------//

    public abstract static class GetManySpotsCallback extends BaseCallback {
        @Override
        public boolean process(Object response) throws Exception {
            // Only onSuccess is posted to the main thread. The list is complete before it is
            // posted and is not touched afterwards.
            JSONArray ja = ((JSONObject) response).optJSONArray("spots");
            final List<Spot> spots = new ArrayList<>();
            for (int i = 0; i < ja.length(); i++) {
                spots.add(json2Spot(ja.optJSONObject(i)));
            }
            MblUtils.executeOnMainThread(new Runnable() {
                @Override
                public void run() {
                    onSuccess(spots);
                }
            });
            return true;
        }

        public abstract void onSuccess(List<Spot> spots);
    }

    public abstract static class GetManyUsersCallback extends BaseCallback {
        @Override
        public boolean process(Object response) throws Exception {
            JSONArray ja = ((JSONObject) response).optJSONArray("users");
            final List<User> users = new ArrayList<>();
            for (int i = 0; i < ja.length(); i++) {
                users.add(json2User(ja.optJSONObject(i)));
            }
            MblUtils.executeOnMainThread(new Runnable() {
                @Override
                public void run() {
                    onSuccess(users);
                }
            });
            return true;
        }

        public abstract void onSuccess(List<User> users);
    }

    public abstract static class GetManyRankingsCallback extends BaseCallback {
        @Override
        public boolean process(Object response) throws Exception {
            JSONArray ja = ((JSONObject) response).optJSONArray("rankings");
            final List<Ranking> rankings = new ArrayList<>();
            for (int i = 0; i < ja.length(); i++) {
                rankings.add(json2Ranking(ja.optJSONObject(i)));
            }
            MblUtils.executeOnMainThread(new Runnable() {
                @Override
                public void run() {
                    onSuccess(rankings);
                }
            });
            return true;
        }

        public abstract void onSuccess(List<Ranking> rankings);
    }

    public abstract static class GetOneRankingCallback extends BaseCallback {
        @Override
        public boolean process(Object response) throws Exception {
            final Ranking ranking = json2Ranking(((JSONObject) response).optJSONObject("ranking"));
            MblUtils.executeOnMainThread(new Runnable() {
                @Override
                public void run() {
                    onSuccess(ranking);
                }
            });
            return true;
        }

        public abstract void onSuccess(Ranking ranking);
    }

    public abstract static class GetSpotNumberCallback extends BaseCallback {
        @Override
        public boolean process(Object response) throws Exception {
            // Counts missing from the reply read as 0.
            JSONObject jo = ((JSONObject) response).optJSONObject("spot_number");
            final SpotNumber spotNumber = new SpotNumber();
            spotNumber.setSpotId(jo.optString("spot_id"));
            spotNumber.setNumberOfCheckins(jo.optInt("number_of_checkins"));
            spotNumber.setNumberOfStays(jo.optInt("number_of_stays"));
            spotNumber.setNumberOfStamps(jo.optInt("number_of_stamps"));
            MblUtils.executeOnMainThread(new Runnable() {
                @Override
                public void run() {
                    onSuccess(spotNumber);
                }
            });
            return true;
        }

        public abstract void onSuccess(SpotNumber spotNumber);
    }

    //--------------------------------------------------------------------------//
    // APIS
    //--------------------------------------------------------------------------//

    public void getAllSpots(long lastUpdate, GetManySpotsCallback callback) {
        // Pass 0 to fetch every spot. Otherwise only spots updated after lastUpdate come back,
        // deleted ones included with "del", so the caller must apply deletions itself.
        send(MblApi.Method.GET, "spot", callback, "last_update", lastUpdate);
    }

    public void getSpotNumber(String spotId, GetSpotNumberCallback callback) {
        send(MblApi.Method.GET, "spot/" + spotId + "/number", callback);
    }

    public void getUsers(List<String> userIds, GetManyUsersCallback callback) {
        // Ids are joined with commas, e.g. ["u1","u2"] sends "ids=u1,u2". Users come back in that
        // order, with unknown ids left out.
        send(MblApi.Method.GET, "user", callback, "ids", TextUtils.join(",", userIds));
    }

    public void registerUserInfo(String nickname, String avatar, String gender, String ageRange,
            String address, String occupation, SimpleCallback callback) {
        // Posts to the session's own user id, so setAccount must have run first. A null field is
        // not sent and the server then empties it, so a profile edit must pass every field, not
        // only the changed ones.
        send(MblApi.Method.POST, "user/" + mUserId, callback, "nickname", nickname, "avatar", avatar,
                "gender", gender, "age_range", ageRange, "address", address, "occupation", occupation);
    }

    public void getAllRankings(int offset, GetManyRankingsCallback callback) {
        // Pages hold 20 rows: offsets 0, 20, 40 give ranks 1-20, 21-40, 41-60. A page past the end
        // is empty.
        send(MblApi.Method.GET, "ranking", callback, "offset", offset);
    }

    public void getRankings(String userId, GetManyRankingsCallback callback) {
        // Returns at most 21 rows: 10 above the user, the user, and 10 below.
        send(MblApi.Method.GET, "ranking/" + userId + "/around", callback);
    }

    public void getRanking(String userId, GetOneRankingCallback callback) {
        send(MblApi.Method.GET, "ranking/" + userId, callback);
    }

    public void storeIBeacon(IBeacon iBeacon, long time, SimpleCallback callback) {
        // The spot id comes from the beacon itself, set by json2Spot when the spot was parsed.
        send(MblApi.Method.POST, "checkin/ibeacon", callback, "spot_id", iBeacon.getSpotId(),
                "proximity_uuid", iBeacon.getProximityUUID(), "major_id", iBeacon.getMajorID(),
                "minor_id", iBeacon.getMinorID(), "time", time);
    }

    /**
     * The signature takes longitude before latitude, the reverse of the wire order. Values are
     * sent by name, so callers must follow the parameter order.
     */
    public void storeGPS(String spotId, long time, double longitude, double latitude, SimpleCallback callback) {
        send(MblApi.Method.POST, "checkin/gps", callback, "spot_id", spotId, "time", time,
                "latitude", latitude, "longitude", longitude);
    }

    public void storeStay(String spotId, long time, long duration, SimpleCallback callback) {
        // time is the stay's start and duration its length, both in ms. For example, a 15-minute
        // stay sends its start epoch ms and 900000.
        send(MblApi.Method.POST, "stay", callback, "spot_id", spotId, "time", time, "duration", duration);
    }

    public void notifyRouteCompleted(String routeId, String spotId, int theme, SimpleCallback callback) {
        send(MblApi.Method.POST, "route/" + routeId + "/complete", callback, "spot_id", spotId, "theme", theme);
    }

    public void sendLog(List<AppLog> logs, SimpleCallback callback, boolean abortEnabled) {
        // JSONObject.put with a null value removes the key, so null AppLog fields are left out of
        // the row. If building a row throws, the rows already added are still sent.
        JSONArray ja = new JSONArray();
        try {
            for (AppLog log : logs) {
                ja.put(new JSONObject()
                        .put(AppLog.COL_ID, log.getId())
                        .put(AppLog.COL_LOG_TYPE, log.getLogType())
                        .put(AppLog.COL_NETWORK_ENV, log.getNetworkEnv())
                        .put(AppLog.COL_OS_VER, log.getOsVersion())
                        .put(AppLog.COL_PARAM_1, log.getParam1())
                        .put(AppLog.COL_DATE, log.getDate())
                        .put(AppLog.COL_TIMESTAMP, log.getTimeStamp())
                        .put(AppLog.COL_SPOT_IDS, log.getSpotIds())
                        .put(AppLog.COL_LATITUDE, log.getLatitude())
                        .put(AppLog.COL_LONGITUDE, log.getLongitude())
                        .put(AppLog.COL_LATLN_EVENT_TYPE, log.getLatLonEventType())
                        .put(AppLog.COL_SCREEN_NAME, log.getScreenName()));
            }
        } catch (Exception e) {
            Log.e(TAG, "", e);
        }
        send(abortEnabled, MblApi.Method.POST, "log", callback, "logs", ja.toString());
    }

    //--------------------------------------------------------------------------//
    // JSON -> MODELS
    //--------------------------------------------------------------------------//

    private static Spot json2Spot(JSONObject jo) {
        Spot s = new Spot();
        // The opt getters return a default for a missing field instead of throwing, so a partial
        // spot still parses.
        s.setId(jo.optString("id"));
        s.setStampNo(jo.optInt("stamp_no"));
        s.setName(jo.optString("name"));
        s.setArea(jo.optString("area"));
        s.setCategory(Spot.Category.fromValue(jo.optString("category")));
        s.setLastUpdate(jo.optLong("last_update"));
        // optDouble gives NaN when latitude or longitude is missing.
        s.setLatitude(jo.optDouble("latitude"));
        s.setLongitude(jo.optDouble("longitude"));
        s.setPhoto(jo.optString("photo"));
        s.setBasePoint(jo.optInt("base_point"));
        s.setRecommendation(jo.optBoolean("recommendation"));
        // When the reply has no attributes, the new Spot keeps its own default.
        JSONObject attributes = jo.optJSONObject("attributes");
        if (attributes != null) {
            s.setAttributes(attributes);
        }
        s.setTown(jo.optString("town"));
        s.setDeleted(jo.optBoolean("del"));
        JSONArray ja = jo.optJSONArray("ibeacons");
        if (ja != null) {
            for (int i = 0; i < ja.length(); i++) {
                JSONObject bo = ja.optJSONObject(i);
                IBeacon b = new IBeacon();
                // Lower-cased so the UUID matches the lower-case hex that CollectService builds
                // from scans with "%02x".
                b.setProximityUUID(bo.optString("proximity_uuid").toLowerCase());
                b.setMajorID(bo.optInt("major_id"));
                b.setMinorID(bo.optInt("minor_id"));
                b.setMajorIDHex(bo.optString("major_id_hex"));
                b.setMinorIDHex(bo.optString("minor_id_hex"));
                // Each beacon carries its spot id, so storeIBeacon can post a check-in from the
                // beacon alone.
                b.setSpotId(s.getId());
                s.getIBeacons().add(b);
            }
        }
        return s;
    }

    private static User json2User(JSONObject jo) {
        User u = new User();
        u.setId(jo.optString("id"));
        u.setNickname(jo.optString("nickname"));
        u.setIconImage(jo.optString("icon_image"));
        u.setGender(jo.optString("gender"));
        u.setAgeRange(jo.optString("age_range"));
        u.setAddress(jo.optString("address"));
        u.setOccupation(jo.optString("occupation"));
        u.setPoint(jo.optInt("point"));
        u.setGiveawayNo(jo.optInt("giveaway_number"));
        u.setGiveawayStatus(jo.optInt("giveaway_status"));
        u.setRank(jo.optInt("rank"));
        u.setMedalsJson(jo.optJSONArray("medals"));
        u.setStamp(jo.optInt("stamp"));
        // Compared with the session held at parse time, so users parsed before a logout or login
        // keep their old flag.
        u.setIsMe(TextUtils.equals(u.getId(), getInstance().getUserId()));
        return u;
    }

    private static Ranking json2Ranking(JSONObject jo) {
        Ranking r = new Ranking();
        r.setRank(jo.optInt("rank"));
        r.setUserId(jo.optString("user_id"));
        r.setNickname(jo.optString("nickname"));
        r.setPoint(jo.optInt("point"));
        return r;
    }
}
