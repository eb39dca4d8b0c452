/*
 * Builds Msg objects for one room from parallel JSON arrays, one index per message. The roomId
 * field must be set before invoke runs, because the response carries no room and every message
 * takes that value. msgIds, msgUserIds, msgBodies and msgSystems are required, and the other
 * arrays are optional.
 */
package jp.co.obbetec.konnect;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 最新のメッセージを拾ってくるためのコールバックです。
 */
abstract class KcGetLatestMsgsCallback implements KcBaseCallback {
	/**
	 * 生成するメッセージのルームIDです。
	 */
	public String roomId;

	@Override
	public void invoke(int errorCode, JSONObject data) throws JSONException {
		if (errorCode == 0) {
			final List<String> msgIds = Util.convertJSONStringArray(data.getJSONArray("msgIds"));
			final List<String> msgUserIds = Util.convertJSONStringArray(data.getJSONArray("msgUserIds"));
			final List<String> msgBodies = Util.convertJSONStringArray(data.getJSONArray("msgBodies"));
			final List<Integer> msgSystems = Util.convertJSONIntegerArray(data.getJSONArray("msgSystems"));
			// Null marks an absent optional array; the loop then uses "" for strings and 0 for
			// read counts.
			List<String> msgTypes = null,
					msgData = null,
					msgToUsers = null;
			List<Integer> msgReads = null;
			List<String> msgOriginMsgs = null;
			List<String> msgExtras = null;
			if (data.has("msgTypes")) {
				msgTypes = Util.convertJSONStringArray(data.getJSONArray("msgTypes"));
			}
			if (data.has("msgData")) {
				msgData = Util.convertJSONStringArray(data.getJSONArray("msgData"));
			}
			if (data.has("msgToUsers")) {
				msgToUsers = Util.convertJSONStringArray(data.getJSONArray("msgToUsers"));
			}
			if (data.has("msgReads")) {
				msgReads = Util.convertJSONIntegerArray(data.getJSONArray("msgReads"));
			}
			if (data.has("msgOriginMsgs")) {
				msgOriginMsgs = Util.convertJSONStringArray(data.getJSONArray("msgOriginMsgs"));
			}
			if (data.has("msgExtras")) {
				msgExtras = Util.convertJSONStringArray(data.getJSONArray("msgExtras"));
			}

			List<Msg> msgs = new ArrayList<>();
			// Every present array is read at index i, so each must be at least as long as msgIds,
			// or get throws IndexOutOfBoundsException.
			for (int i = 0; i < msgIds.size(); i++) {
				msgs.add(Msg.createMsg(
						msgIds.get(i),
						roomId,
						msgUserIds.get(i),
						msgBodies.get(i),
						msgTypes == null ? "" : msgTypes.get(i),
						msgData == null ? "" : msgData.get(i),
						Util.split(msgToUsers == null ? "" : msgToUsers.get(i), ","),
						msgSystems.get(i),
						msgReads == null ? 0 : msgReads.get(i),
						msgOriginMsgs == null ? "" : msgOriginMsgs.get(i),
						0,
						msgExtras == null ? "" : msgExtras.get(i)
						));
			}
			onOK(msgs);
		} else {
			onNG(errorCode);
		}
	}

	/**
	 * 最新のメッセージを取得した時に呼び出されます。
	 * 
	 * @param msgs 特定のルームに関する最新のメッセージ。
	 */
	public abstract void onOK(List<Msg> msgs);
}
