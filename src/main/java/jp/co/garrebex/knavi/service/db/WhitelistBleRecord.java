/*
 * Holds one BLE whitelist entry: a name, a UUID, arrays of major and minor values and an RSSI
 * threshold, all set by the constructor with no setters.
 */
package jp.co.garrebex.knavi.service.db;

/**
 * BLEホワイトリスト保持クラス.
 */
public class WhitelistBleRecord {

    protected String mName;
    protected String mUuid;
    /**
     * Both arrays are kept by reference, so a caller's later changes to them show through the
     * getters.
     */
    protected String[] mMajor;
    protected String[] mMinor;
    /**
     * The 0 default is always overwritten by the constructor argument.
     */
    protected int mMinRssi = 0;

    /**
     * コンストラクタ
     * @param name HWの名前
     * @param uuid ファクトリ値
     * @param major ファクトリ値
     * @param minor ファクトリ値
     * @param minRssi ホワイトリストから除去する際のしきい値
     */
    public WhitelistBleRecord(String name, String uuid, String[] major,
            String[] minor, int minRssi) {
        mName = name;
        mUuid = uuid;
        mMajor = major;
        mMinor = minor;
        mMinRssi = minRssi;
    }

    public String getName() {
        return mName;
    }

    public String getUuid() {
        return mUuid;
    }

    public String[] getMajor() {
        return mMajor;
    }

    public String[] getMinor() {
        return mMinor;
    }

    public int getMinRssi() {
        return mMinRssi;
    }
}
