/*
 * Holds one battery sample for the battery table: DBHelper.addBatteryRecord reads every getter and
 * writes each value to its own column. Fields start unset (null for the strings, -1 for the
 * numbers) and change only through the setters, so a column whose setter was never called is
 * stored as null or -1.
 */
package jp.co.garrebex.knavi.service.db;

/**
 * Batteryレコード保持クラス.
 */
public class BatteryRecord extends RecordBase {

    protected String mTechnology;
    protected String mStatus = null;
    protected String mHealth = null;
    protected String mPresent = null;
    /**
     * -1 marks a level, scale, voltage or temperature that was never set; DBHelper writes it
     * through unchanged.
     */
    protected int    mLevel = -1;
    protected int    mScale = -1;
    protected String mPlugged = null;
    protected int    mVoltage = -1;
    protected int    mTemperature = -1;

    /**
     * addBatteryRecord stores detected as given, with no epoch conversion; mTimestamp stays 0.
     */
    public BatteryRecord(long detected) {
        mDetected = detected;
    }

    public void setStatus(String status) {
        mStatus = status;
    }

    public String getStatus() {
        return mStatus;
    }

    public void setHealth(String health) {
        mHealth = health;
    }

    public String getHealth() {
        return mHealth;
    }

    public void setPresent(String present) {
        mPresent = present;
    }

    public String getPresent() {
        return mPresent;
    }

    public void setLevel(int level) {
        mLevel = level;
    }

    public int getLevel() {
        return mLevel;
    }

    public void setScale(int scale) {
        mScale = scale;
    }

    public int getScale() {
        return mScale;
    }

    public void setPlugged(String plugged) {
        mPlugged = plugged;
    }

    public String getPlugged() {
        return mPlugged;
    }

    public void setVoltage(int voltage) {
        mVoltage = voltage;
    }

    public int getVoltage() {
        return mVoltage;
    }

    public void setTemperature(int temperature) {
        mTemperature = temperature;
    }

    public int getTemperature() {
        return mTemperature;
    }

    public void setTechnology(String technology) {
        mTechnology = technology;
    }

    public String getTechnology() {
        return mTechnology;
    }
}
