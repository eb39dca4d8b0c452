/*
 * Holds the two times shared by sample records; both stay 0 unless a subclass sets them.
 */
package jp.co.garrebex.knavi.service.db;

/**
 * レコードクラスベース.
 */
public class RecordBase {

    protected long mTimestamp = 0;
    protected long mDetected = 0;  //タイムスタンプ

    public long getTimestamp() {
        return mTimestamp;
    }

    public long getDetected() {
        return mDetected;
    }
}
