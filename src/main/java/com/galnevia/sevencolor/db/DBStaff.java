/*
 * Stores member records for the current user in table_staff. Each row keeps the member's whole
 * JSON in info_value alongside room_id, room_name and info_id columns. Cursor2Info rebuilds an
 * InfoObj from the JSON alone, so the separate columns serve only the where clauses that filter by
 * room or member id. Each public method locks the passed DB object, and every query is limited to
 * DB.UserName. Rows whose JSON fails to parse are dropped from list results, and queryByInfoId
 * returns null for them.
 */
package com.galnevia.sevencolor.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.galnevia.sevencolor.obj.InfoObj;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class DBStaff {
    private static final String TAG = "DBStaff";
    /**
     * Room and id come from the getters but info_value from getJson(), so if the two disagree,
     * lookups by room_id or info_id match the getter values while reads return the JSON contents.
     */
    private static void Info2Content(InfoObj info_obj, ContentValues contentValues){
        contentValues.put("username",DB.UserName);
        contentValues.put("room_id",info_obj.getRoom_id());
        contentValues.put("room_name",info_obj.getRoom_name());
        contentValues.put("info_id",info_obj.getId());
        contentValues.put("info_value",info_obj.getJson().toString());
    }

    /**
     * Returns null when the cursor has no info_value column or its text is not valid JSON; the
     * JSONException is printed, not rethrown, so callers must check for null.
     */
    private static InfoObj Cursor2Info(Cursor cursor){
        InfoObj infoObj = null;
        int info_value = cursor.getColumnIndex("info_value");
        if (info_value!=-1){
            String value = cursor.getString(info_value);
            try {
                JSONObject jsonObject = new JSONObject(value);
                infoObj = new InfoObj(jsonObject);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return infoObj;
    }

    /**
     * 获取所有数据
     * @param db
     * @param infoObjs
     */
    public static void AllData(DB db, List<InfoObj> infoObjs){
        synchronized (db){
            SQLiteDatabase readableDatabase = db.getReadableDatabase();
            // Every member of the current user is appended in cursor order; infoObjs is not
            // cleared first.
            Cursor cursor = readableDatabase.rawQuery("select * from table_staff where username = ? ",new String[]{DB.UserName});
            while(cursor.moveToNext()){
                InfoObj infoObj = Cursor2Info(cursor);
                if (infoObj!=null){
                    infoObjs.add(infoObj);
                }
            }
            cursor.close();
        }
    }

    /**
     * 根据room id 查询成员
     * @param db
     * @param room_id
     * @param infoObjs
     */
    public static void queryByRoomID(DB db,String room_id,List<InfoObj> infoObjs){
        synchronized (db){
            SQLiteDatabase readableDatabase = db.getReadableDatabase();
            // Only rows whose room_id equals the argument exactly are appended, again without
            // clearing the list.
            Cursor cursor = readableDatabase.rawQuery("select * from table_staff where username = ? and room_id = ? ",new String[]{DB.UserName,room_id});
            while(cursor.moveToNext()){
                InfoObj infoObj = Cursor2Info(cursor);
                if (infoObj!=null){
                    infoObjs.add(infoObj);
                }
            }
            cursor.close();
        }
    }

    /**
     * 插入成员
     * @param db
     * @param infoObj
     */
    public static void insert(DB db,InfoObj infoObj){
        ContentValues contentValues = new ContentValues();
        Info2Content(infoObj,contentValues);
        synchronized (db){
            SQLiteDatabase writableDatabase = db.getWritableDatabase();
            writableDatabase.insert("table_staff","",contentValues);
            writableDatabase.close();
        }
    }

    /**
     * 删除成员
     * @param db
     * @param id
     */
    public static void deleteInfo(DB db,String id){
        synchronized (db){
            SQLiteDatabase readableDatabase = db.getReadableDatabase();
            SQLiteDatabase writableDatabase = db.getWritableDatabase();
            Cursor cursor = readableDatabase.rawQuery("select * from table_staff where username = ?  and info_id = ? ",new String[]{DB.UserName,id});
            // Deletes only when the member exists for this user; if several rows share the
            // info_id, all of them are removed.
            if (cursor.getCount()>0){
                writableDatabase.delete("table_staff","username = ? and info_id = ?",new String[]{DB.UserName,id});
            }
            cursor.close();
            readableDatabase.close();
            writableDatabase.close();
        }
    }

    /**
     * 删除房间及房间内所有成员
     * @param db
     * @param room_id
     */
    public static void deleteRoom(DB db,String room_id){
        synchronized (db){
            SQLiteDatabase readableDatabase = db.getReadableDatabase();
            SQLiteDatabase writableDatabase = db.getWritableDatabase();
            Cursor cursor = readableDatabase.rawQuery("select * from table_staff where username = ? and room_id = ? ",new String[]{DB.UserName,room_id});
            // Removes every member row of this user tagged with room_id; rows of other users with
            // the same room_id stay.
            if (cursor.getCount()!=0){
                writableDatabase.delete("table_staff","username = ? and room_id = ? ",new String[]{DB.UserName,room_id});
            }
            cursor.close();
            readableDatabase.close();
            writableDatabase.close();
        }
    }

    /**
     * 更新成员信息
     * @param db
     * @param infoObj
     */
    public static void update(DB db,InfoObj infoObj){
        ContentValues contentValues = new ContentValues();
        Info2Content(infoObj,contentValues);
        synchronized (db){
            SQLiteDatabase writableDatabase = db.getWritableDatabase();
            // Matches by the current user and infoObj.getId(); when no row matches, nothing is
            // inserted.
            writableDatabase.update("table_staff",contentValues,"username = ? and info_id = ? ",new String[]{DB.UserName,infoObj.getId()});
            writableDatabase.close();
        }
    }

    /**
     * 根据成员id查询成员信息
     * @param db
     * @param infoID
     * @return
     */
    public static InfoObj queryByInfoId(DB db, String infoID){
        synchronized (db){
            SQLiteDatabase readableDatabase = db.getReadableDatabase();
            Cursor cursor = readableDatabase.rawQuery("select * from table_staff where username = ? and info_id = ? ",new String[]{DB.UserName,infoID});
            InfoObj infoObj = null;
            // Null comes back both when no row matches and when the first row's JSON cannot be
            // parsed.
            if (cursor.getCount()>0){
                cursor.moveToNext();
                infoObj = Cursor2Info(cursor);
            }
            cursor.close();
            readableDatabase.close();
            return infoObj;
        }
    }
}
