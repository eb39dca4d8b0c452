/*
 * Stand-in for the collect service's servers: service.example (WebSocket /api/ws/: calendar + configuration
 * download, device registration, life-log upload; HTTP /api/web/: answer_num, submit_answer, questionnaire,
 * answer_status, schedule), the calendar host www2.calendar.example (/ku-dcs/web/schedule), the spot-service
 * WebSocket (spot-service.example /ws/: spot_info_request, vote) and the plain web pages the app opens
 * (www.contact-site.example contact forms, walkapp.example survey).
 */
package knavi.standin;

import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.TimeZone;

import org.eclipse.jetty.websocket.api.Callback;
import org.eclipse.jetty.websocket.api.Session;
import org.json.JSONArray;
import org.json.JSONObject;

public final class ServiceServer implements StandIn.Site {

    static final String WS_PATH = "/api/ws/";
    static final String SPOT_WS_PATH = "/ws/";

    private final World mWorld;

    ServiceServer(World world) throws Exception {
        mWorld = world;
        world.configuration = configuration();
        world.calendar = calendar();
    }

    // ------------------------------------------------------------------ documents

    private static JSONObject configuration() throws Exception {
        String ws = "wss://service.example/api/ws/";
        String web = "https://service.example/api/web/";
        return new JSONObject().put("version", "1").put("prompt_questionnaire_time", "17:00")
                .put("url_download_calendar_websocket", ws).put("url_download_calendar_http", web + "schedule")
                .put("url_upload_log_data_websocket", ws)
                .put("url_web_design_converter_frequency_http", web + "answer_num")
                .put("url_web_design_converter_frequency_websocket", ws)
                .put("url_web_design_converter_vote_http", web + "submit_answer")
                .put("url_web_design_converter_vote_websocket", ws)
                .put("url_questionnaire_http", web + "questionnaire")
                .put("url_questionnaire_exists_status_http", web + "answer_status")
                .put("host_name_ntp_server", "ntp.example")
                .put("interval_judge", 60000).put("interval_adjust_time", 7200000)
                .put("interval_scan_ble_pace_high", 10000).put("interval_scan_ble_pace_low", 60000)
                .put("interval_scan_wifi_ap_pace_high", 30000).put("interval_scan_wifi_ap_pace_low", 300000)
                .put("interval_detect_geolocation_pace_high", 10000)
                .put("interval_detect_geolocation_pace_low", 60000)
                .put("interval_download_calendar", 7200000).put("interval_upload_log_data", 7200000)
                .put("scan_ble_strict_mode", false).put("always_stay_in_detect_area", false)
                .put("priority_detect_geolocation_pace_high", "high")
                .put("priority_detect_geolocation_pace_low", "balanced")
                .put("expiration_time_geolocation", 300000).put("expiration_time_ble", 60000)
                .put("expiration_time_wifi_ap", 300000).put("limit_number_free_photo_mapping", 100)
                .put("detect_area", new JSONArray().put(new JSONObject().put("name", "Kyoto").put("left", 135.551694)
                        .put("top", 34.873255).put("right", 135.881284).put("bottom", 35.324928)))
                .put("whitelist_ble", new JSONArray().put(new JSONObject().put("uuid", World.BEACON_UUID)
                        .put("name", "spot beacons").put("major", new JSONArray().put("*"))
                        .put("minor", new JSONArray().put("*")).put("min_rssi", -90)))
                .put("whitelist_wifi_ap", new JSONArray().put(new JSONObject().put("ssid", "*")
                        .put("bssid", new JSONArray().put("*")).put("min_rssi", -80)));
    }

    /** the field survey: every day from the start of this month for 90 days, 9:00-18:00 JST */
    private static JSONObject calendar() throws Exception {
        TimeZone jst = TimeZone.getTimeZone("Asia/Tokyo");
        Calendar c = Calendar.getInstance(jst);
        c.set(Calendar.DAY_OF_MONTH, 1);
        SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd");
        day.setTimeZone(jst);
        JSONArray days = new JSONArray();
        String start = day.format(c.getTime());
        String end = start;
        for (int i = 0; i < 90; i++) {
            end = day.format(c.getTime());
            days.put(new JSONObject().put("date", end).put("start", "9:00").put("end", "18:00"));
            c.add(Calendar.DAY_OF_MONTH, 1);
        }
        return new JSONObject().put("version", "1").put("start", start + " 00:00:00+0900")
                .put("end", end + " 23:59:59+0900").put("business_day_group_array", new JSONArray()
                        .put(new JSONObject().put("tag", "field_survey").put("business_day_array", days)));
    }

    private JSONObject calendarDocument() throws Exception {
        return new JSONObject().put("configuration", mWorld.configuration)
                .put("field_survey_calendar", mWorld.calendar);
    }

    private JSONObject spotInfo(String spotId, String requestId) throws Exception {
        JSONObject answers = new JSONObject();
        for (String q : new String[] { "q1", "q2" }) {
            int yes = 0;
            int no = 0;
            for (int a : mWorld.votes.getOrDefault(spotId + "/" + q, new HashMap<>()).values()) {
                yes += a == 1 ? 1 : 0;
                no += a == 2 ? 1 : 0;
            }
            answers.put(q, new JSONArray().put(yes).put(no));
        }
        return new JSONObject().put("spot_id", spotId).put("request_id", requestId).put("answer_num", answers);
    }

    /** @return an error text, "" when the vote was taken */
    private String vote(String userId, String spotId, String q, int answer) {
        if (userId == null || !mWorld.spots.containsKey(spotId)) {
            return "unknown spot";
        }
        if (answer != 1 && answer != 2) {
            return "answer must be 1 or 2";
        }
        mWorld.votes.computeIfAbsent(spotId + "/" + q, k -> new HashMap<>()).put(userId, answer);
        return "";
    }

    // ------------------------------------------------------------------ HTTP

    @Override
    public boolean handle(Http h) throws Exception {
        synchronized (mWorld) {
            String key = h.host + h.path;
            switch (key) {
                case "service.example/api/web/schedule":
                case "www2.calendar.example/ku-dcs/web/schedule":
                    h.json(calendarDocument());
                    return true;
                case "service.example/api/web/answer_num":
                    h.json(spotInfo(h.param("spot_id", ""), h.param("request_id", "")));
                    return true;
                case "service.example/api/web/submit_answer":
                    String q = h.param("q1") != null ? "q1" : "q2";
                    h.json(new JSONObject().put("error", vote(h.param("user_id"), h.param("spot_id", ""), q,
                            h.intParam(q, 0))).put("request_id", h.param("request_id", "")));
                    return true;
                case "service.example/api/web/answer_status":
                    h.json(new JSONObject().put("answer_status",
                            mWorld.questionnaireAnswered.contains(h.param("user_id", ""))));
                    return true;
                case "service.example/api/web/questionnaire":
                    if (h.is("POST")) {
                        mWorld.questionnaireAnswered.add(h.param("user_id", ""));
                        mWorld.pageForms.add(new HashMap<>(h.params));
                        h.text(200, "text/html", page("ありがとうございました", "<p>ご回答を受け付けました。</p>"));
                    } else {
                        h.text(200, "text/html", page("アンケート", form("/api/web/questionnaire", h.param("user_id", ""),
                                "満足度 (1-5)", "satisfaction")));
                    }
                    return true;
                case "walkapp.example/survey":
                    return webForm(h, "Survey", "/survey", "comment");
                default:
                    if (h.host.equals("www.contact-site.example") && h.path.matches("/navi_contact_(en|ja|ko|zh)\\.html")) {
                        return webForm(h, "Contact us", h.path, "message");
                    }
                    return false;
            }
        }
    }

    private boolean webForm(Http h, String title, String action, String field) {
        if (h.is("POST")) {
            mWorld.pageForms.add(new HashMap<>(h.params));
            h.text(200, "text/html", page(title, "<p>Thank you.</p>"));
        } else {
            h.text(200, "text/html", page(title, form(action, "", field, field)));
        }
        return true;
    }

    private static String page(String title, String body) {
        return "<!DOCTYPE html><html><head><meta charset=\"UTF-8\"><title>" + title + "</title></head><body><h1>"
                + title + "</h1>" + body + "</body></html>";
    }

    private static String form(String action, String userId, String label, String field) {
        return "<form method=\"post\" action=\"" + action + "\"><input type=\"hidden\" name=\"user_id\" value=\""
                + userId + "\"><label>" + label + " <input name=\"" + field + "\"></label>"
                + " <input type=\"email\" name=\"mail\"><button type=\"submit\">送信</button></form>";
    }

    // ------------------------------------------------------------------ WebSockets

    Object newSocket() {
        return new Socket();
    }

    /** one WebSocket of the collect service (calendar, upload, spot info, vote) */
    public final class Socket implements Session.Listener.AutoDemanding {
        private Session mSession;
        private JSONObject mUpload; // the log_upload_request waiting for its data

        @Override
        public void onWebSocketOpen(Session session) {
            mSession = session;
        }

        @Override
        public void onWebSocketText(String text) {
            try {
                text(text);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onWebSocketBinary(ByteBuffer payload, Callback callback) {
            byte[] data = new byte[payload.remaining()];
            payload.get(data);
            callback.succeed();
            try {
                binary(data);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        private void text(String text) throws Exception {
            JSONObject in;
            try {
                in = new JSONObject(text);
            } catch (Exception e) {
                return;
            }
            String requestId = in.optString("request_id");
            JSONObject out = null;
            synchronized (mWorld) {
                switch (in.optString("message_type")) {
                    case "calendar_request":
                        out = calendarDocument().put("message_type", "calendar_result").put("request_id", requestId);
                        break;
                    case "register_device_info":
                        mWorld.deviceInfos.put(in.optString("user_id"), in);
                        out = new JSONObject().put("message_type", "register_device_successful")
                                .put("request_id", requestId);
                        break;
                    case "log_upload_request":
                        mUpload = in;
                        out = new JSONObject().put("message_type", "log_upload_ack").put("request_id", requestId);
                        break;
                    case "spot_info_request":
                        out = spotInfo(in.optString("spot_id"), requestId).put("message_type", "spot_info_result");
                        break;
                    case "vote":
                        String q = "metaphor".equals(in.optString("type")) ? "q2" : "q1";
                        out = new JSONObject().put("message_type", "vote_result").put("request_id", requestId)
                                .put("error", vote(in.optString("user_id", null), in.optString("spot_id"), q,
                                        in.optInt("answer")));
                        break;
                    default:
                        out = new JSONObject().put("message_type", "error").put("request_id", requestId)
                                .put("error", "unknown message_type");
                }
            }
            send(out);
        }

        private void binary(byte[] data) throws Exception {
            JSONObject out;
            synchronized (mWorld) {
                if (mUpload == null) {
                    out = new JSONObject().put("message_type", "log_upload_successful").put("error", "no log_upload_request");
                } else if (mUpload.optLong("data_length", -1) != data.length) {
                    out = new JSONObject().put("message_type", "log_upload_successful")
                            .put("request_id", mUpload.optString("request_id"))
                            .put("error", "data_length " + mUpload.optLong("data_length") + " but " + data.length + " bytes");
                } else {
                    mWorld.lifeLogs.add(data);
                    out = new JSONObject().put("message_type", "log_upload_successful")
                            .put("request_id", mUpload.optString("request_id")).put("error", "");
                }
                mUpload = null;
            }
            send(out);
        }

        private void send(JSONObject out) {
            if (mSession != null && mSession.isOpen()) {
                mSession.sendText(out.toString(), Callback.NOOP);
            }
        }
    }
}
