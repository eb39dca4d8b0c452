/*
 * Manages the app's single SQLite database: a lazily created shared helper opens it, onCreate
 * builds every model table, and onUpgrade walks each version step from the old version to the new
 * one, dropping and recreating tables as each step needs. Static helpers give other model classes
 * the writable database, wipe and rebuild all tables in one transaction, build an IN selection
 * with placeholders, and check whether a table or column exists. createTables and dropTables list
 * the same fifteen tables, so a new model table belongs in both.
 */
package jp.co.garrebex.knavi.model;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;

import com.datdo.mobilib.util.MblUtils;

import java.util.List;

import jp.co.garrebex.knavi.server.sync.SyncEngine;

public class DBHelper extends SQLiteOpenHelper {

    public static final String TAG = DBHelper.class.getSimpleName();

    /**
     * Raising this value makes Android call onUpgrade on existing installs, so each new value
     * needs a matching step there.
     */
    private static final int DB_VERSION = 23;

    private static final String DB_NAME = "Areadne.db";

    /**
     * Created on the first getInstance call and reused after that.
     */
    private static DBHelper sInstance;

    /**
     * The helper keeps the database it opened, so repeated calls hand back the same handle; the
     * first call may run onCreate or onUpgrade.
     */
    static SQLiteDatabase getDB() {
        return getInstance().getWritableDatabase();
    }

    public static DBHelper getInstance() {
        if (sInstance == null) {
            sInstance = new DBHelper();
        }
        return sInstance;
    }

    private DBHelper() {
        super(MblUtils.getCurrentContext(), DB_NAME, null, DB_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        createTables(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.d(TAG, "onUpgrade called");
        // Steps run one after another, so upgrading from 20 to 23 applies the steps for 21, 22 and
        // 23 in that order.
        for (int v = oldVersion + 1; v <= newVersion; v++) {
            if (v == 2) {
                Stamp.createTable(db);
            }
            if (v == 3) {
                User.dropTable(db);
                User.createTable(db);
            }
            if (v == 4) {
                User.dropTable(db);
                User.createTable(db);
            }
            if (v == 5) {
                User.dropTable(db);
                User.createTable(db);
            }
            if (v == 6) {
                LocationHistory.createTable(db);
            }
            if (v == 7) {
                Route.createTable(db);
            }
            if (v == 8) {
                Medal.createTable(db);
            }
            if (v == 9) {
                Rank.createTable(db);
            }
            if (v == 10) {
                Spot.dropTable(db);
                Spot.createTable(db);
                // The Spot table is now empty, so the sync's last-update marker is reset and the
                // next sync can refill it from the start.
                SyncEngine.getInstance().resetSpotLastUpdate();
            }
            if (v == 11) {
                Giveaway.createTable(db);
                User.dropTable(db);
                User.createTable(db);
            }
            if (v == 12) {
                Spot.dropTable(db);
                Spot.createTable(db);
                IBeacon.dropTable(db);
                IBeacon.createTable(db);
                SyncEngine.getInstance().resetSpotLastUpdate();
            }
            if (v == 13) {
                DLSpot.createTable(db);
                Route.dropTable(db);
                Route.createTable(db);
            }
            if (v == 14) {
                Stay.createTable(db);
            }
            if (v == 15) {
                PrivateNotification.createTable(db);
                PublicNotification.createTable(db);
            }
            if (v == 16) {
                Spot.dropTable(db);
                Spot.createTable(db);
                IBeacon.dropTable(db);
                IBeacon.createTable(db);
                SyncEngine.getInstance().resetSpotLastUpdate();
            }
            if (v == 17) {
                User.dropTable(db);
                User.createTable(db);
            }
            if (v == 18) {
                Medal.dropTable(db);
                Medal.createTable(db);
            }
            if (v == 19) {
                User.dropTable(db);
                User.createTable(db);
            }
            if (v == 20) {
                Spot.dropTable(db);
                Spot.createTable(db);
                IBeacon.dropTable(db);
                IBeacon.createTable(db);
                SyncEngine.getInstance().resetSpotLastUpdate();
            }
            if (v == 21) {
                AppLog.createTable(db);
                // This step passes the full old and new versions, not the current step v.
                LocationHistory.alterTable(db, oldVersion, newVersion);
            }
            if (v == 22) {
                // AppLog is recreated empty below, so the log-sending markers restart: the last
                // sent id goes back to 0 and the timestamp to now.
                MblUtils.getPrefs().edit().putLong("last_sent_log_id", 0)
                        .putLong("last_log_timestamp", System.currentTimeMillis()).commit();
                AppLog.dropTable(db);
                AppLog.createTable(db);
            }
            if (v == 23) {
                MblUtils.getPrefs().edit().putLong("last_sent_log_id", 0)
                        .putLong("last_log_timestamp", System.currentTimeMillis()).commit();
                // Rebuilding every table here discards the schema left by any earlier step, so any
                // install below 23 ends with the current createTables schema and no data; the
                // transaction makes the drop and create commit together.
                db.beginTransaction();
                dropTables(db);
                createTables(db);
                db.setTransactionSuccessful();
                db.endTransaction();
            }
        }

    }

    public static void createTables(SQLiteDatabase db) {
        Spot.createTable(db);
        IBeacon.createTable(db);
        User.createTable(db);
        Stamp.createTable(db);
        LocationHistory.createTable(db);
        Route.createTable(db);
        Medal.createTable(db);
        Rank.createTable(db);
        Giveaway.createTable(db);
        DLSpot.createTable(db);
        Stay.createTable(db);
        PrivateNotification.createTable(db);
        PublicNotification.createTable(db);
        AppLog.createTable(db);
        BrowsingHistory.createTable(db);
    }

    public static void dropTables(SQLiteDatabase db) {
        Spot.dropTable(db);
        IBeacon.dropTable(db);
        User.dropTable(db);
        Stamp.dropTable(db);
        LocationHistory.dropTable(db);
        Route.dropTable(db);
        Medal.dropTable(db);
        Rank.dropTable(db);
        Giveaway.dropTable(db);
        DLSpot.dropTable(db);
        Stay.dropTable(db);
        PrivateNotification.dropTable(db);
        PublicNotification.dropTable(db);
        AppLog.dropTable(db);
        BrowsingHistory.dropTable(db);
    }

    /**
     * getDB returns the same open database on each call, so the whole drop and create runs inside
     * this one transaction and removes all stored rows.
     */
    public static void dropAndCreateTable() {
        getDB().beginTransaction();
        dropTables(getDB());
        createTables(getDB());
        getDB().setTransactionSuccessful();
        getDB().endTransaction();
    }

    /**
     * For colName "id" and ids ["a", "b"] the result is "id IN (?,?)" with args {"a", "b"}; an
     * empty list gives "id IN ()" with no args.
     */
    public static Pair<String, String[]> getSelectionsAndArgs(String colName, List<String> ids) {
        String[] placeholder = new String[ids.size()];
        String[] selectionArgs = new String[ids.size()];
        for (int i = 0; i < ids.size(); i++) {
            placeholder[i] = "?";
            selectionArgs[i] = ids.get(i);
        }
        return new Pair<String, String[]>(colName + " IN (" + TextUtils.join(",", placeholder)
                + ")", selectionArgs);
    }

    /**
     * sqlite_master holds one row per schema object; any row whose tbl_name matches counts as
     * found, and the cursor is closed on both paths.
     */
    public static boolean checkIfTableExitsts(String tableName) {
        Cursor c = DBHelper.getDB().query("sqlite_master", null, "tbl_name = ? ",
                new String[] {
                    tableName
                }, null, null, null);
        if (c != null) {
            if (c.getCount() > 0) {
                c.close();
                return true;
            }
            c.close();
        }
        return false;
    }

    public static boolean checkIfFieldExists(String tableName, String fieldName) {
        boolean ex = false;
        // LIMIT 0 fetches no rows but still gives the column names. The table name is joined into
        // the SQL because identifiers cannot be bound as arguments.
        Cursor res = getDB().rawQuery("SELECT * FROM " + tableName + " LIMIT 0 ", null);
        try {
            // getColumnIndex gives -1 for a missing column; the early return still passes through
            // finally, which closes the cursor.
            int i = res.getColumnIndex(fieldName);
            if (i == -1) {
                return ex;
            }

            ex = true;
        } catch (Exception Exp) {
            Exp.printStackTrace();
        } finally {
            if (res != null) {
                res.close();
            }
        }
        return ex;
    }
}
