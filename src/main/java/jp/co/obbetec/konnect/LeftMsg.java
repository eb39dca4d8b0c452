/*
 * System message for a user leaving a room, carrying only the message ID, room ID and user ID.
 */
package jp.co.obbetec.konnect;

public class LeftMsg extends SystemMsg {

	LeftMsg(final String id, final String roomId, final String userId) {
		super(id, roomId, userId, null, null, null, new String[0],
				2, 0, null, 0, null);
	}

	/**
	 * @return userId
	 */
	@Override
	public String getUserId() {
		return super.getUserId();
	}
}
