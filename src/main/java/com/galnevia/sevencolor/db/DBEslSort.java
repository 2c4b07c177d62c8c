/*
 * Keeps a per-screen-type ordering number for each ESL MAC in the sort table, tagged with group
 * type esl_sort and the current DB.UserName. A full ordering is saved by calling clearSortList and
 * then addSortObj once per ESL, and is read back through querySortList or, for one MAC,
 * getSortNumber.
 */
package com.galnevia.sevencolor.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.galnevia.sevencolor.comm.DefConfig;
import com.galnevia.sevencolor.obj.EslObj;

import java.util.List;

public class DBEslSort {
    private static final String TAG = "DBEslSort";

    public static void querySortList(DB db, int screentype, List<EslObj> eslObjList) {
        eslObjList.clear();
        // screentype is an int concatenated straight into the SQL while user and group type are
        // bound; rows come back highest number first, so numbers 1, 3, 2 are listed 3, 2, 1, with
        // only MAC and number set on each object.
        String sql = "select * from " + DB.Table_Sort + " where " + DB.Key_UserName + " = ?" + " and " + DB.Key_ScreenType + " = " + screentype
                + " and " + DB.Key_GroupType + " = ? order by " + DB.Key_EslNumber + " desc ";
        synchronized (db) {
            SQLiteDatabase sqLiteDatabase = db.getReadableDatabase();
            Cursor cursor = sqLiteDatabase.rawQuery(sql, new String[]{DB.UserName, "esl_sort"});
            while (cursor.moveToNext()) {
                EslObj obj = new EslObj();
                int index;

                index = cursor.getColumnIndex(DB.Key_EslMAC);
                if (index != -1) obj.setMac(cursor.getString(index));

                index = cursor.getColumnIndex(DB.Key_EslNumber);
                if (index != -1) obj.setNumber(cursor.getInt(index));

                eslObjList.add(obj);
            }
            cursor.close();
            sqLiteDatabase.close();
        }
    }

    /**
     * Removes only this user's esl_sort rows for the given screen type; other screen types keep
     * their lists.
     */
    public static void clearSortList(DB db, int screentype) {
        synchronized (db) {
            SQLiteDatabase sqLiteDatabase = db.getWritableDatabase();
            sqLiteDatabase.delete(DB.Table_Sort, DB.Key_UserName + " = ? " + " and " + DB.Key_ScreenType + " = " + screentype + " and " + DB.Key_GroupType + " = ? ", new String[]{DB.UserName, "esl_sort"});
        }
    }

    /**
     * Plain insert with no replace, so adding a MAC already present for this screen type leaves
     * two rows for it.
     */
    public static void addSortObj(DB db, int screentype, EslObj eslObj) {
        ContentValues values = new ContentValues();

        values.put(DB.Key_UserName, DB.UserName);
        values.put(DB.Key_ScreenType, screentype);
        values.put(DB.Key_GroupType, "esl_sort");
        values.put(DB.Key_EslMAC, eslObj.getMac());
        values.put(DB.Key_EslNumber, eslObj.getNumber());
        synchronized (db) {
            SQLiteDatabase sqLiteDatabase = db.getWritableDatabase();
            sqLiteDatabase.insert(DB.Table_Sort, "", values);
            sqLiteDatabase.close();
        }
    }

    public static int getSortNumber(DB db, int screentype, String mac) {
        // Returned unchanged when the MAC has no row for this user and screen type; the lookup
        // does not filter on group type and reads only the first matching row.
        int number = DefConfig.Esl_Default_Serial;
        synchronized (db) {
            SQLiteDatabase sqLiteDatabase = db.getReadableDatabase();
            String sql = "select * from " + DB.Table_Sort + " where " + DB.Key_UserName + " = ?" + " and " + DB.Key_ScreenType + " = " + screentype + " and " + DB.Key_EslMAC + " = ? ";
            Cursor cursor = sqLiteDatabase.rawQuery(sql, new String[]{DB.UserName, mac});
            if (cursor.getCount() > 0) {
                cursor.moveToNext();
                int index = cursor.getColumnIndex(DB.Key_EslNumber);
                if (index != -1) {
                    number = cursor.getInt(index);
                }
            }
            cursor.close();
            sqLiteDatabase.close();
        }
        return number;
    }
}
