package jp.co.obbetec.konnect;

/**
 * UrlMsgクラス
 * チャット上でのURLメッセージに対応
 *
 */
public class UrlMsg extends UserMsg {
    UrlMsg(String id, String roomId, String userId, String urlText, String url, String[] toUsers, int readCount, String extra) {
        // The URL is stored as the message data and the link text as its body.
        super(id, roomId, userId, urlText, Msg.TYPE_URL, url, toUsers, Msg.SYSTEM_MSG_NONE, 0, null, readCount, extra);
    }

    public String getUrl() {
        return super.getData();
    }
}
