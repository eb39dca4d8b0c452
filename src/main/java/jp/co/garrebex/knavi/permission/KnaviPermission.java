/*
 * Ties each runtime permission the app asks for to a numeric id and a Japanese display name, so a
 * permission string can be matched back to its constant or its label. matches compares a string
 * against one constant's permission, while getMatchedPermissionName maps any of the four supported
 * permission strings straight to its label.
 */
package jp.co.garrebex.knavi.permission;

import android.Manifest;

/**
 * 本アプリで使用するパーミッション定数クラス
 */
public enum KnaviPermission {

    // カメラパーミッション
    CAMERA(1, Manifest.permission.CAMERA, "カメラ"),
    // ストレージ書き込みアクセスパーミッション
    STORAGE(2, Manifest.permission.WRITE_EXTERNAL_STORAGE, "ストレージ"),
    // 位置情報アクセスパーミッション
    LOCATION(3, Manifest.permission.ACCESS_FINE_LOCATION, "位置情報"),
    // 連絡先アクセスパーミッション
    ACCOUNTS(4, Manifest.permission.GET_ACCOUNTS, "連絡先");

    /** パーミッションID */
    private final int mId;
    /** 必須パーミッション文字列 */
    private final String mRequiredPermission;
    /** パーミッションの種類を管理する文字列 */
    private final String mPermissionName;

    private KnaviPermission(int id, String permission, String permissionName) {
        this.mId = id;
        this.mRequiredPermission = permission;
        this.mPermissionName = permissionName;
    }

    public int getId() {
        return this.mId;
    }

    public String getRequiredPermission() {
        return this.mRequiredPermission;
    }

    public String getPermissionName() {
        return this.mPermissionName;
    }

    /**
     * 入力パーミッション文字列比較処理.
     *
     * @param permission 比較パーミッション
     * @return 比較の一致可否
     */
    public boolean matches(String permission) {
        // A null argument is treated as no match instead of throwing.
        boolean ret = false;
        if (permission != null) {
            ret = permission.equals(this.mRequiredPermission);
        }
        return ret;
    }

    /**
     * 比較対象となるパーミッション種類名称を取得する.
     *
     * @param permission 対象文字列
     * @return パーミッション種類名称
     */
    public static String getMatchedPermissionName(String permission) {
        String ret;
        // A null argument throws NullPointerException from the string switch, so callers must pass
        // a non-null value; any string outside the four cases, such as another permission, returns
        // null.
        switch (permission) {
            case Manifest.permission.CAMERA:
                ret = CAMERA.getPermissionName();
                break;
            case Manifest.permission.WRITE_EXTERNAL_STORAGE:
                ret = STORAGE.getPermissionName();
                break;
            case Manifest.permission.ACCESS_FINE_LOCATION:
                ret = LOCATION.getPermissionName();
                break;
            case Manifest.permission.GET_ACCOUNTS:
                ret = ACCOUNTS.getPermissionName();
                break;
            default:
                ret = null;
                break;
        }
        return ret;
    }
}
