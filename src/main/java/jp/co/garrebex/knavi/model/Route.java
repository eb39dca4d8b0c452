/*
 * Describes a route as an ordered list of place ids plus lists of integer distances and durations,
 * and stores routes in a SQLite table. toContentValues saves the lists as comma-joined text, and
 * getPlaceIdList and getIntegerList split them back when fromCursor reads a row. Place ids
 * starting with "dls:" become DLSpotId or CurrentLocationId and all others become SpotId. Only
 * SpotId entries count toward stamps, completion and the last spot. Static helpers turn summed
 * seconds and meters into display text.
 */
package jp.co.garrebex.knavi.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.datdo.mobilib.util.MblUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import jp.co.garrebex.knavi.R;

public class Route {

    /**
     * The subclasses differ only by type, which is chosen from the id text. toString returns the
     * id, which lets TextUtils.join write the order list.
     */
    public static abstract class PlaceId {

        public static final String DLS = "dls:";
        public static final String DLS_CURRENT = DLS + "current";

        String mId;

        public String getId() {
            return mId;
        }

        @Override
        public String toString() {
            return mId;
        }

        static PlaceId fromString(String id) {
            // Exactly "dls:current" becomes a CurrentLocationId, any other "dls:" text becomes a
            // DLSpotId, and everything else, an empty string included, becomes a SpotId.
            return id.startsWith(DLS) ? TextUtils.equals(id, DLS_CURRENT) ? new CurrentLocationId() : new DLSpotId(id) : new SpotId(id);
        }

    }

    public static class SpotId extends PlaceId {
        public SpotId(String id) {
            mId = id;
        }
    }

    public static class DLSpotId extends PlaceId {
        public DLSpotId(String id) {
            mId = id;
        }
    }

    public static class CurrentLocationId extends PlaceId {
        public CurrentLocationId() {
            mId = DLS_CURRENT;
        }
    }

    /**
     * Seconds per minute and per hour, used to split a duration given in seconds.
     */
    private static final int MINUTE = 60;
    private static final int HOUR = 60 * 60;
    /**
     * Used both to join and to split the stored lists, so an id containing a comma would read back
     * as two entries.
     */
    private static final String SEPARATOR = ",";
    static final String TABLE = "route";
    static final String COL_ID = "id";
    static final String COL_NAME = "name";
    static final String COL_LABEL = "label";
    static final String COL_ORDER = "_order";
    static final String COL_DISTANCES = "distances";
    static final String COL_DURATIONS = "durations";
    static final String COL_IMAGE = "image";
    static final String COL_IS_BOOKMARKED = "is_bookmarked";
    static final String COL_UPDATED_AT = "updated_at";

    private String mId;
    private String mName;
    private String mLabel;
    /**
     * The lists start empty, so a Route made by the no-arg constructor can be summed and joined
     * without null checks.
     */
    private List<PlaceId> mOrder = new ArrayList<>();
    private List<Integer> mDistances = new ArrayList<>();
    private List<Integer> mDurations = new ArrayList<>();
    private String mImage;
    private boolean mIsBookmarked;
    private long mUpdatedAt;

    /**
     * Sums every duration. An empty list gives 0, which is shown as the zero-second text.
     */
    public String getTotalDurationText() {
        int t = 0;
        if (!MblUtils.isEmpty(mDurations)) {
            for (Integer d : mDurations) {
                t += d;
            }
        }
        return getDurationText(t, R.string.xxx_hour, R.string.xxx_minute, R.string.xxx_second);
    }

    /**
     * The duration is in seconds. For 3725: hours = 3725 / 3600 = 1 and minutes = (3725 % 3600) /
     * 60 = 2, so the text is the hour string followed by the minute string. The second string
     * appears only when the duration is exactly 0, so a value from 1 to 59 gives an empty string.
     * Each resource id must name a format string that takes one number.
     */
    public static String getDurationText(int duration, int hourTextResId, int minuteTextResId, int secondTextResId) {
        long nHours = duration / HOUR;
        long nMinutes = (duration % HOUR) / MINUTE;
        long nSeconds = duration % MINUTE;

        Context context = MblUtils.getCurrentContext();

        StringBuilder builder = new StringBuilder();
        if (nHours > 0) {
            builder.append(context.getString(hourTextResId, nHours));
        }
        if (nMinutes > 0) {
            builder.append(context.getString(minuteTextResId, nMinutes));
        }
        if (duration == 0) {
            builder.append(context.getString(secondTextResId, 0));
        }

        return builder.toString();
    }

    /**
     * Sums every distance. An empty list gives 0, which is shown as "0m".
     */
    public String getTotalDistanceText() {
        int t = 0;
        if (!MblUtils.isEmpty(mDistances)) {
            for (Integer d : mDistances) {
                t += d;
            }
        }
        return getDistanceText(t);
    }

    public static String getDistanceText(int distance) {
        // Values above 1000 meters show kilometers to one decimal: 1234 gives round(12340 / 1000)
        // = 12, then 1.2, so "1.2km". Exactly 1000 stays "1000m".
        return distance > 1000 ? (Math.round(distance * 10f / 1000f) / 10f) + "km" : distance + "m";
    }

    /**
     * Counts distinct SpotId values, so a spot listed twice counts once, and DLSpotId and
     * current-location entries are not counted.
     */
    public int getNumberOfStamps() {
        Set<String> spotIds = new HashSet<>();
        for (PlaceId pid : mOrder) {
            if (pid instanceof SpotId) {
                spotIds.add(pid.getId());
            }
        }
        return spotIds.size();
    }

    /**
     * True when Spot.isPostedPhoto reports a photo for every SpotId in the order. A route with no
     * SpotId entries counts as completed.
     */
    public boolean isCompleted() {
        for (PlaceId pid : mOrder) {
            if (pid instanceof SpotId && !Spot.isPostedPhoto(pid.getId())) {
                return false;
            }
        }
        return true;
    }

    public boolean containsSpot(String spotId) {
        for (PlaceId pid : mOrder) {
            if (pid instanceof SpotId && TextUtils.equals(pid.getId(), spotId)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Walks the order backwards and returns the last SpotId, skipping any trailing DLSpotId or
     * current-location entries. It returns null when there is none.
     */
    public String getLastSpotId() {
        for (int i = mOrder.size() - 1; i >= 0; i--) {
            PlaceId pid = mOrder.get(i);
            if (pid instanceof SpotId) {
                return pid.getId();
            }
        }
        return null;
    }

    static void createTable(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE + "("
                + COL_ID + " TEXT PRIMARY KEY,"
                + COL_NAME + " TEXT,"
                + COL_LABEL + " TEXT,"
                + COL_ORDER + " TEXT,"
                + COL_DISTANCES + " TEXT,"
                + COL_DURATIONS + " TEXT,"
                + COL_IMAGE + " TEXT,"
                + COL_IS_BOOKMARKED + " INTEGER DEFAULT 0,"
                + COL_UPDATED_AT + " INTEGER"
                + ")");
    }

    static void dropTable(SQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS " + TABLE);
    }

    /**
     * Looks up each id, then inserts or updates inside one transaction. The bookmark column is not
     * written, so an update keeps the stored bookmark and a new row starts unbookmarked.
     */
    public static void upsert(List<Route> routes) {
        DBHelper.getDB().beginTransaction();
        for (Route r : routes) {
            Cursor c = DBHelper.getDB().query(TABLE, new String[]{COL_ID}, COL_ID + " = ?", new String[]{r.getId()}, null, null, null);
            boolean existing = c.moveToFirst();
            c.close();
            if (!existing) {
                DBHelper.getDB().insert(TABLE, null, toContentValues(r));
            } else {
                DBHelper.getDB().update(TABLE, toContentValues(r), COL_ID + " = ?", new String[]{r.getId()});
            }
        }
        DBHelper.getDB().setTransactionSuccessful();
        DBHelper.getDB().endTransaction();
    }

    public static void setBookmark(String id, boolean b) {
        ContentValues val = new ContentValues();
        // ContentValues stores the boolean, which SQLite keeps as 1 or 0, and fromCursor reads it
        // back as greater than 0. Only the row with the matching id changes, and an unknown id
        // changes nothing.
        val.put(COL_IS_BOOKMARKED, b);
        DBHelper.getDB().update(TABLE, val, COL_ID + " = ?", new String[]{id});
    }

    public static List<Route> getAll() {
        // Most recently updated routes come first.
        Cursor c = DBHelper.getDB().query(TABLE, null, null, null, null, null, COL_UPDATED_AT + " DESC");
        List<Route> ret = new ArrayList<>();
        while (c.moveToNext()) {
            ret.add(fromCursor(c));
        }
        c.close();
        return ret;
    }

    public static List<Route> getBookmarkedRoutes() {
        // Same ordering as getAll, but limited to rows whose bookmark flag is non-zero.
        Cursor c = DBHelper.getDB().query(TABLE, null, COL_IS_BOOKMARKED + " <> 0", null, null, null, COL_UPDATED_AT + " DESC");
        List<Route> ret = new ArrayList<>();
        while (c.moveToNext()) {
            ret.add(fromCursor(c));
        }
        c.close();
        return ret;
    }

    public static void delete(String id) {
        DBHelper.getDB().delete(TABLE, COL_ID + " = ?", new String[]{id});
    }

    /**
     * Reads columns by position in createTable order, and the three list columns are parsed by the
     * helpers below.
     */
    private static Route fromCursor(Cursor c) {
        Route r = new Route();
        int index = 0;
        r.mId = c.getString(index++);
        r.mName = c.getString(index++);
        r.mLabel = c.getString(index++);
        r.mOrder = getPlaceIdList(c, index++);
        r.mDistances = getIntegerList(c, index++);
        r.mDurations = getIntegerList(c, index++);
        r.mImage = c.getString(index++);
        r.mIsBookmarked = c.getInt(index++) > 0;
        r.mUpdatedAt = c.getLong(index++);
        return r;
    }

    /**
     * Lists are written as text through toString. For example, order [SpotId "a", DLSpotId
     * "dls:x"] becomes "a,dls:x" and durations [60, 120] become "60,120".
     */
    private static ContentValues toContentValues(Route r) {
        ContentValues val = new ContentValues();
        val.put(COL_ID, r.mId);
        val.put(COL_NAME, r.mName);
        val.put(COL_LABEL, r.mLabel);
        val.put(COL_ORDER, TextUtils.join(SEPARATOR, r.mOrder));
        val.put(COL_DISTANCES, TextUtils.join(SEPARATOR, r.mDistances));
        val.put(COL_DURATIONS, TextUtils.join(SEPARATOR, r.mDurations));
        val.put(COL_IMAGE, r.mImage);
        val.put(COL_UPDATED_AT, r.mUpdatedAt);
        return val;
    }

    /**
     * Text that MblUtils.isEmpty reports empty gives an empty list. Any exception while reading or
     * splitting is printed, and the entries built so far are returned.
     */
    private static List<PlaceId> getPlaceIdList(Cursor c, int colIndex) {
        List<PlaceId> ret = new ArrayList<>();
        try {
            String s = c.getString(colIndex);
            if (!MblUtils.isEmpty(s)) {
                String[] parts = s.split(SEPARATOR);
                for (String p : parts) {
                    ret.add(PlaceId.fromString(p));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * Parsing stops at the first piece that is not an integer. For "1,x,3" the exception is
     * printed and the list holds only [1].
     */
    private static List<Integer> getIntegerList(Cursor c, int colIndex) {
        List<Integer> ret = new ArrayList<>();
        try {
            String s = c.getString(colIndex);
            if (!MblUtils.isEmpty(s)) {
                String[] splitted = s.split(SEPARATOR);
                for (String t : splitted) {
                    ret.add(Integer.parseInt(t));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ret;
    }

    public String getId() {
        return mId;
    }

    public void setId(String id) {
        mId = id;
    }

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        mName = name;
    }

    public String getLabel() {
        return mLabel;
    }

    public void setLabel(String label) {
        mLabel = label;
    }

    public List<PlaceId> getOrder() {
        return mOrder;
    }

    public void setOrder(List<PlaceId> order) {
        mOrder = order;
    }

    public List<Integer> getDistances() {
        return mDistances;
    }

    public void setDistances(List<Integer> distances) {
        mDistances = distances;
    }

    public List<Integer> getDurations() {
        return mDurations;
    }

    public void setDurations(List<Integer> durations) {
        mDurations = durations;
    }

    public String getImage() {
        return mImage;
    }

    public void setImage(String image) {
        mImage = image;
    }

    public boolean isBookmarked() {
        return mIsBookmarked;
    }

    public void setIsBookmarked(boolean bookmarked) {
        mIsBookmarked = bookmarked;
    }

    public long getUpdatedAt() {
        return mUpdatedAt;
    }

    public void setUpdatedAt(long updatedAt) {
        mUpdatedAt = updatedAt;
    }

}
