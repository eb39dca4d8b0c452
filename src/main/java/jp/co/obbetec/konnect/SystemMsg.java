/*
 * Base for system messages; it forwards every field unchanged to Msg.
 */
package jp.co.obbetec.konnect;

public abstract class SystemMsg extends Msg {
    SystemMsg(String id, String roomId, String userId, String body, String type, String data, String[] toUsers, int system, int read, String originMsg, int readCount, String extra) {
        super(id, roomId, userId, body, type, data, toUsers, system, read, originMsg, readCount, extra);
    }
}
