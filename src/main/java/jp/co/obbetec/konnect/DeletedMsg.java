/*
 * Builds a SystemMsg for a deleted message, carrying its reason.
 */
package jp.co.obbetec.konnect;

class DeletedMsg extends SystemMsg {

	DeletedMsg(String msgId, String roomId, String reason) {
		super(msgId, roomId, null, null, null, null, new String[0], 4, 0, reason, 0, null);
	}
	
}
