/*
 * Carries one BLE sighting, fixed in the constructor with no setters, into DBHelper.addBleRecord,
 * which writes each getter to a ble_device column.
 */
package jp.co.garrebex.knavi.service.db;

/**
 * BLEレコード保持クラス.
 */
public class BleRecord extends RecordBase {

    protected String mUuid;
    protected String mMajor;
    protected String mMinor;
    /**
     * RSSI and transmit power default to 0, but the only constructor always overwrites them.
     */
    protected int mRssi = 0;
    protected int mTxPower = 0;

    /**
     * コンストラクタ
     * @param uuid FilteredBluetoothLeScanCallbackパラメータ.UUID
     * @param major FilteredBluetoothLeScanCallbackパラメータ.Major
     * @param minor FilteredBluetoothLeScanCallbackパラメータ.Minor
     * @param rssi RSSI
     * @param txPower 送信出力
     * @param detected 検出時刻
     */
    public BleRecord(String uuid, String major, String minor,
            int rssi, int txPower, long detected) {
        mUuid = uuid;
        mMajor = major;
        mMinor = minor;
        mRssi = rssi;
        mTxPower = txPower;
        // detected reaches the table exactly as passed here, because addBleRecord does not convert
        // it.
        mDetected = detected;
    }

    public String getUuid() {
        return mUuid;
    }

    public String getMajor() {
        return mMajor;
    }

    public String getMinor() {
        return mMinor;
    }

    public int getRssi() {
        return mRssi;
    }

    public int getTxPower() {
        return mTxPower;
    }
}
