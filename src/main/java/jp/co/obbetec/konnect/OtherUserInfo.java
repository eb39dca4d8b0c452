/*
 * Holds another user's status, read once from a JSON object and exposed through getters.
 */
package jp.co.obbetec.konnect;

import org.json.JSONException;
import org.json.JSONObject;

public class OtherUserInfo {
    private final String userId;
    private final boolean exist;
    private final boolean everLoggedIn;
    private final boolean chatEnabled;
    private final int lastLoggedIn;
    private final int lastLoggedOut;

    /**
     * userId, exist, everLoggedIn and chatEnabled are required, and a missing one throws
     * JSONException. The two login times default to 0 when absent.
     */
    OtherUserInfo(JSONObject obj) throws JSONException {
        this.userId = obj.getString("userId");
        this.exist = obj.getBoolean("exist");
        this.everLoggedIn = obj.getBoolean("everLoggedIn");
        this.chatEnabled = obj.getBoolean("chatEnabled");
        this.lastLoggedIn = obj.optInt("lastLoggedIn", 0);
        this.lastLoggedOut = obj.optInt("lastLoggedOut", 0);
    }

    public String getUserId() {
        return userId;
    }
    public boolean exists() {
        return exist;
    }
    public boolean isEverLoggedIn() {
        return everLoggedIn;
    }
    public boolean isChatEnabled() {
        return chatEnabled;
    }
    public int getLastLoggedIn() {
        return lastLoggedIn;
    }
    public int getLastLoggedOut() {
        return lastLoggedOut;
    }
}
