/*
 * Signs the device in to the PDS server anonymously and stores the settings the server sends back.
 * login() queues a chain of tasks on an MblSerializer. The chain waits for the opt-in screen's
 * acceptance event, creates an anonymous user with a random password, starts an authentication
 * exchange, submits the user id and password to get a token id, and then trades that token for a
 * response carrying an access token and system settings. Each task passes its result to later
 * tasks through single-element arrays and starts the next one by running its finish callback. A
 * failure cancels the remaining tasks and posts a login-error event, while the last step hands the
 * account to SpotServerApi and posts a login-success event.
 */
package jp.co.garrebex.knavi.server.pds;

import android.content.Intent;
import android.util.Log;

import com.datdo.mobilib.api.MblApi;
import com.datdo.mobilib.api.MblRequest;
import com.datdo.mobilib.api.MblResponse;
import com.datdo.mobilib.event.MblEventCenter;
import com.datdo.mobilib.event.MblStrongEventListener;
import com.datdo.mobilib.util.MblSerializer;
import com.datdo.mobilib.util.MblUtils;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import jp.co.garrebex.knavi.Application;
import jp.co.garrebex.knavi.activity.BaseActivity;
import jp.co.garrebex.knavi.activity.OptinActivity;
import jp.co.garrebex.knavi.engine.SettingEngine;
import jp.co.garrebex.knavi.model.Giveaway;
import jp.co.garrebex.knavi.model.Medal;
import jp.co.garrebex.knavi.model.Rank;
import jp.co.garrebex.knavi.server.spot.SpotServerApi;
import jp.co.garrebex.knavi.util.Event;
import jp.co.garrebex.knavi.util.Util;

import org.json.JSONArray;
import org.json.JSONObject;

public class PDSServerApi {

    /**
     * Lazily created shared instance; getInstance() builds it on first use and returns the same
     * object afterwards, with no locking around the null check.
     */
    private static PDSServerApi sInstance;
    private static final String TAG = Util.getTag(PDSServerApi.class);
    /**
     * Holds the serializer of the most recent login() call; opt-in listeners compare their own
     * serializer with it so that only the newest login chain continues.
     */
    private MblSerializer mOptinSerializer;

    public static PDSServerApi getInstance() {
        if (sInstance == null) {
            sInstance = new PDSServerApi();
        }
        return sInstance;
    }

    private PDSServerApi() {
    }

    private String getFullUrl(String path) {
        return "https://pds-server.example/" + path;
    }

    /**
     * Base for every request in this class: SSL verification on, callbacks delivered on the shared
     * async handler, and a timeout of 10000.
     */
    private MblRequest newTemplateRequest() {
        return new MblRequest().setVerifySSL(true)
                .setCallbackHandler(Application.sSharedAsyncThreadHandler).setTimeout(10000L);
    }

    /**
     * Builds a 36-character string of decimal digits, each drawn with SecureRandom.nextInt(10). It
     * is called once per login() and reused by both user creation and credential submission, so
     * both steps see the same value.
     */
    private String generatePassword() {
        StringBuilder builder = new StringBuilder();
        int N_DIGITS = 36;
        Random rand = new SecureRandom();
        for (int i = 0; i < N_DIGITS; i++) {
            int d = rand.nextInt(10);
            builder.append(String.valueOf(d));
        }
        return builder.toString();
    }

    /**
     * Only queues work and returns at once; the outcome arrives later as a LOGIN_SUCCESS or
     * LOGIN_ERROR event posted from request callbacks on the shared async handler.
     */
    public void login() {

        /* 全ての処理は順番に実行される Serializer を使う */
        final MblSerializer serializer = new MblSerializer();

        // ==============================================================
        // OptIn画面に行き、許可されたらそのまま処理を続行する.
        // 処理続行はMblEventCenterを使う.
        // ==============================================================

        serializer.run(new MblSerializer.Task() {
            @Override
            public void run(final Runnable finishCallback) {
                // Requires the current context to be a BaseActivity; any other context makes this
                // cast throw before the opt-in screen opens.
                BaseActivity context = (BaseActivity)MblUtils.getCurrentContext();
                context.startActivity(new Intent(context, OptinActivity.class));
                // Recording the serializer here lets a later login() call take over, because its
                // own first task overwrites this field and earlier listeners then see a mismatch.
                mOptinSerializer = serializer;
                // Waits for OPTIN_ACCEPTED. Running finishCallback releases the next queued task,
                // and terminate() is called in both branches so each listener acts on one event
                // only.
                MblEventCenter.addListener(new MblStrongEventListener() {
                    @Override
                    public void onEvent(Object sender, String name, Object... args) {
                        // A listener from an older login() whose serializer was replaced stops
                        // here without calling finishCallback, so that older chain never proceeds
                        // past opt-in.
                        if (serializer != mOptinSerializer) {
                            terminate();
                            return;
                        }
                        PDSServerApi.this.log("User accepts opt-in");
                        finishCallback.run();
                        terminate();
                    }
                }, Event.OPTIN_ACCEPTED);
            }
        });

        // ==============================================================
        // パスワード生成
        // ==============================================================

        final String PASSWORD = generatePassword();

        // ==============================================================
        // 5.1.2.1: ユーザ生成リクエスト
        // ==============================================================

        final String[] USER_ID = { null }; // callback(匿名)から値を渡すのにarrayを使う
        serializer.run(new MblSerializer.Task() {
            @Override
            public void run(final Runnable finishCallback) {
                Log.d(TAG, "=== 5.1.2.1");
                // Sends the generated password in a hand-built JSON body; since it holds only
                // digits, concatenating it into the string needs no escaping.
                MblApi.run(newTemplateRequest().setMethod(MblApi.Method.POST)
                        .setUrl(getFullUrl("pds/pdsfunction/anonymousCreatePDS"))
                        .setHeaderParams("Content-Type", "application/json;charset=UTF-8")
                        .setData("{\"password\":\"" + PASSWORD + "\"}")
                        .setCallback(new MblApi.MblApiCallback() {
                            @Override
                            public void onSuccess(MblResponse res) {
                                String s = new String(res.getData());
                                MblUtils.logLongString(TAG, "onSuccess: " + res);
                                try {
                                    JSONObject jo = new JSONObject(s);
                                    // getString throws when "user_id" is absent, which lands in
                                    // the catch and cancels the chain instead of continuing with a
                                    // null id.
                                    USER_ID[0] = jo.getString("user_id");
                                    finishCallback.run();
                                } catch (Exception e) {
                                    log("", e);
                                    onLoginError(serializer);
                                }
                            }

                            @Override
                            public void onFailure(MblResponse res) {
                                log("onFailure: " + res);
                                onLoginError(serializer);
                            }
                        }));
            }
        });

        // ==============================================================
        // 5.1.1.1: ログイン初期化
        // ==============================================================

        final JSONObject[] _5111_DATA = { null }; // callback(匿名)から値を渡すのにarrayを使う
        serializer.run(new MblSerializer.Task() {
            @Override
            public void run(final Runnable finishCallback) {
                Log.d(TAG, "=== 5.1.1.1");
                // Starts authentication with a bodiless POST; the whole JSON reply is kept so the
                // next step can fill in its "callbacks" array and send it back.
                MblApi.run(newTemplateRequest().setMethod(MblApi.Method.POST)
                        .setUrl(getFullUrl("pds/json/authenticate"))
                        .setHeaderParams("Content-Type", "application/json;charset=UTF-8")
                        .setCallback(new MblApi.MblApiCallback() {
                            @Override
                            public void onSuccess(MblResponse res) {
                                String s = new String(res.getData());
                                MblUtils.logLongString(TAG, "onSuccess: " + res);
                                try {
                                    _5111_DATA[0] = new JSONObject(s);
                                    finishCallback.run();
                                } catch (Exception e) {
                                    log("", e);
                                    onLoginError(serializer);
                                }
                            }

                            @Override
                            public void onFailure(MblResponse res) {
                                log("onFailure: " + res);
                                onLoginError(serializer);
                            }
                        }));
            }
        });

        // ==============================================================
        // 5.1.1.2: tokenId取得
        // ==============================================================

        final String[] TOKEN_ID = { null }; // callback(匿名)から値を渡すのにarrayを使う
        serializer.run(new MblSerializer.Task() {
            @Override
            public void run(final Runnable finishCallback) {
                Log.d(TAG, "=== 5.1.1.2");
                try {
                    /**
                     * callbacks[0].input[0].valueにuser_idを設定し、
                     * callbacks[1].input[0].valueにpasswordを設定する。
                     */
                    JSONArray callbacksJA = _5111_DATA[0].optJSONArray("callbacks");
                    // If the first reply had no "callbacks" array, or fewer than two entries each
                    // with an "input" array, these calls throw and the outer catch reports a login
                    // error.
                    callbacksJA.getJSONObject(0).getJSONArray("input").getJSONObject(0)
                            .put("value", USER_ID[0]);
                    callbacksJA.getJSONObject(1).getJSONArray("input").getJSONObject(0)
                            .put("value", PASSWORD);
                    /* 次のリクエストを引き続き実行 */
                    MblApi.run(newTemplateRequest().setMethod(MblApi.Method.POST)
                            .setUrl(getFullUrl("pds/json/authenticate"))
                            /* amlbcookie cookieを渡す */
                            .setHeaderParams("Content-Type", "application/json;charset=UTF-8",
                                    "Cookie", "amlbcookie=01")
                            .setData(_5111_DATA[0].toString()).setSuccessStatusCodes(200, 401)
                            .setCallback(new MblApi.MblApiCallback() {
                                @Override
                                public void onSuccess(MblResponse res) {

                                    String s = new String(res.getData());
                                    /* status==401 のレスポンスはログインエラーとして処理する。 */
                                    log("onSuccess: " + res);
                                    // Because 401 is listed as a success status, rejected
                                    // credentials arrive here rather than in onFailure. A 200
                                    // reply yields the tokenId and continues the chain, while a
                                    // 401 reply cancels it.
                                    if (res.getStatusCode() == 200) {
                                        try {
                                            JSONObject jo = new JSONObject(s);
                                            TOKEN_ID[0] = jo.getString("tokenId");
                                            finishCallback.run();
                                        } catch (Exception e) {
                                            log("", e);
                                            onLoginError(serializer);
                                        }
                                    }
                                    if (res.getStatusCode() == 401) {
                                        onLoginError(serializer);
                                    }
                                }

                                @Override
                                public void onFailure(MblResponse res) {
                                    log("onFailure: " + res);
                                    onLoginError(serializer);
                                }
                            }));
                } catch (Exception e) {
                    log("", e);
                    onLoginError(serializer);
                }
            }
        });

        // ==============================================================
        // 5.1.1.3: 認証コード取得
        // ==============================================================

        serializer.run(new MblSerializer.Task() {
            @Override
            public void run(final Runnable finishCallback) {
                Log.d(TAG, "=== 5.1.1.3");
                // Sends the token id from the previous step as the iPlanetDirectoryPro cookie
                // together with form fields approving consent. Redirects are followed, and the
                // final body must be JSON with a boolean "result".
                MblApi.run(newTemplateRequest().setMethod(MblApi.Method.POST)
                        .setUrl(getFullUrl("pds/oauth2/authorize?"
                                + "response_type=code&" + "client_id=ums&" + "scope=openid&"
                                + "redirect_uri=https://pds-server.example/ku-proxy/ums/ums/servlet/generate_token"))
                        .setHeaderParams("Content-Type", "application/x-www-form-urlencoded",
                                "Cookie", "amlbcookie=01;" + "iPlanetDirectoryPro=" + TOKEN_ID[0])
                        .setParams("save_consent", "on", "decision", "Allow")
                        .setSuccessStatusCodes(200).setRedirectEnabled(true)
                        .setCallback(new MblApi.MblApiCallback() {
                            @Override
                            public void onSuccess(MblResponse res) {
                                String s = new String(res.getData());
                                MblUtils.logLongString(TAG, "onSuccess: " + res);
                                try {
                                    JSONObject response = new JSONObject(s);
                                    boolean result = response.getBoolean("result");
                                    // A false result cancels the chain; a true result stores the
                                    // settings and then reports success with the user id created
                                    // in the first request.
                                    if (result) {
                                        String accessToken = response.getString("access_token");
                                        log("accessToken=" + accessToken);
                                        // Settings are stored before onLoginSuccess, so if parsing
                                        // them throws, the catch below posts LOGIN_ERROR and no
                                        // success event is sent.
                                        storeSystemSettings(response);
                                        onLoginSuccess(USER_ID[0], accessToken);
                                        // This is the last queued task, so running finishCallback
                                        // leaves the serializer with nothing further to do.
                                        finishCallback.run();
                                    } else {
                                        onLoginError(serializer);
                                    }
                                } catch (Exception e) {
                                    log("", e);
                                    onLoginError(serializer);
                                }
                            }

                            @Override
                            public void onFailure(MblResponse res) {
                                log("onFailure: " + res);
                                onLoginError(serializer);
                            }
                        }));
            }
        });
    }

    private void log(String msg) {
        log(msg, null);
    }

    /**
     * Both log overloads end here; neither the message nor the exception is written, only a fixed
     * debug line under TAG.
     */
    private void log(String msg, Exception e) {
        Log.d(TAG, "< not debug mode >");
    }

    /**
     * The account is handed to SpotServerApi before the event is posted, so LOGIN_SUCCESS
     * listeners can already rely on that account being set.
     */
    private void onLoginSuccess(String userId, String accessToken) {
        SpotServerApi.getInstance().setAccount(userId, accessToken);
        MblEventCenter.postEvent(PDSServerApi.this, Event.LOGIN_SUCCESS);
    }

    /**
     * Cancelling the queued tasks keeps later steps from running with missing data; since the
     * chain stops here, one failing login posts LOGIN_ERROR once.
     */
    private void onLoginError(MblSerializer serializer) {
        serializer.cancelAll();
        MblEventCenter.postEvent(PDSServerApi.this, Event.LOGIN_ERROR);
    }

    /*
     * system settingsを解析しDBに格納する
     */
    private void storeSystemSettings(JSONObject response) {
        // system settings を解析
        JSONObject systemSettingsJO = response.optJSONObject("system_settings");

        // medals
        JSONArray medalsJA = systemSettingsJO.optJSONArray("medals");
        // A missing or empty "medals" array skips this block, so no upsert is made for medals in
        // that case.
        if (medalsJA != null && medalsJA.length() > 0) {
            List<Medal> medals = new ArrayList<Medal>();
            for (int i = 0; i < medalsJA.length(); i++) {
                Medal m = new Medal();
                JSONObject medalJO = medalsJA.optJSONObject(i);
                // optInt and optString fall back to 0 and an empty string when a key is missing,
                // so incomplete entries are still stored with those defaults.
                m.setId(medalJO.optInt("medal_id"));
                m.setName(medalJO.optString("name"));
                m.setText(medalJO.optString("text"));
                // The order comes from the array position, so the third medal in the reply gets
                // order 2.
                m.setOrder(i);
                medals.add(m);
            }
            Medal.upsert(medals);
        }

        // ranks
        JSONArray ranksJA = systemSettingsJO.optJSONArray("ranks");
        if (ranksJA != null && ranksJA.length() > 0) {
            List<Rank> ranks = new ArrayList<Rank>();
            for (int i = 0; i < ranksJA.length(); i++) {
                Rank r = new Rank();
                // optJSONObject returns null for an entry that is not an object, and the next line
                // then throws, which the login step reports as an error.
                JSONObject rankJO = ranksJA.optJSONObject(i);
                r.setId(rankJO.optInt("rank_id"));
                r.setName(rankJO.optString("rank_name"));
                // The min and max of each point range are stored exactly as given; nothing checks
                // that min is below max or that the ranges of different ranks do not overlap.
                r.setMin(rankJO.optInt("point_range_min"));
                r.setMax(rankJO.optInt("point_range_max"));
                ranks.add(r);
            }
            Rank.upsert(ranks);
        }

        // giveaway stamp info
        JSONArray giveawayInfoJA = systemSettingsJO.optJSONArray("giveaway_info");
        if (giveawayInfoJA != null && giveawayInfoJA.length() > 0) {
            List<Giveaway> giveaways = new ArrayList<Giveaway>();
            for (int i = 0; i < giveawayInfoJA.length(); i++) {
                Giveaway g = new Giveaway();
                JSONObject giveawayJO = giveawayInfoJA.optJSONObject(i);
                // Each giveaway is keyed only by its stamp number and name; missing keys default
                // to 0 and an empty string.
                g.setStampNumber(giveawayJO.optInt("stamp_number"));
                g.setName(giveawayJO.optString("giveaway_name"));
                giveaways.add(g);
            }
            Giveaway.upsert(giveaways);
        }

        // pointInfo
        JSONObject pointInfoJO = systemSettingsJO.optJSONObject("point_info");
        // point_info is read without a null check, so a reply lacking it throws here; a missing
        // multiple key inside it sets that multiple to 0.
        SettingEngine.getInstance().setRecommendationMultiple(
                pointInfoJO.optInt("recommendation_multiple"));
        SettingEngine.getInstance().setFirstPostMultiple(pointInfoJO.optInt("first_post_multiple"));
    }
}
