/*
 * Sends two kinds of HTTP GET query to a web design converter service. requestFrequency fetches
 * spot information, and requestVote submits a questionnaire answer. Each request uses its own
 * HttpClientExt callback object, which passes the reply to the Callbacks listener. Votes are
 * stored in mVoteInfoMap under a request id built from the current date-time string, and removed
 * when a reply carrying that id arrives. When a reply arrives as null, each callback builds a
 * fixed JSON substitute and reports it as a normal result. The timer run does no work, so all
 * activity starts from the two public request methods.
 */
package jp.co.garrebex.knavi.service.task;

import android.content.Context;

import java.net.URI;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;

import jp.co.garrebex.knavi.service.ConfigurationManager;
import jp.co.garrebex.knavi.service.Util;
import jp.co.garrebex.knavi.service.transport.HttpClientExt;
import jp.co.garrebex.knavi.service.transport.HttpsClientExt;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Webデザインコンバータクラス.
 */
public class WebDesignConverterHttpTask extends BaseTask {
    /**
     * Prefix passed as the tag of every log line written by this task.
     */
    public static final String TAG = "[WDC(H)]";

    /**
     * 呼び出し先インターフェース.
     */
    public interface Callbacks extends BaseTask.Callbacks {

        /**
         * スポット情報受信.
         * @param result True(受信成功)/False(受信失敗)
         * @param spotInfo スポット情報JSON(Strings)
         */
        public void onSpotInfoReceived(boolean result , String spotInfo);

        /**
         * アンケート送信完了.
         */
        public void onVoteCompleted();
    }

    /**
     * One submitted answer, keyed in mVoteInfoMap by its request id.
     */
    private class VoteInfo {
        public String mSpotId;
        public String mType;
        public int mAnswer;
        public long mAnswered;
        public String mRequestId;
        public VoteInfo(String spotId, String type, int answer, long answered, String requestId) {
            mSpotId = spotId;
            mType = type;
            mAnswer = answer;
            mAnswered = answered;
            mRequestId = requestId;
        }
    }

    private HttpClientExt mHttpClient;
    private HttpsClientExt mHttpsClient;
    /**
     * Pending votes awaiting a reply; puts are synchronized on the map itself.
     */
    private Map<String, VoteInfo> mVoteInfoMap = new HashMap<String, VoteInfo>();

    /**
     * Request id of the most recent vote, used only when a null vote reply is replaced by a
     * substitute.
     */
    private String mTestRequestId = "";

    @Override
    public boolean initialize(Context context, Timer timer, BaseTask.Callbacks callbacks, int action) {
        d(TAG, "initialize : start");

        // No timer registration happens here, unlike the upload task, so run is never scheduled by
        // this method.
        super.initialize(context, timer, callbacks, action);

        d(TAG, "initialize : end");
        return true;
    }

    @Override
    public void run() {
        d(TAG, "run : nop");
    }

    public void requestFrequency(String spotId, String requestId) {

        try {
            String url = ConfigurationManager.getUrlWebDesignConverterFrequencyHttp();

            // Values are appended without URL encoding; characters not allowed in a URI make new
            // URI throw, which is printed by the catch, and no callback then fires.
            url += "?user_id=";
            url += ConfigurationManager.getUserId();

            url += "&spot_id=";
            url += spotId;

            url += "&request_id=";
            url += requestId;

            URI uri = new URI(url);

            i(TAG, "@test[2] : " + url);

            // mHttpClient is replaced on each call and is shared with requestVote, so it refers
            // only to the latest request.
            mHttpClient = new HttpClientExt(mGetSpotCallbacks);
            mHttpClient.getJson(uri.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private HttpClientExt.Callbacks mGetSpotCallbacks = new HttpClientExt.Callbacks() {

        @Override
        public void onExternalFileReceived(String spotInfo) {
            i(TAG, "GetSpotCallbacks.onExternalFileReceived : start [" + spotInfo + "]");

            // 受信データが無い場合はテスト用のスポット情報を使う
            if (spotInfo == null) {
            	// The substitute carries spot_id and answer_num, where q1 and q2 are each arrays
            	// of two fixed numbers.
            	try {
            		JSONObject spotInfoJson = new JSONObject();
                    spotInfoJson.put("spot_id", "atc_test0001");

                    JSONObject answerNumJson = new JSONObject();
                    {
                        JSONArray q1 = new JSONArray();
                        q1.put(34);
                        q1.put(8);
                        answerNumJson.put("q1", q1);
                    }

                    {
                        JSONArray q2 = new JSONArray();
                        q2.put(0);
                        q2.put(0);
                        answerNumJson.put("q2", q2);
                    }

                    spotInfoJson.put("answer_num", answerNumJson);

                    spotInfo = spotInfoJson.toString();
            	} catch (JSONException e) {

            	}
            }

            // spotInfo is still null here only if building the substitute failed; in that case the
            // listener is not called at all.
            if (spotInfo != null) {
                if (mCallbacks != null) {
                    ((Callbacks) mCallbacks).onSpotInfoReceived(true, spotInfo);
                }
            }
            d(TAG, "GetSpotCallbacks.onExternalFileReceived : end");
        }

        @Override
        public void onHttpError() {
            d(TAG, "GetSpotCallbacks.onHttpError : start");

            // Failure is reported as false with null spot info.
            if (mCallbacks != null) {
                ((Callbacks) mCallbacks).onSpotInfoReceived(false, null);
            }
            d(TAG, "GetSpotCallbacks.onHttpError : end");
        }
    };


    /**
     * アンケート送信処理
     * @param spotId    スポットID
     * @param type      アンケート種別
     * @param answer    回答
     * @param answered  解答日時
     */
    public void requestVote(String spotId, String type, int answer, long answered) {

        // Votes made within the same date-time string value share an id, so the later vote
        // overwrites the earlier entry in the map.
        String requestId = Util.getDateTimeStringShort();

        VoteInfo voteInfo = new VoteInfo(spotId, type, answer, answered, requestId);

        synchronized (mVoteInfoMap) {
            mVoteInfoMap.put(requestId, voteInfo);
        }

        mTestRequestId = requestId;

        try {
            String url = ConfigurationManager.getUrlWebDesignConverterVoteHttp();

            url += "?user_id=";
            url += ConfigurationManager.getUserId();

            url += "&spot_id=";
            url += spotId;

            url += "&lang=";
            url += Util.getLocaleId();

            // The type selects the query key: type "digest" with answer 3 gives &q1=3, and any
            // other type with answer 3 gives &q2=3.
            if ("digest".equals(type)) {
                url += "&q1=";
            } else {
                url += "&q2=";
            }
            url += String.valueOf(answer);

            url += "&request_id=";
            url += requestId;

            i(TAG, "@test[5] : " + url);

            URI uri = new URI(url);
            mHttpClient = new HttpClientExt(mVoteCallbacks);
            mHttpClient.getJson(uri.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private HttpClientExt.Callbacks mVoteCallbacks = new HttpClientExt.Callbacks() {

        @Override
        public void onExternalFileReceived(String replyString) {
            i(TAG, "VoteCallbacks.onExternalFileReceived : start [" + replyString + "]");

            // 受信データが無い場合はテスト用の応答を使う
            if (replyString == null) {
                JSONObject replyJson;
                try {
                    replyJson = new JSONObject();
                    replyJson.put("error", "");
                    // The substitute echoes the latest request id, so the handler below removes
                    // the most recent vote from the map.
                    replyJson.put("request_id", mTestRequestId);

                    replyString = replyJson.toString();
                } catch (JSONException e) {
                }
            }

            if (replyString != null) {
                try {
                    JSONObject reply = new JSONObject(replyString);
                    if (reply.has("request_id")) {
                        String requestId = reply.getString("request_id");

                        // A reply without request_id leaves the entry in the map, but completion
                        // is still reported.
                        mVoteInfoMap.remove(requestId);
                    }

                    if (mCallbacks != null) {
                        ((Callbacks) mCallbacks).onVoteCompleted();
                    }

                } catch (JSONException e) {
                    // If the reply is not valid JSON, the error is logged and onVoteCompleted is
                    // not called.
                    e(TAG, e.getMessage(), e);
                }
            }

            d(TAG, "VoteCallbacks.onExternalFileReceived : end");
        }

        @Override
        public void onHttpError() {
            d(TAG, "VoteCallbacks.onHttpError : start");

            // An HTTP error does not notify the listener, and the vote stays in mVoteInfoMap.
            if (mCallbacks != null) {
            }
            d(TAG, "VoteCallbacks.onHttpError : end");
        }
    };
}
