/*
 * Stand-in for the SCPF push server (https://www2.xfarm.jp, set by the app's SCPFEngine) as the SCPF SDK
 * calls it: device registration (/v1/device/push), off-lists (/v1/device/offlist[/<ids>]), push logs
 * (/v1/device/log, /v1/device/logs) and the app's boot.json (/<app id>/boot.json). Devices are known by
 * their X-SCPF-TOKEN; the app by X-SCPF-APP-ID + X-SCPF-APP-KEY. Replies carry error_cd (0 = OK).
 */
package knavi.standin;

import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

final class ScpfServer implements StandIn.Site {

    static final String APP_ID = "YOUR_SCPF_APP_ID";
    static final String APP_KEY = "YOUR_SCPF_SECRET_KEY";

    static final int OK = 0;
    static final int ERROR_AUTH = 1;
    static final int ERROR_NOT_REGISTERED = 2;
    static final int ERROR_PARAMS = 3;

    private final World mWorld;
    private final Map<String, String> mApps = new java.util.HashMap<>();

    ScpfServer(World world) throws Exception {
        mWorld = world;
        mApps.put(APP_ID, APP_KEY);
        world.bootJson.put(APP_ID, new JSONObject().put("appId", APP_ID)
                .put("updatedAt", String.valueOf(System.currentTimeMillis() / 1000)).put("settings", new JSONArray()));
    }

    private static JSONObject reply(int code) throws Exception {
        return new JSONObject().put("error_cd", code);
    }

    @Override
    public boolean handle(Http h) throws Exception {
        synchronized (mWorld) {
            String[] p = h.under("/v1/device");
            if (p == null) {
                String[] boot = h.under("/");
                if (boot.length == 2 && boot[1].equals("boot.json") && h.is("GET")) {
                    JSONObject doc = mWorld.bootJson.get(boot[0]);
                    if (doc == null) {
                        return false;
                    }
                    h.json(doc);
                    return true;
                }
                return false;
            }
            String appId = h.header("X-SCPF-APP-ID");
            if (appId == null || !mApps.containsKey(appId) || !mApps.get(appId).equals(h.header("X-SCPF-APP-KEY"))) {
                h.json(401, reply(ERROR_AUTH).put("error_msg", "unknown app"));
                return true;
            }
            String token = h.header("X-SCPF-TOKEN");
            if (token == null || token.isEmpty()) {
                h.json(reply(ERROR_PARAMS).put("error_msg", "no device token"));
                return true;
            }
            World.Device device = mWorld.devices.get(token);
            String what = p.length > 0 ? p[0] : "";
            if (what.equals("push") && h.is("POST")) {
                if (device == null) {
                    device = new World.Device();
                    device.token = token;
                    mWorld.devices.put(token, device);
                }
                device.registered = true;
                device.mode = h.header("X-SCPF-MODE");
                device.params.putAll(h.params);
                h.json(reply(OK));
                return true;
            }
            if (device == null || !device.registered) {
                h.json(reply(ERROR_NOT_REGISTERED).put("error_msg", "device not registered"));
                return true;
            }
            if (what.equals("push") && h.is("DELETE")) {
                device.registered = false;
                h.json(reply(OK));
            } else if (what.equals("offlist") && p.length == 1 && h.is("GET")) {
                h.json(reply(OK).put("options", new JSONObject().put("background", new JSONArray(device.background))
                        .put("notification", new JSONArray(device.notification))));
            } else if (what.equals("offlist") && p.length == 2 && (h.is("POST") || h.is("DELETE"))) {
                String type = h.param("type", "");
                Set<Integer> list = type.equals("background") ? device.background
                        : type.equals("notification") ? device.notification : null;
                if (list == null && !h.is("DELETE")) {
                    h.json(reply(ERROR_PARAMS).put("error_msg", "type must be background or notification"));
                    return true;
                }
                for (String id : p[1].split(",")) {
                    try {
                        Integer n = Integer.valueOf(id.trim());
                        if (h.is("POST")) {
                            list.add(n);
                        } else if (list != null) {
                            list.remove(n);
                        } else { // Volley sends DELETE without a body: off both lists
                            device.background.remove(n);
                            device.notification.remove(n);
                        }
                    } catch (NumberFormatException e) {
                        h.json(reply(ERROR_PARAMS).put("error_msg", "bad id " + id));
                        return true;
                    }
                }
                h.json(reply(OK));
            } else if (what.equals("log") && h.is("POST")) {
                device.logs.add(new JSONObject(h.params));
                h.json(reply(OK));
            } else if (what.equals("logs") && h.is("POST")) {
                JSONArray logs = new JSONObject(h.bodyText()).optJSONArray("logs");
                if (logs == null) {
                    h.json(reply(ERROR_PARAMS).put("error_msg", "logs required"));
                    return true;
                }
                for (int i = 0; i < logs.length(); i++) {
                    device.logs.add(logs.getJSONObject(i));
                }
                h.json(reply(OK));
            } else {
                return false;
            }
            return true;
        }
    }
}
