/*
 * Holds a room id and another user's id, both set once at construction.
 */
package jp.co.obbetec.konnect;

class PrivateRoomSubscriber {
    private String roomId;
    private String otherUserId;

    public PrivateRoomSubscriber(String roomId, String otherUserId) {
        this.roomId = roomId;
        this.otherUserId = otherUserId;
    }

    public String getRoomId() {
        return roomId;
    }
    public String getOtherUserId() {
        return otherUserId;
    }

    @Override
    public String toString() {
        return "{roomId: " + this.roomId + ", "
            + "otherUserId: " + this.otherUserId + "}";
    }
}
