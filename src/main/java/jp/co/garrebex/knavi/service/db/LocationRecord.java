/*
 * Copies one android Location into fields that DBHelper.addLocationRecord writes to the
 * geolocation table. apply can be called again on the same instance; an optional reading missing
 * from a later Location keeps the earlier value rather than returning to 0.0.
 */
package jp.co.garrebex.knavi.service.db;

import android.location.Location;

/**
 * 位置情報記録オブジェクト.
 */
public class LocationRecord extends RecordBase {

    protected double mLatitude = 0.0;  //緯度

    protected double mLongitude = 0.0; //経度

    protected double mAltitude = 0.0;  //高度

    protected double mBearing = 0.0;   //移動方向

    protected double mSpeed = 0.0;     //移動速度

    protected double mAccuracy = 0.0;  //精度

    /**
     * Leaves every field at 0 until apply is called.
     */
    public LocationRecord() {
    }

    /**
     * コンストラクタ.
     * @param location Locationオブジェクト
     */
    public LocationRecord(Location location) {
        apply(location);
    }

    /**
     * 位置情報を更新する.
     * @param event Locationオブジェクト
     */
    public void apply(Location event) {

        // Both RecordBase times take the fix time, so timestamp and detected are equal for
        // locations.
        mTimestamp = event.getTime();
        mDetected = event.getTime();
        mLatitude = event.getLatitude();
        mLongitude = event.getLongitude();

        // Each optional value is copied only when the Location reports it; otherwise the previous
        // value (0.0 in a new record) stays.
        if (event.hasAltitude()) {
            mAltitude = event.getAltitude();
        }

        if (event.hasBearing()) {
            // getBearing, getSpeed and getAccuracy return float, widened to double here.
            mBearing = event.getBearing();
        }

        if (event.hasSpeed()) {
            mSpeed = event.getSpeed();
        }

        if (event.hasAccuracy()) {
            mAccuracy = event.getAccuracy();
        }
    }

    /**
     * 緯度を取得する.
     * @return 緯度
     */
    public double getLatitude() {
        return mLatitude;
    }

    /**
     * 経度を取得する.
     * @return 経度
     */
    public double getLongitude() {
        return mLongitude;
    }

    /**
     * 高度を取得する.
     * @return 高度
     */
    public double getAltitude() {
        return mAltitude;
    }

    /**
     * 方位を取得する.
     * @return 方位
     */
    public double getBearing() {
        return mBearing;
    }

    /**
     * 速度を取得する.
     * @return 速度
     */
    public double getSpeed() {
        return mSpeed;
    }

    /**
     * 精度を取得する.
     * @return 精度
     */
    public double getAccuracy() {
        return mAccuracy;
    }
}
