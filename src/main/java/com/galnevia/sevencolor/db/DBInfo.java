/*
 * Stores named settings in the config table, scoped by the current DB.UserName and a screen type,
 * with integers in key_int and strings in key_str of the same row. Booleans use the integer path
 * as 1 or 0. Each update counts matching rows and then inserts or updates inside one lock on the
 * DB, so callers locking the same DB object cannot both insert the same key.
 */
package com.galnevia.sevencolor.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

public class DBInfo {

    private static String TAG = "DBInfo";

    public static int getInt(DB db, int screentype, String key, int defval) {
        // defval is used only when no row exists; a row created by updateString has key_int at its
        // column default 0, so getInt then returns 0, not defval.
        int v = defval;
        synchronized (db) {
            SQLiteDatabase sqLiteDatabase = db.getReadableDatabase();
            String sql = "select * from " + DB.Table_ConInfo + " where " + DB.Key_UserName + " = ? and " + DB.Key_ScreenType + " = " + screentype + " and " + DB.Key_Name + " = ? ";
            Cursor cursor = sqLiteDatabase.rawQuery(sql, new String[]{DB.UserName, key});
            if (cursor.getCount() > 0) {
                cursor.moveToNext();
                int index = cursor.getColumnIndex(DB.Key_Int);
                if (index != -1) v = cursor.getInt(index);
            }
            cursor.close();
            sqLiteDatabase.close();
        }
        return v;
    }

    public static void updateInt(DB db, int screentype, String key, int val) {
        synchronized (db) {
            SQLiteDatabase sqLiteDatabase1 = db.getReadableDatabase();
            SQLiteDatabase sqLiteDatabase2 = db.getWritableDatabase();
            String sql = "select * from " + DB.Table_ConInfo + " where " + DB.Key_UserName + " = ? and " + DB.Key_ScreenType + " = " + screentype + " and " + DB.Key_Name + " = ? ";
            Cursor cursor = sqLiteDatabase1.rawQuery(sql, new String[]{DB.UserName, key});
            // Count-then-write upsert: a missing key inserts a full row, while an existing key has
            // every row matching user, screen type and name rewritten with the new int and key_str
            // left untouched.
            if (cursor.getCount() == 0) {
                ContentValues values = new ContentValues();
                values.put(DB.Key_UserName, DB.UserName);
                values.put(DB.Key_ScreenType, screentype);
                values.put(DB.Key_Name, key);
                values.put(DB.Key_Int, val);
                sqLiteDatabase2.insert(DB.Table_ConInfo, "", values);
            } else {
                ContentValues values = new ContentValues();
                values.put(DB.Key_UserName, DB.UserName);
                values.put(DB.Key_ScreenType, screentype);
                values.put(DB.Key_Name, key);
                values.put(DB.Key_Int, val);
                sqLiteDatabase2.update(DB.Table_ConInfo, values, DB.Key_UserName + " = ? and " + DB.Key_ScreenType + " = " + screentype + " and " + DB.Key_Name + " = ? ", new String[]{DB.UserName, key});
            }

            cursor.close();
            sqLiteDatabase1.close();
            sqLiteDatabase2.close();
        }
    }

    public static boolean getBoolean(DB db, int screentype, String key, boolean defval) {
        // Any nonzero stored int reads as true, so a stored 2 gives true; the default goes through
        // getInt as 1 or 0.
        int i = defval ? 1 : 0;
        i = getInt(db, screentype, key, i);
        return i != 0;
    }

    public static void updateBoolean(DB db, int screentype, String key, boolean val) {
        // Stored as 1 or 0 in the same key_int column getInt reads, so the key can be read back
        // either way.
        int i = val ? 1 : 0;
        updateInt(db, screentype, key, i);
    }

    public static String getString(DB db, int screentype, String key, String defval) {
        // defval applies only when no row exists; a row made by updateInt returns the key_str
        // column default instead.
        String v = defval;
        synchronized (db) {
            SQLiteDatabase sqLiteDatabase = db.getReadableDatabase();
            String sql = "select * from " + DB.Table_ConInfo + " where " + DB.Key_UserName + " = ? and " + DB.Key_ScreenType + " = " + screentype + " and " + DB.Key_Name + " = ? ";
            Cursor cursor = sqLiteDatabase.rawQuery(sql, new String[]{DB.UserName, key});
            if (cursor.getCount() > 0) {
                cursor.moveToNext();
                int index = cursor.getColumnIndex(DB.Key_Str);
                if (index != -1) v = cursor.getString(index);
            }
            cursor.close();
            sqLiteDatabase.close();
        }
        return v;
    }

    public static void updateString(DB db, int screentype, String key, String val) {
        synchronized (db) {
            SQLiteDatabase sqLiteDatabase1 = db.getReadableDatabase();
            SQLiteDatabase sqLiteDatabase2 = db.getWritableDatabase();
            String sql = "select * from " + DB.Table_ConInfo + " where " + DB.Key_UserName + " = ? and " + DB.Key_ScreenType + " = " + screentype + " and " + DB.Key_Name + " = ? ";
            Cursor cursor = sqLiteDatabase1.rawQuery(sql, new String[]{DB.UserName, key});
            // Same upsert as updateInt for the string column; an insert leaves key_int at its
            // default 0 and an update leaves key_int untouched.
            if (cursor.getCount() == 0) {
                ContentValues values = new ContentValues();
                values.put(DB.Key_UserName, DB.UserName);
                values.put(DB.Key_ScreenType, screentype);
                values.put(DB.Key_Name, key);
                values.put(DB.Key_Str, val);

                sqLiteDatabase2.insert(DB.Table_ConInfo, "", values);
            } else {
                ContentValues values = new ContentValues();
                values.put(DB.Key_UserName, DB.UserName);
                values.put(DB.Key_Name, key);
                values.put(DB.Key_ScreenType, screentype);
                values.put(DB.Key_Str, val);

                sqLiteDatabase2.update(DB.Table_ConInfo, values, DB.Key_UserName + " = ? and " + DB.Key_ScreenType + " = " + screentype + " and " + DB.Key_Name + " = ? ", new String[]{DB.UserName, key});
            }

            cursor.close();
            sqLiteDatabase1.close();
            sqLiteDatabase2.close();
        }
    }

}
