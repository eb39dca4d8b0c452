/*
 * System message for a user joining a room; the inviter's ID is passed in the body slot, so
 * getInviterId returns body.
 */
package jp.co.obbetec.konnect;

public class JoinedMsg extends SystemMsg {

	JoinedMsg(final String id, final String roomId, final String userId, final String inviterUserId) {
		super(id, roomId, userId, inviterUserId, null, null, new String[0],
				1, 0, null, 0, null);
	}

	/**
	 * @return userId
	 */
	@Override
	public String getUserId() {
		return super.getUserId();
	}
	
	/**
	 * @return inviterUserId
	 */
	public String getInviterId() {
		return body;
	}
}
