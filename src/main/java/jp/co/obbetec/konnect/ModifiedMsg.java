/*
 * System message carrying a replacement body, data, recipients and extra, along with originMsgId,
 * and a null user ID.
 */
package jp.co.obbetec.konnect;

class ModifiedMsg extends SystemMsg {
	ModifiedMsg(final String id, final String roomId, final String newBody,
			final String newData, final String[] newToUsers, final String originMsgId,
			final String newExtra) {
		super(id, roomId, null, newBody, null, newData, newToUsers,
				5, 0, originMsgId, 0, newExtra);
	}
}
