/*
 * Saves, reads and removes layout templates for the current user in table_style. A row keeps the
 * template's id, name, background picture id, size, owner flag and save time as columns, and its
 * full content as a JSON string in tempvalue. Reads rebuild a StyleObj from tempvalue alone
 * through setStyleValue. add inserts or updates depending on whether the id exists, update
 * rewrites every column except tempower, and clearAll removes rows whose tempower is 0. Each
 * method locks the passed DB object, and every query is limited to DB.UserName.
 */
package com.galnevia.sevencolor.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.galnevia.sevencolor.Temp.StyleObj;

import java.util.List;

public class DBStyle {
    private static final String TAG = "DBStyle";

    /**
     * 根据模板id 查询模板
     * @param db
     * @param tempID
     * @return
     */
    public static StyleObj queryByTempId(DB db,String tempID){
        synchronized (db){
            SQLiteDatabase readableDatabase = db.getReadableDatabase();
            // _id holds the template id written by add and is matched as the given string.
            Cursor cursor = readableDatabase.rawQuery("select * from table_style where username = ? and _id = ?",new String[]{DB.UserName,tempID});
            Log.w(TAG, "tempid = "+tempID+" "+cursor.getCount());
            StyleObj styleObj = null;
            // Returns null when no row matches or the row lacks tempvalue; the other columns are
            // not read.
            if (cursor.getCount()>0){
                cursor.moveToNext();
                int tempvalue = cursor.getColumnIndex("tempvalue");
                if (tempvalue!=-1){
                    styleObj = new StyleObj();
                    styleObj.setStyleValue(cursor.getString(tempvalue));
                }
            }
            cursor.close();
            readableDatabase.close();
            return styleObj;
        }
    }

    /**
     * 插入一条模板
     * @param db
     * @param styleObj
     */
    public static void add(DB db,StyleObj styleObj,int owner){
        ContentValues contentValues = new ContentValues();
        contentValues.put("username",DB.UserName);
        contentValues.put("_id",styleObj.getId());
        contentValues.put("tempname",styleObj.getName());      //模板名称
        contentValues.put("temppicid",styleObj.getPicId());    //模板背景id
        contentValues.put("tempw",styleObj.getStyleW());       //模板宽度
        contentValues.put("temph",styleObj.getStyleH());       //模板高度
        // owner goes into tempower; clearAll later removes only rows where it is 0, so a template
        // added with owner 0 can be wiped while any other value survives.
        contentValues.put("tempower",owner);      //谁保存的
        contentValues.put("temptime",styleObj.getSavetime());  //保存时间
        contentValues.put("tempvalue",styleObj.getJsonStr());                //json数据
        synchronized (db){
            SQLiteDatabase readableDatabase = db.getReadableDatabase();
            SQLiteDatabase writableDatabase = db.getWritableDatabase();
            Cursor cursor = readableDatabase.rawQuery("select * from table_style where username = ? and _id = ? ", new String[]{DB.UserName, styleObj.getId()});
            // An existing row for this user and id is overwritten in place, tempower included;
            // otherwise a new row is inserted, so calling add twice with one id leaves a single
            // row.
            if (cursor.getCount()>0){
                writableDatabase.update("table_style",contentValues,"username = ? and _id = ? ", new String[]{DB.UserName, styleObj.getId()});
            }else {
                writableDatabase.insert("table_style","",contentValues);
            }
            cursor.close();
            readableDatabase.close();
            writableDatabase.close();
        }
    }

    /**
     * 根据模板ID删除模板
     * @param db
     * @param tempID
     */
    public static void delete(DB db,String tempID){
        synchronized (db){
            SQLiteDatabase readableDatabase = db.getReadableDatabase();
            SQLiteDatabase writableDatabase = db.getWritableDatabase();
            Cursor cursor = readableDatabase.rawQuery("select * from table_style where username = ? and _id = ? ",new String[]{DB.UserName,tempID});
            if (cursor.getCount()>0){
                writableDatabase.delete("table_style","username = ? and _id = ? ",new String[]{DB.UserName,tempID});
            }
            cursor.close();
            readableDatabase.close();
            writableDatabase.close();
        }
    }

    /**
     * 更新模板
     * @param db
     * @param styleObj
     */
    public static void update(DB db,StyleObj styleObj){
        ContentValues contentValues = new ContentValues();
        contentValues.put("username",DB.UserName);
        contentValues.put("_id",styleObj.getId());
        contentValues.put("tempname",styleObj.getName());      //模板名称
        contentValues.put("temppicid",styleObj.getPicId());    //模板背景id
        contentValues.put("tempw",styleObj.getStyleW());       //模板宽度
        contentValues.put("temph",styleObj.getStyleH());       //模板高度
        contentValues.put("temptime",styleObj.getSavetime());  //保存时间
        contentValues.put("tempvalue",styleObj.getJsonStr());                //数据
        synchronized (db){
            SQLiteDatabase writableDatabase = db.getWritableDatabase();
            // tempower is not put, so an update keeps the owner flag that add stored; if the id
            // has no row, nothing is created.
            writableDatabase.update("table_style",contentValues,"username = ? and _id = ? ", new String[]{DB.UserName, styleObj.getId()});
            writableDatabase.close();
        }
    }

    /**
     * 获取多有模板
     * @param db
     * @param list
     */
    public static void allTemp(DB db,int w,int h,List<StyleObj> list){
        // The list is cleared first, so its contents are replaced rather than appended to.
        list.clear();
        synchronized (db){
            SQLiteDatabase readableDatabase = db.getReadableDatabase();
            // Only templates whose stored tempw and temph equal w and h exactly come back, newest
            // temptime first; for example w=400, h=300 skips a 300x400 template.
            Cursor cursor = readableDatabase.rawQuery("select * from table_style where username = ? and tempw = "+w+" and temph = "+h+" order by temptime desc",new String[]{DB.UserName});
            while(cursor.moveToNext()){
                int index = cursor.getColumnIndex("tempvalue");
                StyleObj styleObj = new StyleObj();
                // A row is added only when tempvalue exists; the logged id comes from the JSON
                // just parsed.
                if (index!=-1){
                    styleObj.setStyleValue(cursor.getString(index));
                    Log.w(TAG, styleObj.getId());
                    list.add(styleObj);
                }
            }
            cursor.close();
        }
    }


    /**
     * 清除所有 tempower 为 0 的模板
     * @param db
     */
    public static void clearAll(DB db){
        synchronized (db){
            SQLiteDatabase writableDatabase = db.getWritableDatabase();
            // Only this user's rows with tempower 0 go; rows saved with any other owner value
            // stay.
            writableDatabase.delete("table_style","username = ? and tempower = 0 ",new String[]{DB.UserName});
            writableDatabase.close();
        }
    }

    public static void logCount(DB db){
        synchronized (db){
            SQLiteDatabase readableDatabase = db.getReadableDatabase();
            Cursor cursor = readableDatabase.rawQuery("select * from table_style where username = ? ", new String[]{DB.UserName});
            // Counts templates of every size and owner; the number is logged, not returned.
            Log.w(TAG, "模板数量 ： " + cursor.getCount() );
            cursor.close();
            readableDatabase.close();
        }
    }
}
