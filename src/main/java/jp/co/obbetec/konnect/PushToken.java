/*
 * Holds a push token and whether it is registered, both set once at construction and shown by
 * toString.
 */
package jp.co.obbetec.konnect;

class PushToken {
    private String token;
    private boolean registered;

    public PushToken(String token, boolean registered) {
        this.token = token;
        this.registered = registered;
    }

    public String getToken() {
        return token;
    }
    public boolean isRegistered() {
        return registered;
    }

    @Override
    public String toString() {
        return "{token: " + this.token + ", "
            + "registered: " + this.registered + "}";
    }
}
