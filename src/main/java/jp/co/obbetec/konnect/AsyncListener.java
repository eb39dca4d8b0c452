package jp.co.obbetec.konnect;

import android.util.Pair;

import java.util.Date;
import java.util.List;

/**
 * Asynchronousにサーバからデータを受け取るためのリスナ
 */
interface AsyncListener {
	/**
	 * サーバとの接続が開始されたことを通知
	 */
	void onOpen();

	/**
	 * サーバとの接続が終了したことを通知
	 */
	void onClose();

	/**
	 * メッセージをサーバから受信したときに呼ばれる
	 * @param msg
	 */
	void onChat(Msg msg);

	/**
	 * 既読ステータスが更新されたことを通知
	 * @param roomId 既読通知を送ってきたroomId
	 * @param msgId  メッセージid
	 * @param myUid  自分自身のuid
	 * @param members 既読したメンバーと既読日時の組のリスト
	 */
	void onMsgReadMembersChanged(String roomId, String msgId, String myUid, List<Pair<String, Date>> members);

	/**
	 * プライベートルームで、ユーザーがルームに追加されたことを通知
	 * @param roomId
	 * @param userId
	 * @param isOwner
	 * @param name
	 */
	void onPrivateRoomUserAdded(String roomId, String userId, boolean isOwner, String name);

	/**
	 * プライベートルームで、ユーザーがルームから削除されたことを通知
	 * @param roomId
	 * @param userId
	 */
	void onPrivateRoomUserRemoved(String roomId, String userId);

	/**
	 * プライベートルームの情報が更新されたことを通知
	 * @param roomId
	 * @param info
	 */
	void onPrivateRoomInfoUpdated(String roomId, RoomInfo info);

	/**
	 * プライベートルームに自分自身が加わったことを通知
	 * @param roomId
	 * @param isOwner
	 * @param roomName
	 * @param userIds
	 */
	void onPrivateRoomMeAdded(String roomId, boolean isOwner, boolean isNotify,
			String roomName, String description,
			List<String> userIds, List<Boolean> userOnlineFlags, String lastMsgId);


	/**
	 * プライベートルームのユーザーがオンラインになったことを通知
	 * @param roomId
	 * @param userId
	 */
	void onPrivateRoomUserOnline(String roomId, String userId);

	/**
	 * プライベートルームのユーザーがオフラインになったことを通知
	 * @param roomId
	 * @param userId
	 */
	void onPrivateRoomUserOffline(String roomId, String userId);
}
