/*
 * Plain value holder pairing a spot id with two long values, a time and a duration, set through
 * the constructor or setters; it has no behaviour beyond get and set and does no validation.
 */
package jp.co.garrebex.knavi.model;

public class VisitInfo {

    private String mSpotId;
    private long mTime;
    private long mDuration;

    /**
     * Leaves the spot id null and both longs at zero until the setters are called.
     */
    public VisitInfo() {
    }

    public VisitInfo(String spotId, long time, long duration) {
        mSpotId = spotId;
        mTime = time;
        mDuration = duration;
    }

    public String getSpotId() {
        return mSpotId;
    }

    public void setSpotId(String spotId) {
        mSpotId = spotId;
    }

    public long getTime() {
        return mTime;
    }

    public void setTime(long time) {
        mTime = time;
    }

    public long getDuration() {
        return mDuration;
    }

    public void setDuration(long duration) {
        mDuration = duration;
    }

}
