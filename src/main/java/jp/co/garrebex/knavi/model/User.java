/*
 * Maps users between an in-memory object and a local SQLite table named user, and turns stored
 * codes into display text. Static helpers create or drop the table, write users with
 * insert-or-replace keyed on id, and read them back by id list or by the is_me flag. Each read
 * builds a User column by column in fromCursor, so the column order in createTable and the read
 * order in fromCursor must stay the same. Medals are kept as a JSON array and stored as its text,
 * and the occupation column holds a JSON object from which visit frequency and companion are read.
 */
package jp.co.garrebex.knavi.model;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;
import android.util.Pair;

import com.datdo.mobilib.util.MblUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jp.co.garrebex.knavi.R;
import jp.co.garrebex.knavi.util.Util;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class User {
    private static final String TAG = Util.getTag(User.class);

    private static final String TABLE = "user";
    private static final String COL_ID = "id";
    private static final String COL_NICKNAME = "nickname";
    private static final String COL_ICON_IMAGE = "icon_image";
    private static final String COL_GENDER = "gender";
    private static final String COL_AGE_RANGE = "age_range";
    private static final String COL_ADDRESS = "address";
    private static final String COL_OCCUPATION = "occupation";
    private static final String COL_POINT = "point";
    private static final String COL_GIVEAWAY_NO = "giveaway_number";
    private static final String COL_GIVEAWAY_STT = "giveaway_status";
    private static final String COL_RANK = "rank";
    private static final String COL_MEDALS = "medals";
    private static final String COL_STAMP = "stamp";
    private static final String COL_IS_ME = "is_me";

    private String mId;
    private String mNickname;
    private String mIconImage;
    private String mGender;
    private String mAgeRange;
    private String mAddress;
    private String mOccupation;
    private int mPoint;
    private int mGiveawayNo;
    private int mGiveawayStatus;
    private int mRank;
    /**
     * Starts empty, and setMedalsJson swaps null for an empty array, so the medal methods can call
     * length() without a null check; fromCursor only replaces it when the stored text parses.
     */
    private JSONArray mMedals = new JSONArray();
    private int mStamp;
    private boolean mIsMe;

    /**
     * 年齢層を判定します。
     */
    public static String getAgeRangeString(String ageRange) {
        String ret = null;
        // Converts a stored code to its label through two parallel resource arrays: the code's
        // position in age_range_values picks the entry at the same position in age_ranges, so both
        // arrays must keep the same order. Null or empty input returns null without touching
        // resources.
        if (!MblUtils.isEmpty(ageRange)) {
            // 設定されている年齢層(コード)からインデックスを取得
            int index = Util.getIndex(R.array.age_range_values, ageRange);

            // インデックスに対応する年齢層を選択肢から取得
            ret = Util.getString(R.array.age_ranges, index);
        }

        return ret;
    }

    /**
     * 性別を判定します。
     */
    public static String getGenderString(String gender) {
        String ret = null;
        // Same parallel-array lookup as the age range: the position in gender_values selects the
        // label in genders, and null or empty input gives null.
        if (!MblUtils.isEmpty(gender)) {
            // 設定されている性別(コード)からインデックスを取得
            int index = Util.getIndex(R.array.gender_values, gender);

            // インデックスに対応する性別を選択肢から取得
            ret = Util.getString(R.array.genders, index);
        }

        return ret;
    }

    /**
     * ユーザの獲得メダルID一覧を取得します。
     * @return ユーザの獲得メダルID一覧
     */
    public List<Integer> getMedalIds() {
        List<Integer> ids = new ArrayList<Integer>();

        // Any entry that is not an object or lacks medal_id throws; the error is logged and the
        // ids gathered before it are returned, e.g. entries with ids 3 and 5 followed by a bad one
        // give [3, 5].
        try {
            for (int i = 0; i < mMedals.length(); i++) {
                int id = mMedals.getJSONObject(i).getInt("medal_id");
                ids.add(id);
            }
        } catch (Exception e) {
            Log.e(TAG, "", e);
        }

        return ids;
    }

    /**
     * Null resets to an empty array rather than storing null, keeping mMedals non-null for the
     * other medal methods.
     */
    public void setMedalsJson(JSONArray medals) {
        if (medals != null) {
            mMedals = medals;
        } else {
            mMedals = new JSONArray();
        }
    }

    /**
     * ユーザの獲得メダル一覧の最後のメダルを返します。
     * @return null: なし
     */
    public Medal getLastMedal() {
        Medal ret = null;

        if (mMedals.length() > 0) {
            try {
                // The last array element is taken as the latest medal; if it is not an object,
                // optJSONObject returns null and the next call throws, which the catch turns into
                // a null result.
                int id = mMedals.optJSONObject(mMedals.length() - 1).optInt("medal_id");
                ret = Medal.get(id);
            } catch (Exception e) {
                Log.e(TAG, "", e);
            }
        }

        return ret;
    }

    /**
     * ユーザの獲得メダル数を取得します。
     * @return ユーザの獲得メダル数
     */
    public int getMedalCount() {
        return mMedals.length();
    }

    static void createTable(SQLiteDatabase db) {
        // Column order here is the order fromCursor reads by index, because the queries pass a
        // null projection and get every column in table order; adding or moving a column means
        // changing both places.
        db.execSQL("CREATE TABLE IF NOT EXISTS "
            + TABLE + "("
            + COL_ID + " TEXT PRIMARY KEY,"
            + COL_NICKNAME + " TEXT,"
            + COL_ICON_IMAGE + " TEXT,"
            + COL_GENDER + " TEXT,"
            + COL_AGE_RANGE + " TEXT,"
            + COL_ADDRESS + " TEXT,"
            + COL_OCCUPATION + " TEXT,"
            + COL_POINT + " INTEGER,"
            + COL_GIVEAWAY_NO + " INTEGER,"
            + COL_GIVEAWAY_STT + " INTEGER,"
            + COL_RANK + " INTEGER,"
            + COL_MEDALS + " TEXT,"
            + COL_STAMP + " INTEGER,"
            + COL_IS_ME + " INTEGER)");
    }

    static void dropTable(SQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS " + TABLE);
    }

    public static void upsert(User u) {
        // With id as primary key, CONFLICT_REPLACE removes any existing row with the same id and
        // inserts the new one, so every column is overwritten, medals and is_me included, not only
        // the changed fields.
        DBHelper.getDB().insertWithOnConflict(TABLE, null, toContentValues(u), SQLiteDatabase.CONFLICT_REPLACE);
    }

    public static void upsert(List<User> userList) {
        // One transaction wraps all rows so the batch commits together; setTransactionSuccessful
        // must come before endTransaction, or the rows are rolled back.
        DBHelper.getDB().beginTransaction();

        for (User u : userList) {
            upsert(u);
        }

        DBHelper.getDB().setTransactionSuccessful();
        DBHelper.getDB().endTransaction();
    }

    public static User get(String id) {
        // Reuses the list query with a single id; an id with no row gives an empty list and so a
        // null result.
        List<User> ret = get(Arrays.asList(new String[]{id}));
        return MblUtils.isEmpty(ret) ? null : ret.get(0);
    }

    public static List<User> get(List<String> idList) {
        Pair<String, String[]> sel = DBHelper.getSelectionsAndArgs(COL_ID, idList);
        // No ORDER BY is passed, so callers should not rely on the result order matching idList,
        // and ids with no row are simply absent.
        Cursor c = DBHelper.getDB().query(TABLE, null, sel.first, sel.second, null, null, null);

        List<User> ret = new ArrayList<User>();
        while (c.moveToNext()) {
            User u = fromCursor(c);
            ret.add(u);
        }

        c.close();
        return ret;
    }

    public static User getMe() {
        // Any non-zero is_me counts; the limit of "1" returns only the first match if several rows
        // are flagged, and null if none is.
        Cursor c = DBHelper.getDB().query(TABLE, null, COL_IS_ME + " <> 0", null, null, null, null, "1");
        User me = null;
        if (c.moveToFirst()) {
            me = fromCursor(c);
        }
        c.close();
        return me;
    }

    private static User fromCursor(Cursor c) {
        User u = new User();
        // Reads by position, relying on the createTable column order; each i++ moves to the next
        // column.
        int i = 0;
        u.mId = c.getString(i++);
        u.mNickname = c.getString(i++);
        u.mIconImage = c.getString(i++);
        u.mGender = c.getString(i++);
        u.mAgeRange = c.getString(i++);
        u.mAddress = c.getString(i++);
        u.mOccupation = c.getString(i++);
        u.mPoint = c.getInt(i++);
        u.mGiveawayNo = c.getInt(i++);
        u.mGiveawayStatus = c.getInt(i++);
        u.mRank = c.getInt(i++);
        try {
            // The index is incremented while the argument is evaluated, before parsing can fail,
            // so the stamp and is_me reads stay aligned even when the medals text is invalid; on
            // failure the default empty array remains.
            u.mMedals = new JSONArray(c.getString(i++));
        } catch (Exception e) {
            e.printStackTrace();
        }
        u.mStamp = c.getInt(i++);
        // Written as a boolean in toContentValues and stored as 1 or 0, so a value greater than
        // zero reads back as true.
        u.mIsMe = c.getInt(i++) > 0;
        return u;
    }

    private static ContentValues toContentValues(User u) {
        ContentValues val = new ContentValues();
        val.put(COL_ID, u.mId);
        val.put(COL_NICKNAME, u.mNickname);
        val.put(COL_ICON_IMAGE, u.mIconImage);
        val.put(COL_GENDER, u.mGender);
        val.put(COL_AGE_RANGE, u.mAgeRange);
        val.put(COL_ADDRESS, u.mAddress);
        val.put(COL_OCCUPATION, u.mOccupation);
        val.put(COL_POINT, u.mPoint);
        val.put(COL_GIVEAWAY_NO, u.mGiveawayNo);
        val.put(COL_GIVEAWAY_STT, u.mGiveawayStatus);
        val.put(COL_RANK, u.mRank);
        // Medals are persisted as JSON text and parsed again in fromCursor.
        val.put(COL_MEDALS, u.mMedals.toString());
        val.put(COL_STAMP, u.mStamp);
        // SQLite stores this Boolean as integer 1 or 0, which the is_me <> 0 filter in getMe
        // relies on.
        val.put(COL_IS_ME, u.mIsMe);
        return val;
    }

    public String getId() {
        return mId;
    }

    public void setId(String value) {
        mId = value;
    }

    public String getNickname() {
        return mNickname;
    }

    public void setNickname(String nickname) {
        mNickname = nickname;
    }

    public String getIconImage() {
        return mIconImage;
    }

    public void setIconImage(String iconImage) {
        mIconImage = iconImage;
    }

    public String getGender() {
        return mGender;
    }

    public void setGender(String gender) {
        mGender = gender;
    }

    public String getAgeRange() {
        return mAgeRange;
    }

    public void setAgeRange(String ageRange) {
        mAgeRange = ageRange;
    }

    public String getAddress() {
        return mAddress;
    }

    public void setAddress(String address) {
        mAddress = address;
    }

    public String getOccupation() {
        return mOccupation;
    }

    public void setOccupation(String occupation) {
        mOccupation = occupation;
    }

    public int getPoint() {
        return mPoint;
    }

    public void setPoint(int point) {
        mPoint = point;
    }

    public int getGiveawayNo() {
        return mGiveawayNo;
    }

    public void setGiveawayNo(int giveawayNo) {
        mGiveawayNo = giveawayNo;
    }

    public int getGiveawayStatus() {
        return mGiveawayStatus;
    }

    public void setGiveawayStatus(int giveawayStatus) {
        mGiveawayStatus = giveawayStatus;
    }

    public int getRank() {
        return mRank;
    }

    public void setRank(int rank) {
        mRank = rank;
    }

    public int getStamp() {
        return mStamp;
    }

    public void setStamp(int stamp) {
        mStamp = stamp;
    }

    public boolean isMe() {
        return mIsMe;
    }

    public void setIsMe(boolean me) {
        mIsMe = me;
    }

    public String getVisitFrequency() {
        // Occupation text is parsed as a JSON object and its visit_frequency value returned; a
        // null occupation or a missing key yields null, and text that is not a JSON object yields
        // null after logging.
        try {
            if (getOccupation() == null) {
                return null;
            }
            JSONObject o = new JSONObject(getOccupation());        // 訪問頻度
            if (o.has("visit_frequency")) {
                return o.getString("visit_frequency");
            }
        } catch (JSONException e) {
            Log.e(TAG, e.getMessage(), e);
        }
        return null;
    }

    /**
     * Same parsing as getVisitFrequency but for the accompany key; the occupation JSON is parsed
     * again on every call.
     */
    public String getAccompany() {
        try {
            if (getOccupation() == null) {
                return null;
            }
            JSONObject o = new JSONObject(getOccupation());        // 同行者
            if (o.has("accompany")) {
                return o.getString("accompany");
            }
        } catch (JSONException e) {
            Log.e(TAG, e.getMessage(), e);
        }
        return null;
    }

}
