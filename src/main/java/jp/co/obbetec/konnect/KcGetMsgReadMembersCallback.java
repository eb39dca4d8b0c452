/*
 * Turns a read-receipt response into one MsgReadMembers per message, each listing the users who
 * read it and when. The response-level readUpdateId is null if absent. It is stored in every entry
 * and also passed to onOK.
 */
package jp.co.obbetec.konnect;

import android.util.Pair;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 特定のルームの各メッセージを既読にしたユーザ一覧を受け取るコールバックです。
 */
abstract class KcGetMsgReadMembersCallback implements KcBaseCallback {

	@Override
	public void invoke(int errorCode, JSONObject obj) throws JSONException {
		if (errorCode == 0) {
			String readUpdateId = obj.optString("readUpdateId", null);
			List<MsgReadMembers> msgReadMembersList = new ArrayList<>();

			JSONArray msgsArray = obj.optJSONArray("msgs");
			for (int i = 0; i < msgsArray.length(); i++) {
				JSONObject dict = msgsArray.getJSONObject(i);
				String msgId = dict.optString("id", null);
				JSONArray userIdsAndTimestamps = dict.optJSONArray("userIdsAndTimestamps");
				// Messages without an id or a userIdsAndTimestamps array are skipped; an empty
				// array still yields an entry with no readers.
				if (msgId == null || userIdsAndTimestamps == null) continue;

				List<Pair<String, Date>> maUser = new ArrayList<>();
				for (int k = 0; k < userIdsAndTimestamps.length(); k++) {
					JSONObject dictUserIdAndTimestamp = userIdsAndTimestamps.getJSONObject(k);
					String userIdVal = dictUserIdAndTimestamp.optString("userId", null);
					// Long.MAX_VALUE marks a missing timestamp so the reader can be skipped; a
					// present value becomes a java.util.Date as milliseconds since the epoch.
					long timestampNum = dictUserIdAndTimestamp.optLong("timestamp", Long.MAX_VALUE);
					if (userIdVal == null || timestampNum == Long.MAX_VALUE) continue;

					maUser.add(new Pair(userIdVal, new Date(timestampNum)));
				}

				MsgReadMembers data = new MsgReadMembers();
				data.setMessageId(msgId);
				data.setReadUpdateId(readUpdateId);
				data.setUserIdDates(maUser);

				msgReadMembersList.add(data);
			}
			onOK(readUpdateId, msgReadMembersList);

		} else {
			onNG(errorCode);
		}
	}

	public abstract void onOK(String readUpdateId, List<MsgReadMembers> msgReadMembersList);
}
