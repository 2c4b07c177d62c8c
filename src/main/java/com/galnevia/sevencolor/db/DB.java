/*
 * Opens the app's SQLite file through SQLiteOpenHelper and creates its six tables on first use.
 * Table and column names are constants that DBEsl, DBEslSort and DBInfo build their SQL from, and
 * each of those classes takes a DB instance and synchronizes on it around its database work. Every
 * table carries a username column, and the static UserName set through setUserName scopes all
 * their reads and writes to the current user.
 */
package com.galnevia.sevencolor.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.support.annotation.Nullable;

/*
 * 数据库内容
 */
public class DB extends SQLiteOpenHelper {

    private static final String TAG = "DB";
    private static final boolean DBG = true;

    //数据表
    protected static final String Table_Esl = "table_esl";
    protected static final String Table_Pic = "table_pic";
    protected static final String Table_Style = "table_style";
    protected static final String Table_Sort = "table_sort";
    protected static final String Table_ConInfo = "table_coninfo";
    protected static final String Table_Staff = "table_staff";

    //需要用到的关键字
    public static String UserName = "";
    /**
     * Column present in all six tables; rows are written and filtered with the static UserName
     * value.
     */
    protected static final String Key_UserName = "username";
    protected static final String Key_Name = "key_name";
    /**
     * The config table keeps an int and a string value column side by side under one key_name,
     * read by DBInfo's int and string methods respectively.
     */
    protected static final String Key_Int = "key_int";
    protected static final String Key_Str = "key_str";

    //staff
    protected static final String Key_RoomID = "room_id";
    protected static final String Key_RoomName = "room_name";
    protected static final String Key_InfoID = "info_id";
    protected static final String Key_InfoValue = "info_value";

    //esl
    protected static final String Key_EslMAC = "esl_mac";


    /**
     * ESL table columns, followed by the group, number, group-type and screen-type columns of the
     * sort table; screentype is also a config table column.
     */
    protected static final String Key_EslIC = "esl_ic";
    protected static final String Key_EslName = "esl_name";
    protected static final String Key_EslSV = "esl_sv";
    protected static final String Key_EslHV = "esl_hv";
    protected static final String Key_InfoMsg1 = "msg_item1";
    protected static final String Key_EslGId = "esl_groupid";
    protected static final String Key_EslGName = "esl_groupname";
    protected static final String Key_EslNumber = "esl_number";
    protected static final String Key_GroupType = "esl_grouptype";
    protected static final String Key_ScreenType = "screentype";

    //pic
    protected static final String Key_PicID = "picid";
    protected static final String Key_PicShow = "picshow";
    protected static final String Key_PicColor = "piccolor";
    protected static final String Key_PicWidth = "picwidth";
    protected static final String Key_PicHeight = "picheight";
    protected static final String Key_PicName = "picname";
    protected static final String Key_PicUrl = "picurl";
    protected static final String Key_PicSaveUrl = "picsaveurl";
    protected static final String Key_PicTime = "pictime";
    protected static final String Key_PicDesec = "picdesc";
    protected static final String Key_PicOwner = "picowner";

    //temp
    protected static final String Key_TempID = "_id";
    protected static final String Key_TempName = "tempname";
    protected static final String Key_TempPicId = "temppicid";
    protected static final String Key_TempW = "tempw";
    protected static final String Key_TempH = "temph";
    protected static final String Key_TempTime = "temptime";
    protected static final String Key_TempOwner = "tempower";
    protected static final String Key_TempValue = "tempvalue";


    /**
     * Instance built lazily by getInstance; the public constructor still allows other instances,
     * and the helper classes synchronize on whichever instance they are given.
     */
    private static DB baseDB;

    /**
     * Instance method writing a static field, so the user set through any instance applies to
     * every helper query made afterwards; until it is called, rows are stored and read under the
     * initial value.
     */
    public void setUserName(String userName) {
        UserName = userName;
    }

    public DB(@Nullable Context context) {
        // Database file name and schema version 1; onCreate runs only when the file does not exist
        // yet.
        super(context, "sl_sevencolor.db", null, 1);
    }

    //static方法
    public static DB getInstance(Context context) {
        // Keeps the context passed on the first call; later calls get the same instance whatever
        // context they pass.
        if (baseDB == null) {
            baseDB = new DB(context);
        }
        return baseDB;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Column names below are written as literals, so renaming a Key_ constant without its
        // matching literal makes the helper classes use a column that was never created.
        String sql;
        //config info table
        sql = " CREATE TABLE " + Table_ConInfo + "(" +
                "username" + " text default '',"
                + "screentype" + " integer default 0,"
                + "key_name" + " text default '',"
                + "key_int" + " integer default 0,"
                + "key_str" + " text default ''"
                + ")";
        // Settings rows are identified by username, screentype and key_name with no unique
        // constraint, so staying at one row per key depends on DBInfo updating an existing row
        // instead of inserting.
        db.execSQL(sql);

        //staff table
        sql = " CREATE TABLE " + Table_Staff + "(" +
                "username" + " text default '',"
                + "room_id" + " text default '',"
                + "room_name" + " text default '',"
                + "info_id" + " text default '',"
                + "info_value" + " text default ''"
                + ")";
        db.execSQL(sql);

        //ESL table
        sql = " CREATE TABLE " + Table_Esl + "(" +
                "username" + " text default '',"
                + "esl_mac" + " text default '',"
                + "esl_sv" + " text default '',"
                + "esl_hv" + " text default '',"
                + "esl_ic" + " text default '',"
                + "esl_name" + " text default '',"
                + "info_id" + " text default '',"
                + "msg_item1" + " text default ''"
                + ")";
        // ESL rows are matched by username and esl_mac; nothing in the schema stops two rows from
        // sharing that pair.
        db.execSQL(sql);

        //pic table
        sql = " CREATE TABLE " + Table_Pic + "(" +
                "username" + " text default '',"
                + "picid" + " text default '',"
                + "picwidth" + " integer default 0 ,"
                + "picheight" + " integer default 0 ,"
                + "piccolor" + " integer default 0 ,"
                + "picshow" + " integer default 0 ,"
                + "picname" + " text default '',"
                + "picurl" + " text default '',"
                + "picsaveurl" + " text default '',"
                + "picowner" + " text default '',"
                + "picdesc" + " text default '',"
                + "pictime" + " text default ''"
                + ")";
        db.execSQL(sql);

        //temp table
        sql = " CREATE TABLE " + Table_Style + "(" +
                "username" + " text default '',"
                + "_id" + " text default '',"
                + "tempname" + " text default '',"
                + "temppicid" + " text default '',"
                + "tempw" + " integer default 0,"
                + "temph" + " integer default 0,"
                + "temptime" + " text default '',"
                + "tempower" + " text default 0,"
                + "tempvalue" + " text default 0"
                + ")";
        db.execSQL(sql);

        //sort table
        sql = " CREATE TABLE " + Table_Sort + "(" +
                "username" + " text default '',"
                + "screentype" + " integer default 0 ,"
                + "esl_grouptype" + " text default '',"
                + "esl_mac" + " text default '',"
                + "esl_groupid" + " text default '',"
                + "esl_groupname" + " text default '',"
                + "esl_number" + " integer default 0"
                + ")";
        // DBEslSort always writes esl_sort as the group type and filters on it when listing or
        // clearing.
        db.execSQL(sql);
    }

    /**
     * Nothing is migrated here; raising the version passed to the constructor would run this and
     * leave existing tables as they are, with no new columns.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
