/*
 * Stand-in for the PDS / OpenAM-style login server (https://pds-server.example/): anonymous account
 * creation, the two-step JSON authenticate, and the OAuth2 authorize step, which redirects (303) to the
 * UMS generate_token servlet; that answers the access token and the system settings.
 */
package knavi.standin;

import org.json.JSONArray;
import org.json.JSONObject;

final class PdsServer implements StandIn.Site {

    private final World mWorld;
    /** authorization code -> user id */
    private final java.util.Map<String, String> mCodes = new java.util.HashMap<>();

    PdsServer(World world) {
        mWorld = world;
    }

    @Override
    public boolean handle(Http h) throws Exception {
        synchronized (mWorld) {
            switch (h.path) {
                case "/pds/pdsfunction/anonymousCreatePDS":
                    return h.is("POST") && createAccount(h);
                case "/pds/json/authenticate":
                    return h.is("POST") && authenticate(h);
                case "/pds/oauth2/authorize":
                    return h.is("POST") && authorize(h);
                case "/ku-proxy/ums/ums/servlet/generate_token":
                    return generateToken(h);
                default:
                    return false;
            }
        }
    }

    private boolean createAccount(Http h) throws Exception {
        String password = new JSONObject(h.bodyText()).optString("password");
        if (password.isEmpty()) {
            h.json(400, new JSONObject().put("code", 400).put("message", "password is required"));
            return true;
        }
        World.Account a = new World.Account();
        a.userId = java.util.UUID.randomUUID().toString();
        a.password = password;
        mWorld.accounts.put(a.userId, a);
        h.json(new JSONObject().put("user_id", a.userId));
        return true;
    }

    private boolean authenticate(Http h) throws Exception {
        String text = h.bodyText().trim();
        if (text.isEmpty()) { // step 1: the callbacks to fill in
            JSONArray callbacks = new JSONArray()
                    .put(callback("NameCallback", "User Name:", "IDToken1"))
                    .put(callback("PasswordCallback", "Password:", "IDToken2"));
            h.json(new JSONObject().put("authId", World.token()).put("template", "").put("stage", "DataStore1")
                    .put("callbacks", callbacks));
            return true;
        }
        // step 2: the filled-in callbacks
        JSONArray callbacks = new JSONObject(text).optJSONArray("callbacks");
        String user = value(callbacks, 0);
        String password = value(callbacks, 1);
        World.Account a = mWorld.accounts.get(user);
        if (a == null || !a.password.equals(password)) {
            h.json(401, new JSONObject().put("code", 401).put("reason", "Unauthorized")
                    .put("message", "Authentication Failed"));
            return true;
        }
        a.tokenId = World.token();
        h.json(new JSONObject().put("tokenId", a.tokenId).put("successUrl", "/pds/console"));
        return true;
    }

    private static JSONObject callback(String type, String prompt, String name) throws Exception {
        return new JSONObject().put("type", type)
                .put("output", new JSONArray().put(new JSONObject().put("name", "prompt").put("value", prompt)))
                .put("input", new JSONArray().put(new JSONObject().put("name", name).put("value", "")));
    }

    private static String value(JSONArray callbacks, int i) {
        try {
            return callbacks.getJSONObject(i).getJSONArray("input").getJSONObject(0).getString("value");
        } catch (Exception e) {
            return null;
        }
    }

    private boolean authorize(Http h) throws Exception {
        String tokenId = cookie(h.header("Cookie"), "iPlanetDirectoryPro");
        World.Account account = null;
        for (World.Account a : mWorld.accounts.values()) {
            if (a.tokenId != null && a.tokenId.equals(tokenId)) {
                account = a;
            }
        }
        if (account == null) {
            h.json(401, new JSONObject().put("error", "access_denied").put("error_description", "not logged in"));
            return true;
        }
        if (!"ums".equals(h.param("client_id")) || !"code".equals(h.param("response_type"))) {
            h.json(400, new JSONObject().put("error", "invalid_request"));
            return true;
        }
        if (!"Allow".equals(h.param("decision"))) {
            // Unlike an OAuth2 authorization server, both redirects in this stub accept any
            // redirect_uri without checking it against a registered one. They also drop the state
            // parameter and always append "?", even when redirect_uri already has a query.
            h.redirect(303, h.param("redirect_uri") + "?error=access_denied");
            return true;
        }
        String code = World.token();
        mCodes.put(code, account.userId);
        h.redirect(303, h.param("redirect_uri") + "?code=" + code + "&scope=openid");
        return true;
    }

    private boolean generateToken(Http h) throws Exception {
        String userId = mCodes.remove(h.param("code", ""));
        if (userId == null) {
            h.json(new JSONObject().put("result", false).put("error", "invalid_grant"));
            return true;
        }
        World.Account a = mWorld.accounts.get(userId);
        a.accessToken = World.token();
        mWorld.member(userId);
        h.json(new JSONObject().put("result", true).put("access_token", a.accessToken)
                .put("system_settings", mWorld.systemSettings()));
        return true;
    }

    private static String cookie(String header, String name) {
        if (header != null) {
            for (String part : header.split(";")) {
                String[] kv = part.trim().split("=", 2);
                if (kv.length == 2 && kv[0].equals(name)) {
                    return kv[1];
                }
            }
        }
        return null;
    }
}
