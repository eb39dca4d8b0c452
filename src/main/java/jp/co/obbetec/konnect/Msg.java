/*
 * Defines the common base for every chat message: a flat record of id, room, sender, body, type,
 * payload data, recipients, system kind, read value, origin message, read count and extra text.
 * createMsg turns raw field values into a concrete subclass, choosing first on the system kind and
 * then, for ordinary messages, on the type string. Msg itself exposes a setter only for the id.
 * The send time is not stored but derived from the id on each call.
 */
package jp.co.obbetec.konnect;

import java.util.Arrays;

import junit.framework.Assert;

/**
 * Msgクラス
 * メッセージにそれぞれ一対一で対応する
 *
 */
public abstract class Msg {
    /**
     * When system is SYSTEM_MSG_NONE, these type strings select the subclass in createMsg, and
     * unknown types fall back to text.
     */
    static final String TYPE_TEXT = "text";
    static final String TYPE_IMAGE = "image";
    static final String TYPE_STAMP = "stamp";
    static final String TYPE_URL = "url";
    /**
     * System kinds: 0 marks an ordinary user message, and each other value maps to one system
     * subclass in createMsg, which rejects any value outside 0 to 5.
     */
    static final int SYSTEM_MSG_NONE = 0;
    static final int SYSTEM_MSG_USER_ADDED = 1;
    static final int SYSTEM_MSG_USER_REMOVED = 2;
    static final int SYSTEM_MSG_USER_READ = 3;
    static final int SYSTEM_MSG_DELETED = 4;
    static final int SYSTEM_MSG_MODIFIED = 5;

    /**
     * True for a message that should be shown: a UserMsg must not be flagged deleted, and the
     * system kind must be none, user added or user removed. For example, a ReadMsg (kind 3) or a
     * ModifiedMsg (kind 5) returns false, while a JoinedMsg returns true.
     */
    boolean isReadableMsg() {
        return (!(this instanceof UserMsg) || !((UserMsg) this).isDeleted())
                && (getSystem() == SYSTEM_MSG_NONE
                    || getSystem() == SYSTEM_MSG_USER_ADDED || getSystem() == SYSTEM_MSG_USER_REMOVED);
    }

    /**
     * Each subclass keeps only the arguments it needs: read is used only by ReadMsg, and readCount
     * only by the four ordinary message kinds.
     */
    static Msg createMsg(String id, String roomId, String userId, String body, String type,
                         String data, String[] toUsers, int system, int read, String originMsg, int readCount, String extra) {
        Msg msg = null;
        if (system == Msg.SYSTEM_MSG_NONE) {
            switch (type) {
                case Msg.TYPE_IMAGE:
                    msg = new ImageMsg(id, roomId, userId, body, data, toUsers, readCount, extra);
                    break;
                case Msg.TYPE_STAMP:
                    msg = new StampMsg(id, roomId, userId, body, data, toUsers, readCount, extra);
                    break;
                case Msg.TYPE_URL:
                    msg = new UrlMsg(id, roomId, userId, body, data, toUsers, readCount, extra);
                    break;
                case Msg.TYPE_TEXT:
                // Any type other than image, stamp or url, including text itself, becomes a
                // TextMsg.
                default:
                    msg = new TextMsg(id, roomId, userId, body, data, toUsers, readCount, extra);
                    break;
            }
        } else if (system == Msg.SYSTEM_MSG_USER_ADDED) {
            msg = new JoinedMsg(id, roomId, userId, body);
        } else if (system == Msg.SYSTEM_MSG_USER_REMOVED) {
            msg = new LeftMsg(id, roomId, userId);
        } else if (system == Msg.SYSTEM_MSG_USER_READ) {
            // A read notice carries the origin message id and the read value. Deletion and
            // modification notices carry no user id, only the origin message they refer to.
            msg = new ReadMsg(id, roomId, userId, originMsg, read);
        } else if (system == Msg.SYSTEM_MSG_DELETED) {
            msg = new DeletedMsg(id, roomId, originMsg);
        } else if (system == Msg.SYSTEM_MSG_MODIFIED) {
            msg = new ModifiedMsg(id, roomId, body, data, toUsers, originMsg, extra);
        } else {
            // An unknown system kind fails through Assert.fail, so callers must pass one of the
            // six defined kinds.
            Assert.fail();
            throw new RuntimeException("invalid system msg. [" + system + "]");
        }
        return msg;
    }

    // メッセージID
    protected String id;
    // ルームID
    protected String roomId;
    // ユーザID
    protected String userId;
    // メッセージ本体
    protected String body;
    // メッセージtype(text, image, stamp, url)
    protected String type;
    // 画像やスタンプのデータ
    protected String data;
    // 宛先(項目が存在し、かつその値が空の場合は"自分だけに"を意味する)
    protected String[] toUsers;
    // システムメッセージのタイプ
    protected int system;
    // system==SYSTEM_MSG_USER_READの場合に入る
    protected int read;
    // 元メッセージID
    protected String originMsg;
    // 既読数
    protected int readCount;
    // 拡張フィールド
    protected String extra;

    Msg(String id, String roomId, String userId, String body, String type,
        String data, String[] toUsers, int system, int read, String originMsg, int readCount, String extra) {
        this.id = id;
        this.roomId = roomId;
        this.userId = userId;
        this.body = body;
        this.type = type;
        this.data = data;
        this.toUsers = toUsers;
        this.system = system;
        this.read = read;
        this.originMsg = originMsg;
        this.readCount = readCount;
        this.extra = extra;
    }

    /**
     * メッセージIDを取得します。
     *
     * @return メッセージID
     */
    public String getId() {
        return id;
    }

    /**
     * メッセージIDをセットします。
     *
     * @param id メッセージID
     */
    public void setId(String id) {
        this.id = id;
    }

    /**
     * ルームIDを取得します。
     *
     * @return ルームID
     */
    public String getRoomId() {
        return roomId;
    }

    /**
     * ユーザIDを取得します。
     *
     * @return ユーザID
     */
    String getUserId() {
        return userId;
    }

    /**
     * メッセージ本体を取得します。
     *
     * @return メッセージ本体
     */
    String getBody() {
        return body;
    }

    /**
     * メッセージタイプを取得します。
     *
     * @return メッセージタイプ
     */
    String getType() {
        return type;
    }

    /**
     * メッセージデータを取得します。メッセージタイプがテキストの場合、空になります。
     *
     * @return メッセージデータ
     */
    String getData() {
        return data;
    }

    String[] getToUsers() {
        return toUsers;
    }

    /**
     * 既読したユーザーIDを取得します。
     *
     * @return 既読したユーザーID
     */
    int getRead() {
        return read;
    }

    /**
     * 元となったメッセージIDを取得します。
     *
     * @return 元となったメッセージID
     */
    String getOriginMsg() {
        return originMsg;
    }

    /**
     * システムメッセージタイプを取得します。
     *
     * @return システムメッセージタイプ
     */
    int getSystem() {
        return system;
    }

    /**
     * 拡張フィールドを取得します。
     *
     * @return 拡張フィールド
     */
    String getExtra() {
        return extra;
    }

    /**
     * メッセージIDから送信時間を取得します。
     *
     * @return 送信時間
     */
    public long getDate() {
        return getDateFromId(this.id);
    }

    /**
     * Multiplies the value Util extracts from the id by 1000, so 100 becomes 100000. A null id, as
     * on a newly composed TextMsg or StampMsg, yields 0.
     */
    static long getDateFromId(String id) {
        return id != null ? Util.extractUnixTimeFromMongoDbId(id) * 1000L : 0;
    }

    @Override
    public String toString() {
        // Includes the date derived from the id, so the output changes once setId is called.
        return "{id: " + this.id + ", "
            + "roomId: " + this.roomId + ", "
            + "userId: " + this.userId + ", "
            + "body: " + this.body + ", "
            + "type: " + this.type + ", "
            + "data: " + this.data + ", "
            + "toUsers: " + Arrays.toString(this.toUsers) + ", "
            + "system: " + this.system + ", "
            + "read: " + this.read + ", "
            + "originMsg: " + this.originMsg + ", "
            + "readCount: " + this.readCount + ", "
            + "date: " + this.getDate() + ", "
            + "extra: " + this.extra
            + "}";
    }
}
