package jp.co.obbetec.konnect;

/**
 * UserMsgクラス
 * ユーザが送信したメッセージ(テキスト、画像、スタンプ、URL)に対応
 *
 */
public abstract class UserMsg extends Msg {
    // 削除されたかどうか
    private boolean deleted;
    // 削除された時間
    private long deletedAt;
    // 編集されたかどうか
    private boolean modified;
    // 編集された時間
    private long modifiedAt;
    // 既読通知済みかどうか
    private boolean readNotified;
    // 送信待ちメッセージのID(送信待ちでない場合null)
    private Long pendingId;
    // 送信中かどうか
    private boolean sending;
    // NGワードを含むため送信できなかったかどうか
    private boolean containsNGWord;

    /**
     * The state flags start false, 0 or null and change only through the package-private setters
     * below.
     */
    UserMsg(String id, String roomId, String userId, String body, String type,
            String data, String[] toUsers, int system, int read, String originMsg, int readCount, String extra) {
        super(id, roomId, userId, body, type, data, toUsers, system, read, originMsg, readCount, extra);
    }

    /**
     * 送信者のユーザIDを取得します。
     *
     * @return 送信者のユーザID
     */
    public String getSenderId() {
        return getUserId();
    }

    /**
     * メッセージのテキストを取得します。
     *
     * @return メッセージのテキスト
     */
    public String getText() {
        return getBody();
    }

    /**
     * 拡張フィールドを取得します。
     *
     * @return 拡張フィールド
     */
    @Override
    public String getExtra() {
        // Only delegates to Msg.getExtra().
        return super.getExtra();
    }

    void setBody(String body) {
        // These setters write Msg's fields in place, so the same message object is updated rather
        // than replaced.
        this.body = body;
    }

    void setData(String data) {
        this.data = data;
    }

    void setToUsers(String[] toUsers) {
        this.toUsers = toUsers;
    }

    void setExtra(String extra) {
        this.extra = extra;
    }

    /**
     * 削除されたメッセージかどうかを返します。
     */
    public boolean isDeleted() {
        return deleted;
    }

    void setDeleted(boolean deleted) {
        this.deleted = deleted;
    }

    /**
     * The times are kept apart from the flags; setting one never changes the other.
     */
    void setDeletedAt(long deletedAt) {
        this.deletedAt = deletedAt;
    }

    void setModified(boolean modified) {
        this.modified = modified;
    }

    void setModifiedAt(long modifiedAt) {
        this.modifiedAt = modifiedAt;
    }

    boolean isReadNotified() {
        return readNotified;
    }

    void setReadNotified(boolean readNotified) {
        this.readNotified = readNotified;
    }

    /**
     * 送信待ちメッセージのIDを取得します。
     *
     * @return 送信待ちメッセージのID。送信済みのメッセージではnull
     */
    public Long getPendingId() {
        return pendingId;
    }

    /**
     * null means the message is no longer pending, as getPendingId() documents.
     */
    void setPendingId(Long pendingId) {
        this.pendingId = pendingId;
    }

    /**
     * 送信待ちメッセージが送信中かどうかを返します。
     */
    public boolean isSending() {
        return sending;
    }

    void setSending(boolean sending) {
        this.sending = sending;
    }

    void setContainsNGWord(boolean containsNGWord) {
        this.containsNGWord = containsNGWord;
    }
}
