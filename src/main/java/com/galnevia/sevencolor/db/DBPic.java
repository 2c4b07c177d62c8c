/*
 * Keeps picture records for the current user in table_pic and converts them between rows and
 * PicBgObj objects. Every query and write is filtered by DB.UserName and runs inside a lock on the
 * passed DB object, so calls through these helpers on one DB instance run one at a time.
 * PicBgObj2Content and Cursor2PicBgObj are the two mapping steps: insert and update go through the
 * first, AllData and queryByPicId through the second. getBmpByPicID uses queryByPicId to load the
 * saved image file and falls back to a blank white bitmap.
 */
package com.galnevia.sevencolor.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.util.Log;

import com.galnevia.sevencolor.obj.PicBgObj;

import java.io.File;
import java.util.List;

public class DBPic {
    private static final String TAG = "DBPic";

    /**
     * 根据尺寸查询图片信息
     * @param db
     *  数据库
     * @param width
     *  图片尺寸
     * @param height
     *  图片尺寸
     * @param arrayList
     *  储存数据列表
     */
    public static void AllData(DB db,int width,int height,List<PicBgObj> arrayList){
        // The lock is held until the cursor and database are closed, so no other helper that locks
        // the same DB runs in between.
        synchronized (db){
            SQLiteDatabase readableDatabase = db.getReadableDatabase();
            // width and height are ints, so concatenating them into the SQL yields plain numbers;
            // only the user name is bound. Rows come newest pictime first, and a 400x300 request
            // returns only rows stored with picwidth 400 and picheight 300.
            Cursor cursor = readableDatabase.rawQuery("select * from table_pic where username = ? and picwidth = "+width+" and picheight = "+height+" and picshow > 0 order by pictime desc ", new String[]{DB.UserName});
            while(cursor.moveToNext()){
                PicBgObj picBgObj = new PicBgObj();
                Cursor2PicBgObj(cursor,picBgObj);
                // Results are appended and the list is not cleared first, so pass an empty list to
                // avoid mixing in earlier entries.
                arrayList.add(picBgObj);
            }
            cursor.close();
            readableDatabase.close();
        }
    }

    /**
     * color is the panel colour count the server sync asks for; table_pic keeps no colour, so
     * every row of this size is listed.
     */
    public static void AllData(DB db,int width,int height,int color,List<PicBgObj> arrayList){
        AllData(db,width,height,arrayList);
    }


    /**
     * 打包照片对象数据成contentvalue
     * @param bgObj
     *  照片对象
     * @param contentValues
     */
    public static void PicBgObj2Content(PicBgObj bgObj, ContentValues contentValues){
        // username comes from DB.UserName rather than bgObj, so a record is written under
        // whichever user is current when this runs.
        contentValues.put("username",DB.UserName);

        contentValues.put("picid",bgObj.getId());
        contentValues.put("picname",bgObj.getName());
        contentValues.put("pictime",bgObj.getTime());
        contentValues.put("picdesc",bgObj.getDesec());
        contentValues.put("picheight",bgObj.getH());
        contentValues.put("picwidth",bgObj.getW());
        contentValues.put("picurl",bgObj.getPic_url());
        contentValues.put("picsaveurl",bgObj.getSave_url());
        contentValues.put("picowner",bgObj.getOwner());
        contentValues.put("picshow",bgObj.getShow());
    }

    /**
     * 解包cursor成照片对象
     * @param cursor
     * @param picBgObj
     */
    public static void Cursor2PicBgObj(Cursor cursor, PicBgObj picBgObj){
        // 图片id
        int picid = cursor.getColumnIndex("picid");
        // getColumnIndex returns -1 for a column the cursor lacks; the field then keeps whatever
        // value picBgObj already had, so a partial projection still maps without throwing.
        if (picid!=-1){
            picBgObj.setId(cursor.getString(picid));
        }
        // 图片名称
        int picname = cursor.getColumnIndex("picname");
        if (picname!=-1){
            picBgObj.setName(cursor.getString(picname));
        }
        // 图片保存时间
        int pictime = cursor.getColumnIndex("pictime");
        if (pictime!=-1){
            picBgObj.setTime(cursor.getString(pictime));
        }
        // 图片描述
        int picdesc = cursor.getColumnIndex("picdesc");
        if (picdesc!=-1){
            picBgObj.setDesec(cursor.getString(picdesc));
        }
        // 图片宽度
        int picwidth = cursor.getColumnIndex("picwidth");
        if (picwidth!=-1){
            picBgObj.setW(cursor.getString(picwidth));
        }
        // 图片长度
        int picheight = cursor.getColumnIndex("picheight");
        if (picheight!=-1){
            picBgObj.setH(cursor.getString(picheight));
        }

        //图片是否显示
        int picshow = cursor.getColumnIndex("picshow");
        if (picshow!=-1){
            // picshow is read as an int because AllData and logCount keep only rows where it is above
            // 0.
            picBgObj.setShow(cursor.getInt(picshow));
        }


        // 图片谁保存的
        int picowner = cursor.getColumnIndex("picowner");
        if (picowner!=-1){
            picBgObj.setOwner(cursor.getString(picowner));
        }
        // 图片本地保存地址
        int picsaveurl = cursor.getColumnIndex("picsaveurl");
        if (picsaveurl!=-1){
            picBgObj.setSave_url(cursor.getString(picsaveurl));
        }
        // 图片加载地址
        int picurl = cursor.getColumnIndex("picurl");
        if (picurl!=-1){
            picBgObj.setPic_url(cursor.getString(picurl));
        }
    }


    /**
     * 插入图片信息
     * @param db
     *  数据库
     * @param bgObj
     *  要插入的信息
     */
    public static void insert(DB db, PicBgObj bgObj){
        // Nothing checks for an existing row with the same picid first, unlike DBStyle.add, which
        // updates in that case.
        synchronized (db){
            SQLiteDatabase writableDatabase = db.getWritableDatabase();
            ContentValues contentValues = new ContentValues();
            PicBgObj2Content(bgObj,contentValues);
            writableDatabase.insert("table_pic","",contentValues);
            writableDatabase.close();
        }
    }

    /**
     * 删除图片信息
     * @param db
     *  数据库
     * @param picid
     *  图片id
     */
    public static void delete(DB db, String picid){
        synchronized (db) {
            SQLiteDatabase readableDatabase = db.getReadableDatabase();
            SQLiteDatabase writableDatabase = db.getWritableDatabase();
            Cursor cursor = readableDatabase.rawQuery("select * from table_pic where username = ? and picid = ? ", new String[]{DB.UserName, picid});
            // The delete runs only when the lookup finds a matching row for this user; with no
            // match the table is left untouched.
            if (cursor.getCount() != 0) {
                writableDatabase.delete("table_pic", "username = ? and picid = ? ", new String[]{DB.UserName, picid});
            }
            cursor.close();
            readableDatabase.close();
            writableDatabase.close();
        }
    }

    /**
     * 更新图片信息
     * @param db
     *  数据库
     * @param bgObj
     *  图片对象
     */
    public static void update(DB db,PicBgObj bgObj){
        ContentValues contentValues = new ContentValues();

        PicBgObj2Content(bgObj,contentValues);

        synchronized (db){
            SQLiteDatabase writableDatabase = db.getWritableDatabase();
            // Every column, including username and picid, is rewritten from bgObj; if no row
            // matches the current user and bgObj's id, nothing is written and no row is added.
            writableDatabase.update("table_pic",contentValues,"username = ? and picid = ? ",new String[]{DB.UserName,bgObj.getId()});
            writableDatabase.close();
        }
    }

    /**
     * 根据ID查询图片
     * @param db
     *  数据库
     * @param picId
     *  图片id
     * @return
     *  图片对象
     */
    public static PicBgObj queryByPicId(DB db,String picId){
        synchronized (db){
            SQLiteDatabase readableDatabase = db.getReadableDatabase();
            Cursor cursor = readableDatabase.rawQuery("select * from table_pic where username = ? and picid = ? ", new String[]{DB.UserName, picId});
            PicBgObj picBgObj = null;
            // Returns null when no row matches; if several rows share the picid, only the first
            // one the cursor yields is mapped.
            if (cursor.getCount() > 0) {
                picBgObj = new PicBgObj();
                cursor.moveToNext();
                Cursor2PicBgObj(cursor,picBgObj);
            }
            cursor.close();
            readableDatabase.close();
            return picBgObj;
        }
    }

    /**
     * w and h are used only for the fallback bitmap, not to scale the decoded file.
     */
    public static Bitmap getBmpByPicID(DB db,int w,int h,String picID){
        Bitmap bitmap = null;
        PicBgObj picBgObj = queryByPicId(db, picID);
        if (picBgObj!=null){
            String save_url = picBgObj.getSave_url();
            File file = new File(save_url);
            if (file.exists()){
                bitmap = BitmapFactory.decodeFile(save_url);
            }
        }
        // Reached when no record exists, the file is gone, or decodeFile returns null; for example
        // w=400, h=300 gives a 400x300 ARGB_8888 bitmap filled with white, so callers never get
        // null.
        if (bitmap == null){
            bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            bitmap.eraseColor(Color.WHITE);
        }
        return bitmap;
    }

    public static void logCount(DB db){
        synchronized (db){
            SQLiteDatabase readableDatabase = db.getReadableDatabase();
            // Counts visible rows of every size for the current user; the number is only logged as
            // a warning, not returned.
            Cursor cursor = readableDatabase.rawQuery("select * from table_pic where picshow > 0 and username = ? ",new String[]{DB.UserName});
            Log.w(TAG, "图片数量" + cursor.getCount() );
            cursor.close();
            readableDatabase.close();
        }
    }




}
