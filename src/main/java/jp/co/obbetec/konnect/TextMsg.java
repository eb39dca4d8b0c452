/*
 * A plain text message, typed as text, with system kind none.
 */
package jp.co.obbetec.konnect;

/**
 * TextMsgクラス
 * チャット上でのテキストメッセージに対応
 *
 */
public class TextMsg extends UserMsg {
    TextMsg(String id, String roomId, String userId, String body, String data, String[] toUsers, int readCount, String extra) {
        super(id, roomId, userId, body, Msg.TYPE_TEXT, data, toUsers, Msg.SYSTEM_MSG_NONE, 0, null, readCount, extra);
    }

    public TextMsg(String roomId, String senderId, String text, String[] sendTo, String extra) {
        // For composing a new message: the id and data start null, and the read count starts at 0.
        this(null, roomId, senderId, text, null, sendTo, 0, extra);
    }
}
