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
    // ドメインID
    private String domainId;

    User(String id, String password, String tenantId, String token, boolean contractClosed,
         boolean chatEnabled, boolean pushEnabled, String domainId, int permitLevel) {
        this.id = id;
        this.password = password;
        this.tenantId = tenantId;
        this.token = token;
        this.domainId = domainId;
    }

    /**
     * ユーザIDを取得します。
     *
     * @return ユーザID
     */
    public String getId() {
        return id;
    }

    /**
     * Package-private so the password is readable only inside the library.
     */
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
        // Returns the token exactly as given to the constructor, null included.
        return token;
    }

    /**
     * ドメインIDを取得します。
     *
     * @return ドメインID
     */
    public String getDomainId() {
        return domainId;
    }
}
