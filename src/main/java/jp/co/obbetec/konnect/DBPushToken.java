/*
 * Keeps the device push token and whether it is registered, in a table holding a single row.
 * createTable inserts that row, every write updates it in place with no where clause, and get
 * reads it back.
 */
package jp.co.obbetec.konnect;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

class DBPushToken
{
    public static void createTable(SQLiteDatabase db)
    {
        db.execSQL("CREATE TABLE pushToken(token      TEXT,registered INTEGER)");
        // Seeds the one row with no token and registered set to false, so later updates have a row
        // to change.
        ContentValues values = new ContentValues();
        values.putNull("token");
        values.put("registered", false);
        db.insert("pushToken", null, values);
    }

    public static void dropTable(SQLiteDatabase db)
    {
        db.execSQL("DROP TABLE IF EXISTS pushToken");
    }

    public static boolean isTableExists(SQLiteDatabase db)
    {
        return DB.isTableExists(db, "pushToken");
    }

    public static void remember(SQLiteDatabase db, String token)
    {
        ContentValues values = new ContentValues();
        // Storing a token clears registered, so a new or changed token counts as unregistered
        // until setRegistered is called.
        values.put("token", token);
        values.put("registered", false);
        db.update("pushToken", values, null, null);
    }

    public static void setRegistered(SQLiteDatabase db)
    {
        setRegistered(db, true);
    }

    public static void unsetRegistered(SQLiteDatabase db)
    {
        setRegistered(db, false);
    }

    private static void setRegistered(SQLiteDatabase db, boolean value)
    {
        ContentValues values = new ContentValues();
        values.put("registered", value);
        db.update("pushToken", values, null, null);
    }

    public static PushToken get(SQLiteDatabase db)
    {
        Cursor cur = db.query(
            "pushToken",
            new String[]{ "token", "registered" },
            null,
            null,
            null,
            null,
            null);

        PushToken ret = null;
        if (cur.moveToNext()) {
            String token = cur.getString(0);
            // Returns null while no token has been remembered.
            if (token != null) {
                // registered is stored as 1 or 0, and only 1 counts as true.
                boolean registered = (cur.getInt(1) == 1);
                ret = new PushToken(token, registered);
            }
        }

        cur.close();

        return ret;
    }
}
