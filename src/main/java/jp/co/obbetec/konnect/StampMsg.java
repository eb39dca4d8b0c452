/*
 * A stamp message, whose stamp code is kept in the shared data field and read back by getCode.
 */
package jp.co.obbetec.konnect;

/**
 * StampMsgクラス
 * チャット上でのスタンプのメッセージに対応
 *
 */
public class StampMsg extends UserMsg {
    StampMsg(String id, String roomId, String userId, String text, String stampCode, String[] toUsers, int readCount, String extra) {
        super(id, roomId, userId, text, Msg.TYPE_STAMP, stampCode, toUsers, Msg.SYSTEM_MSG_NONE, 0, null, readCount, extra);
    }

    public StampMsg(String roomId, String senderId, String code, String text, String[] toUsers, String extra) {
        // Leaves the id null and the read count 0. The argument order here puts code before text.
        this(null, roomId, senderId, text, code, toUsers, 0, extra);
    }

    public String getCode() {
        return super.getData();
    }
}
