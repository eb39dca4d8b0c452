package jp.co.garrebex.knavi.service.db;

import android.net.wifi.ScanResult;

/**
 * Wi-Fiアクセスポイントの記録保持クラス.
 */
public class WifiApRecord extends RecordBase {

    protected String mSsid = null;
    protected String mBssid = null;
    protected int mLevel = 0;

    /**
     * コンストラクタ
     * @param scanResult Wi-Fiスキャン時に取得したScanResultオブジェクト
     */
    public WifiApRecord(ScanResult scanResult) {

        // ScanResult.timestamp is in microseconds on the relative clock. DBHelper.addWifiApRecord
        // converts it to epoch when storing.
        mDetected = scanResult.timestamp;
        // 0 marks the row time as unset. DBHelper writes the task time or the current time
        // instead.
        mTimestamp = 0;

        setSsid(scanResult.SSID);
        setBssid(scanResult.BSSID);
        // ScanResult.level is the received signal strength in dBm.
        setLevel(scanResult.level);
    }

    /**
     * SSIDを設定する.
     * @param ssid SSID
     */
    public void setSsid(String ssid) {
        mSsid = ssid;
    }

    /**
     *  SSIDを取得する.
     * @return SSID
     */
    public String getSsid() {
        return mSsid;
    }

    /**
     * BSSIDを設定する.
     * @param bssid BSSID
     */
    public void setBssid(String bssid) {
        mBssid = bssid;
    }

    /**
     * BSSIDを取得する.
     * @return BSSID
     */
    public String getBssid() {
        return mBssid;
    }

    /**
     * 受信レベルを設定する.
     * @param level 受信レベル
     */
    public void setLevel(int level) {
        mLevel = level;
    }

    /**
     *  受信レベルを取得する.
     * @return 受信レベル
     */
    public int getLevel() {
        return mLevel;
    }
}
