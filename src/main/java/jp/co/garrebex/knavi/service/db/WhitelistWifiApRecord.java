/*
 * Holds one Wi-Fi whitelist entry: a name, an SSID, an array of BSSIDs and a minimum level; a
 * setter can replace each value except the name.
 */
package jp.co.garrebex.knavi.service.db;

/**
 * WiFi APホワイトリスト保持クラス.
 */
public class WhitelistWifiApRecord {

    protected String mName;
    protected String mSsid;
    /**
     * Kept by reference in both the constructor and setBssid, so a caller's later changes to the
     * array show through getBssid.
     */
    protected String[] mBssid;
    /**
     * The 0 default is always overwritten by the constructor, and setMinLevel can change it later.
     */
    protected int mMinLevel = 0;

    /**
     * コンストラクタ
     * @param name HWの名前
     * @param ssid SSID
     * @param bssid BSSID
     * @param minLevel ホワイトリストから除去する際のしきい値
     */
    public WhitelistWifiApRecord(String name, String ssid, String[] bssid, int minLevel) {
        mName = name;
        mSsid = ssid;
        mBssid = bssid;
        mMinLevel = minLevel;
    }

    public void setSsid(String ssid) {
        mSsid = ssid;
    }

    public String getSsid() {
        return mSsid;
    }

    public void setBssid(String[] bssid) {
        mBssid = bssid;
    }

    public String[] getBssid() {
        return mBssid;
    }

    public void setMinLevel(int level) {
        mMinLevel = level;
    }

    public int getMinLevel() {
        return mMinLevel;
    }
}
