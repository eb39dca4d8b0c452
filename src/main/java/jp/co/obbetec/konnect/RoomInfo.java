package jp.co.obbetec.konnect;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * RoomInfoクラス
 * ルームの名前やアイコンなどの情報
 *
 */
public class RoomInfo {
    // ルームID(サーバから受け取った場合のみ)
    private String id;
    // ワールド(サーバから受け取った場合のみ)
    private String world;
    // ルーム名
    private String name;
    // アイコン
    private String icon;
    // 背景画像
    private String bgImg;
    // 説明
    private String desc;
    // 拡張フィールド
    private String extra;
    // タグ1
    private String tag1;
    // タグ2
    private String tag2;
    // メッセージの有効期間(0は無期限)
    private int msgValidityPeriod;

    /**
     * 空のルーム情報を作成します。
     */
    public RoomInfo() {
    }

    /**
     * ルーム情報を作成します。nullの項目はサーバへ送信されません。
     */
    public RoomInfo(String name, String icon, String bgImg, String desc, String extra, String tag1, String tag2, int msgValidityPeriod) {
        this.name = name;
        this.icon = icon;
        this.bgImg = bgImg;
        this.desc = desc;
        this.extra = extra;
        this.tag1 = tag1;
        this.tag2 = tag2;
        this.msgValidityPeriod = msgValidityPeriod;
    }

    /**
     * サーバから受け取ったJSONからルーム情報を作成します。
     */
    RoomInfo(JSONObject obj) throws JSONException {
        // Absent keys become null, and 0 for the period, so putTo() leaves them out of a request.
        this(obj.optString("name", null), obj.optString("icon", null), obj.optString("bgImg", null),
             obj.optString("desc", null), obj.optString("extra", null), obj.optString("tag1", null),
             obj.optString("tag2", null), obj.optInt("msgValidityPeriod", 0));
        // id and world are set only here, so a RoomInfo from the public constructors has both
        // null.
        this.id = obj.optString("roomId", null);
        this.world = obj.optString("world", null);
    }

    /**
     * リクエストのJSONにルーム情報の項目を書き込みます。
     */
    void putTo(JSONObject obj) throws JSONException {
        // Fields left null are not written, so the request carries only the items that were set.
        if (name != null) obj.put("name", name);
        if (icon != null) obj.put("icon", icon);
        if (bgImg != null) obj.put("bgImg", bgImg);
        if (desc != null) obj.put("desc", desc);
        if (extra != null) obj.put("extra", extra);
        if (tag1 != null) obj.put("tag1", tag1);
        if (tag2 != null) obj.put("tag2", tag2);
        // A period of 0 or less is left out like a null field; only positive values are sent.
        if (msgValidityPeriod > 0) obj.put("msgValidityPeriod", msgValidityPeriod);
    }

    /**
     * ルームIDを取得します。
     *
     * @return ルームID
     */
    public String getId() {
        return id;
    }

    String getWorld() {
        return world;
    }

    public String getName() {
        return name;
    }

    public String getIcon() {
        return icon;
    }

    public String getBgImg() {
        return bgImg;
    }

    public String getDesc() {
        return desc;
    }

    public String getExtra() {
        return extra;
    }

    public String getTag1() {
        return tag1;
    }

    public String getTag2() {
        return tag2;
    }

    public int getMsgValidityPeriod() {
        return msgValidityPeriod;
    }
}
