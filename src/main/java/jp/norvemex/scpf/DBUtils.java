/*
 * An ORMLite open helper for a SQLite file holding the PushLog table. The table is created on
 * first open and rebuilt on any version change, which drops the old table with its rows. The DAO
 * is fetched lazily, cached, and released on close, so callers obtain it through getPushLogDao.
 */
package jp.norvemex.scpf;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;

/**
 * Push log db
 * 
 */
public class DBUtils extends OrmLiteSqliteOpenHelper {

    private static final String DB_NAME = "logs.db";
    private static final int DB_VERSION = 1;

    private Dao<PushLog, Integer> pushLogDao = null;

    public DBUtils(Context context, String databaseName,
            SQLiteDatabase.CursorFactory factory, int databaseVersion) {
        super(context, databaseName, factory, databaseVersion);
    }

    public DBUtils(Context context) {
        // Uses the fixed file name and version 1.
        this(context, DB_NAME, null, DB_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase arg0, ConnectionSource connectionSource) {
        try {
            TableUtils.createTable(connectionSource, PushLog.class);
        } catch (SQLException e) {
            LogUtils.e("Cannot create database " + DB_NAME);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, ConnectionSource connectionSource,
            int oldVer, int newVer) {
        try {
            // Drops the table even if missing, then recreates it, so stored logs are lost on
            // upgrade.
            TableUtils.dropTable(connectionSource, PushLog.class, true);
            onCreate(db, connectionSource);
        } catch (SQLException e) {
            LogUtils.e("Cannot upgrade database " + DB_NAME);
        }
    }

    /**
     * Returns null when the DAO cannot be created, so callers must check; after one success the
     * cached DAO is reused.
     */
    public Dao<PushLog, Integer> getPushLogDao() {
        try {
            if (pushLogDao == null) {
                pushLogDao = getDao(PushLog.class);
            }
        } catch (SQLException e) {
            LogUtils.e("Cannot get DAO to access datbase " + DB_NAME);
            return null;
        }

        return pushLogDao;
    }

    @Override
    public void close() {
        super.close();
        // Clearing the cache makes the next getPushLogDao fetch a DAO for the reopened connection.
        pushLogDao = null;
    }

}
