/*
 * Stores and loads ESL records in the ESL table, matched by MAC for the current DB.UserName.
 * Esl2Content and Cursor2Esl convert between EslObj and the row columns, and each public method
 * locks the passed DB, opens a database through it, runs its statements and closes before leaving
 * the lock.
 */
package com.galnevia.sevencolor.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.galnevia.sevencolor.obj.EslObj;

import java.util.List;

public class DBEsl {

    private static final String TAG = "DBEsl";

    /**
     * Always stamps the row with the current user; the sort number is kept in the sort table and
     * is not copied here.
     */
    private static void Esl2Content(EslObj obj, ContentValues content) {
        content.put(DB.Key_UserName, DB.UserName);
        content.put(DB.Key_EslMAC, obj.getMac());
        content.put(DB.Key_EslName, obj.getName());
        content.put(DB.Key_EslSV, obj.getSVersion());
        content.put(DB.Key_EslHV, obj.getHVersion());
        content.put(DB.Key_EslIC, obj.getIC_number());
        content.put(DB.Key_InfoID, obj.getInfoID());
        content.put(DB.Key_InfoMsg1, obj.getInfo_MSG1());
    }

    /**
     * Sets only fields whose column exists in the cursor, leaving other EslObj fields as the fresh
     * object holds them; the sort number is never read here.
     */
    private static void Cursor2Esl(Cursor cursor, EslObj obj) {
        int index;

        index = cursor.getColumnIndex(DB.Key_EslMAC);
        if (index != -1) obj.setMac(cursor.getString(index));

        index = cursor.getColumnIndex(DB.Key_EslName);
        if (index != -1) obj.setName(cursor.getString(index));

        index = cursor.getColumnIndex(DB.Key_EslSV);
        if (index != -1) obj.setSVersion(cursor.getString(index));

        index = cursor.getColumnIndex(DB.Key_EslHV);
        if (index != -1) obj.setHVersion(cursor.getString(index));

        index = cursor.getColumnIndex(DB.Key_EslIC);
        if (index != -1) obj.setIC_number(cursor.getString(index));

        index = cursor.getColumnIndex(DB.Key_InfoID);
        if (index != -1) obj.setInfoID(cursor.getString(index));

        index = cursor.getColumnIndex(DB.Key_InfoMsg1);
        if (index != -1) obj.setInfo_MSG1(cursor.getString(index));
    }


    /**
     * Inserts without checking for an existing MAC, so inserting the same MAC twice yields two
     * rows; update then rewrites both and queryByMac returns one of them.
     */
    public static void insert(DB db, EslObj eslObj) {
        ContentValues values = new ContentValues();
        Esl2Content(eslObj, values);
        synchronized (db) {
            SQLiteDatabase sqLiteDatabase = db.getWritableDatabase();
            sqLiteDatabase.insert(DB.Table_Esl, "", values);
            sqLiteDatabase.close();
        }
    }

    /**
     * Deletes every row of the current user with this MAC; the count query only decides whether
     * the delete runs, and an absent MAC changes nothing.
     */
    public static void delete(DB db, String mac) {
        synchronized (db) {
            SQLiteDatabase sqLiteDatabase1 = db.getReadableDatabase();
            SQLiteDatabase sqLiteDatabase2 = db.getWritableDatabase();
            String sql = "select * from " + DB.Table_Esl + " where " + DB.Key_UserName + " = ? " + " and " + DB.Key_EslMAC + " = ?";
            Cursor cursor = sqLiteDatabase1.rawQuery(sql, new String[]{DB.UserName, mac});
            if (cursor.getCount() > 0) {
                sqLiteDatabase2.delete(DB.Table_Esl, DB.Key_UserName + " = ? " + " and "
                        + DB.Key_EslMAC + " = ? ", new String[]{DB.UserName, mac});
            }
            sqLiteDatabase2.close();
            cursor.close();
            sqLiteDatabase1.close();
        }
    }

    /**
     * Rows are matched on the current user and the object's own MAC, so a MAC cannot be changed
     * through this; when no row matches nothing is written and no row is inserted.
     */
    public static void update(DB db, EslObj eslObj) {
        ContentValues values = new ContentValues();
        Esl2Content(eslObj, values);
        synchronized (db) {
            SQLiteDatabase sqLiteDatabase = db.getWritableDatabase();
            sqLiteDatabase.update(DB.Table_Esl, values, DB.Key_UserName + " = ? " + " and " + DB.Key_EslMAC + " = ?", new String[]{DB.UserName, eslObj.getMac()});
            sqLiteDatabase.close();
        }
    }

    /**
     * Returns null when no row matches; otherwise builds the object from the first row the cursor
     * returns.
     */
    public static EslObj queryByMac(DB db, String Mac) {
        EslObj eslObj = null;
        synchronized (db) {
            SQLiteDatabase sqLiteDatabase = db.getWritableDatabase();
            Cursor cursor = sqLiteDatabase.rawQuery
                    ("select * from " + DB.Table_Esl + " where " + DB.Key_UserName + " = ? " + " and " + DB.Key_EslMAC + " = ? ",
                            new String[]{DB.UserName, Mac});
            if (cursor.getCount() > 0) {
                eslObj = new EslObj();
                cursor.moveToNext();
                Cursor2Esl(cursor, eslObj);
            }
            cursor.close();
            sqLiteDatabase.close();

        }
        return eslObj;
    }

    public static void AllData(DB db, List<EslObj> datalist) {
        // Emptied before the lock is taken, so on return the list holds exactly the current user's
        // rows in cursor order, or nothing if there are none.
        datalist.clear();
        synchronized (db) {
            SQLiteDatabase sqLiteDatabase = db.getReadableDatabase();
            Cursor cursor = sqLiteDatabase.rawQuery("select * from " + DB.Table_Esl + " where " + DB.Key_UserName + " = ? ", new String[]{DB.UserName});
            while (cursor.moveToNext()) {
                EslObj obj = new EslObj();
                Cursor2Esl(cursor, obj);
                datalist.add(obj);
            }
            cursor.close();
            db.close();
        }
    }
}
