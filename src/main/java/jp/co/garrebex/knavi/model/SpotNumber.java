/*
 * Plain holder pairing a spot id with three counters for check-ins, stays and stamps; it has no
 * database code or logic beyond getters and setters, so callers fill every field.
 */
package jp.co.garrebex.knavi.model;

public class SpotNumber {
	private String mSpotId;
	private int mNumberOfCheckins;
	private int mNumberOfStays;
	private int mNumberOfStamps;

	public String getSpotId() {
		return mSpotId;
	}

	public void setSpotId(String spotId) {
		mSpotId = spotId;
	}

	public int getNumberOfCheckins() {
		return mNumberOfCheckins;
	}

	public void setNumberOfCheckins(int numberOfCheckins) {
		mNumberOfCheckins = numberOfCheckins;
	}

	public int getNumberOfStays() {
		return mNumberOfStays;
	}

	public void setNumberOfStays(int numberOfStays) {
		mNumberOfStays = numberOfStays;
	}

	public int getNumberOfStamps() {
		return mNumberOfStamps;
	}

	public void setNumberOfStamps(int numberOfStamps) {
		mNumberOfStamps = numberOfStamps;
	}

}
