/*
 * A read notice: system kind user-read, holding the reader, the origin message and the read value,
 * with an empty recipient array.
 */
package jp.co.obbetec.konnect;

class ReadMsg extends SystemMsg {
    ReadMsg(String id, String roomId, String userId, String originMsg, int read) {
        super(id, roomId, userId, null, null, null, new String[0], SYSTEM_MSG_USER_READ, read, originMsg, 0, null);
    }

    @Override
    public String getUserId() {
        return super.getUserId();
    }
}
