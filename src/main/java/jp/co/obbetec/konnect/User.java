package jp.co.obbetec.konnect;

/**
 * ログイン中のユーザ(自分のアカウント)の情報
 */
public class User {
    // ユーザID
    private String id;
    // パスワード
    private String password;
    // テナントID
    private String tenantId;
    // ログイン時にサーバから受け取ったcookie
    private String token;
    // 契約が終了しているかどうか
    private boolean contractClosed;
    // チャットが有効かどうか
    private boolean chatEnabled;
    // プッシュ通知が有効かどうか
    private boolean pushEnabled;
    // ドメインID
    private String domainId;
    // 権限レベル
    private int permitLevel;

    User(String id, String password, String tenantId, String token, boolean contractClosed,
         boolean chatEnabled, boolean pushEnabled, String domainId, int permitLevel) {
        this.id = id;
        this.password = password;
        this.tenantId = tenantId;
        this.token = token;
        this.contractClosed = contractClosed;
        this.chatEnabled = chatEnabled;
        this.pushEnabled = pushEnabled;
        this.domainId = domainId;
        this.permitLevel = permitLevel;
    }

    /**
     * ユーザIDを取得します。
     *
     * @return ユーザID
     */
    public String getId() {
        return id;
    }

    String getPassword() {
        return password;
    }

    /**
     * テナントIDを取得します。
     *
     * @return テナントID
     */
    public String getTenantId() {
        return tenantId;
    }

    /**
     * 認証トークン(cookie)を取得します。
     *
     * @return 認証トークン。未ログインの場合null
     */
    public String getToken() {
        return token;
    }

    /**
     * 契約が終了しているかどうかを返します。
     */
    public boolean isContractClosed() {
        return contractClosed;
    }

    /**
     * チャットが有効かどうかを返します。
     */
    public boolean isChatEnabled() {
        return chatEnabled;
    }

    /**
     * プッシュ通知が有効かどうかを返します。
     */
    public boolean isPushEnabled() {
        return pushEnabled;
    }

    /**
     * ドメインIDを取得します。
     *
     * @return ドメインID
     */
    public String getDomainId() {
        return domainId;
    }

    /**
     * 権限レベルを取得します。
     *
     * @return 権限レベル
     */
    public int getPermitLevel() {
        return permitLevel;
    }
}
