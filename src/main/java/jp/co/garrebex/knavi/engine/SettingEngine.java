/*
 * Holds three persisted settings in memory. They are read from the shared preferences once, when
 * the singleton is built, and the getters serve the cached fields after that. Each setter updates
 * its field and writes the value back with a synchronous commit, so the value survives a restart.
 * Changes made to these keys by other code are not seen by the getters.
 */
package jp.co.garrebex.knavi.engine;

import com.datdo.mobilib.util.MblUtils;

public class SettingEngine {

    /**
     * Keys carry a class prefix so they stay apart from other entries in the shared preferences.
     */
    private static final String REGULAR_GET_LOCATION = "SettingEngine#regular_get_location";
    private static final String RECOMMENDATION_MULTIPLE = "SettingEngine#recommendation_multiple";
    private static final String FIRST_POST_MULTIPLE = "SettingEngine#first_post_multiple";

    private static SettingEngine sInstance;
    private boolean mRegularGetLocation;
    private int mRecommendationMultiple;
    private int mFirstPostMultiple;

    public static SettingEngine getInstance() {
        if (sInstance == null) {
            sInstance = new SettingEngine();
        }
        return sInstance;
    }

    private SettingEngine() {
        // Defaults apply only when a key has never been saved: regular location fetching on,
        // recommendation multiple 2, first-post multiple 3.
        mRegularGetLocation = MblUtils.getPrefs().getBoolean(REGULAR_GET_LOCATION, true);
        mRecommendationMultiple = MblUtils.getPrefs().getInt(RECOMMENDATION_MULTIPLE, 2);
        mFirstPostMultiple = MblUtils.getPrefs().getInt(FIRST_POST_MULTIPLE, 3);
    }

    public boolean isRegularGetLocation() {
        return mRegularGetLocation;
    }

    public void setRegularGetLocation(boolean regularGetLocation) {
        mRegularGetLocation = regularGetLocation;
        MblUtils.getPrefs().edit().putBoolean(REGULAR_GET_LOCATION, mRegularGetLocation).commit();
    }

    public int getRecommendationMultiple() {
        return mRecommendationMultiple;
    }

    public void setRecommendationMultiple(int recommendationMultiple) {
        mRecommendationMultiple = recommendationMultiple;
        MblUtils.getPrefs().edit().putInt(RECOMMENDATION_MULTIPLE, mRecommendationMultiple).commit();
    }

    public int getFirstPostMultiple() {
        return mFirstPostMultiple;
    }

    public void setFirstPostMultiple(int firstPostMultiple) {
        mFirstPostMultiple = firstPostMultiple;
        MblUtils.getPrefs().edit().putInt(FIRST_POST_MULTIPLE, mFirstPostMultiple).commit();
    }
}
