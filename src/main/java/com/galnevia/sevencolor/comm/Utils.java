/*
 * Static helpers used across the app for device checks, file and raw-resource handling, and
 * first-run seeding of local data. Startup code is expected to call initDir to create the working
 * directories, then CheckDefaultPic and DefaultStyle (or SaveStyles after a server reply) to put
 * the bundled backgrounds and styles on disk and into the DB tables when they are absent. Other
 * helpers turn a label's battery reading into display text, filter the device list by name or MAC,
 * and list font, Excel and media files. The only shared mutable state is the cached font list,
 * which getList_font fills and replaces.
 */
package com.galnevia.sevencolor.comm;

import android.Manifest;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Vibrator;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.Log;

import com.galnevia.sevencolor.R;
import com.galnevia.sevencolor.Temp.StyleObj;
import com.galnevia.sevencolor.db.DB;
import com.galnevia.sevencolor.db.DBInfo;
import com.galnevia.sevencolor.db.DBKey;
import com.galnevia.sevencolor.db.DBPic;
import com.galnevia.sevencolor.db.DBStyle;
import com.galnevia.sevencolor.obj.EslObj;
import com.galnevia.sevencolor.obj.FontObj;
import com.galnevia.sevencolor.obj.PicBgObj;
import com.galnevia.sevencolor.utils.MediaFileUtil;
import com.galnevia.sevencolor.view.Config;
import com.sl.comm.BatteType;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class Utils {
    private static final String TAG = "Utils0";
    /**
     * Gates the verbose Log calls below; warnings through Log.w are written regardless.
     */
    private static final Boolean DBG = DefConfig.TEST;

    /**
     * Cache of loaded typefaces shared by both getList_font overloads; null until the first call.
     */
    private static List<FontObj> list_font;

    static public void Vibrate(Context context, long milliseconds) {
        // The service is fetched on each call and used without a null check, so the context must
        // be able to supply a vibrator.
        Vibrator vib = (Vibrator) context.getSystemService(context.VIBRATOR_SERVICE);
        vib.vibrate(milliseconds);
    }

    /**
     * Returns true only for a non-empty string made entirely of ASCII digits, e.g. "0123" is true
     * while "", "-1" and "1.5" are false; a null argument throws from isEmpty.
     */
    static public boolean isNumeric(String string) {
        boolean res;
        if (string.isEmpty()) {
            res = false;
        } else {
            res = true;
            for (int i = 0; i < string.length(); i++) {
                // Each character is looked up in the digit set; the first miss ends the scan.
                if ("0123456789".indexOf(string.charAt(i)) == -1) {
                    res = false;//出现非数字时,直接结束判断,返回false。
                    break;
                }
            }
        }
        return res;
    }

    /**
     * Asks MediaStore for every indexed file whose path ends with the given suffix and returns the
     * paths newest first.
     */
    public static List searchType(Context context, String type) {
        ArrayList<String> list = new ArrayList<>();
        //获取扫描SD卡的URL
        Uri uri = MediaStore.Files.getContentUri("external");
        String[] projection = new String[]{
                MediaStore.Files.FileColumns.DATA,
                MediaStore.Files.FileColumns.SIZE,
        };
        String selection = MediaStore.Files.FileColumns.DATA + " LIKE ?";
        // The leading wildcard makes this a suffix match, so a type of ".ttf" matches any path
        // ending in ".ttf".
        String[] selectionArgs = new String[]{"%" + type};
        ContentResolver cr = context.getContentResolver();
        Cursor c = cr.query(uri, projection, selection, selectionArgs, null);
        if (c != null) {
            while (c.moveToNext()) {
                // "_data" is the column named by FileColumns.DATA, so this reads the file path
                // from the projection.
                list.add(c.getString(c.getColumnIndexOrThrow("_data")));
            }
            c.close();
        }

        // 按修改时间从新到旧排序
        Collections.sort(list, new Comparator<String>() {
            @Override
            public int compare(String o1, String o2) {
                File file1 = new File(o1);
                File file2 = new File(o2);
                long time1 = file1.lastModified();
                long time2 = file2.lastModified();
                // Descending order by modification time; File.lastModified gives 0 for a path that
                // no longer exists, so such entries sink to the end.
                return time1 > time2 ? -1 : (time1 < time2 ? 1 : 0);
            }
        });

        return list;
    }

    /**
     * Returns true when all four runtime permissions are held; otherwise it starts the system
     * request for the whole set and returns false at once, and the outcome reaches the activity
     * later through its permission callback with request code 20.
     */
    public static boolean hasPermission(Context context, Activity activity) {
        // Below API 23 permissions are granted at install time, so there is nothing to check or
        // request.
        if (Build.VERSION.SDK_INT < 23) {
            return true;
        }
        String[] PERMISSIONS_SYNC = {
                Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE
        };
        for (int i = 0; i < PERMISSIONS_SYNC.length; i++) {
            if (ContextCompat.checkSelfPermission(context, PERMISSIONS_SYNC[i]) != PackageManager.PERMISSION_GRANTED) {//没有权限
                Log.w(TAG, PERMISSIONS_SYNC[i]);
                // The full array is requested even though only one entry failed, so a single
                // dialog sequence covers every missing permission.
                ActivityCompat.requestPermissions(activity, PERMISSIONS_SYNC, 20);
                return false;
            }
        }
        return true;
    }

    /**
     * Returns true when the label should be hidden by the search key and false when it should be
     * shown; isHide is cleared on every "show" path but is left as it was when true is returned,
     * so callers must rely on the return value.
     */
    public static boolean DeviceHide(EslObj esl, String Key){
        if (TextUtils.isEmpty(Key)) {
            // An empty or null key shows every label.
            esl.isHide = false;
        } else {
            // The name test uses the key exactly as typed, so it is case-sensitive.
            if (esl.getName().contains(Key)) {
                esl.isHide = false;
                return false;
            }
            //构建MAC地址的格式比较专用  不支持切换模糊查询
            final String mac = esl.getMac();
            // Only the MAC tests use the upper-cased key.
            final String filter = Key.toUpperCase();
            if (mac.contains(filter)) {
                esl.isHide = false;
                return false;
            }
            //过滤:
            if (mac.replaceAll(":", "").contains(filter.replaceAll(":", ""))) {
                esl.isHide = false;
                return false;
            }
            return true;
        }
        return  false;
    }

    /**
     * 启动先检测 默认图片库 是否存在 是否有图片 没有则拷贝
     */
    public static void CheckDefaultPic(Context context, Config config, DB db) {

        // The directory string is concatenated directly with the file name, so it must already end
        // in a path separator for files to land inside it.
        String Dir2Save = config.getPicdefdir();
        File pFile0 = new File(Dir2Save + "默认背景1");
        PicBgObj one = DBPic.queryByPicId(db, "AC70000000000001");
        if (one == null) {
            PicBgObj pic = new PicBgObj();
            pic.setId("AC70000000000001");
            pic.setName("默认背景1");
            pic.setType("png");
            pic.setSave_url(Dir2Save + "默认背景1");
            pic.setOwner("公共");
            pic.setShow(2);

            Log.w(TAG, pic.getSave_url());
            // Copying happens before decoding so the stored width and height come from the file
            // actually on disk.
            CopyRawToSD(context, R.raw.pic_0, pic.getSave_url());

            Bitmap img = BitmapFactory.decodeFile(pic.getSave_url());
            // If the copy failed, the size is taken from the resource, and a later check copies the
            // missing file again.
            if (img == null)
                img = BitmapFactory.decodeResource(context.getResources(), R.raw.pic_0);
            // Width and height are stored as strings, e.g. a 400x300 image becomes "400" and
            // "300".
            pic.setW("" + img.getWidth());
            pic.setH("" + img.getHeight());

            DBPic.insert(db, pic);
        } else {
            if (!pFile0.exists()) {
                // CopyRawToSD skips existing files, so this only restores a deleted background and
                // never overwrites one.
                CopyRawToSD(context, R.raw.pic_0, one.getSave_url());
            }
        }

        File pFile1 = new File(Dir2Save + "默认背景2");
        PicBgObj two = DBPic.queryByPicId(db, "AC70000000000002");
        if (two == null) {
            // The resource is decoded first so its size is available if the copy that follows
            // fails.
            Bitmap img = BitmapFactory.decodeResource(context.getResources(), R.raw.pic_1);
            PicBgObj pic = new PicBgObj();
            pic.setId("AC70000000000002");
            pic.setName("默认背景2");
            pic.setType("png");
            pic.setW("" + img.getWidth());
            pic.setH("" + img.getHeight());
            pic.setSave_url(Dir2Save + "默认背景2");
            pic.setOwner("公共");
            pic.setShow(2);
            CopyRawToSD(context, R.raw.pic_1, pic.getSave_url());
            Bitmap img2 = BitmapFactory.decodeFile(pic.getSave_url());
            if (img2 == null)
                img2 = img;
            // These overwrite the sizes taken from the resource above with the sizes of the copied
            // file, or keep them when the copy failed.
            pic.setW("" + img2.getWidth());
            pic.setH("" + img2.getHeight());
            DBPic.insert(db, pic);
        } else {
            if (!pFile1.exists()) {
                CopyRawToSD(context, R.raw.pic_1, two.getSave_url());
            }
        }

        File pFile2 = new File(Dir2Save + "默认背景3");
        PicBgObj three = DBPic.queryByPicId(db, "AC70000000000003");
        if (three == null) {
            Bitmap img = BitmapFactory.decodeResource(context.getResources(), R.raw.pic_2);
            PicBgObj pic = new PicBgObj();
            pic.setId("AC70000000000003");
            pic.setName("默认背景3");
            pic.setType("png");
            pic.setW("" + img.getWidth());
            pic.setH("" + img.getHeight());
            pic.setSave_url(Dir2Save + "默认背景3");
            pic.setOwner("公共");
            pic.setShow(2);
            CopyRawToSD(context, R.raw.pic_2, pic.getSave_url());
            Bitmap img2 = BitmapFactory.decodeFile(pic.getSave_url());
            if (img2 == null)
                img2 = img;
            pic.setW("" + img2.getWidth());
            pic.setH("" + img2.getHeight());

            DBPic.insert(db, pic);
        } else {
            if (!pFile2.exists()) {
                CopyRawToSD(context, R.raw.pic_2, three.getSave_url());
            }
        }

        File pFile4 = new File(Dir2Save + "默认背景4");
        PicBgObj four = DBPic.queryByPicId(db, "AC70000000000004");
        if (four == null) {
            Bitmap img = BitmapFactory.decodeResource(context.getResources(), R.raw.pic_3);
            PicBgObj pic = new PicBgObj();
            pic.setId("AC70000000000004");
            pic.setName("默认背景4");
            pic.setType("png");
            pic.setW("" + img.getWidth());
            pic.setH("" + img.getHeight());
            pic.setSave_url(Dir2Save + "默认背景4");
            pic.setOwner("公共");
            pic.setShow(2);
            CopyRawToSD(context, R.raw.pic_3, pic.getSave_url());
            Bitmap img2 = BitmapFactory.decodeFile(pic.getSave_url());
            if (img2 == null)
                img2 = img;
            pic.setW("" + img2.getWidth());
            pic.setH("" + img2.getHeight());

            DBPic.insert(db, pic);
        } else {
            if (!pFile4.exists()) {
                CopyRawToSD(context, R.raw.pic_3, four.getSave_url());
            }
        }

        // The entries with the "_800" file suffix keep the display name of the earlier entries but
        // use their own IDs and separate files, so the two sets do not collide on disk.
        File pFile5 = new File(Dir2Save + "默认背景2_800");
        PicBgObj five = DBPic.queryByPicId(db, "AC78004800000005");
        if (five == null) {
            Bitmap img = BitmapFactory.decodeResource(context.getResources(), R.raw.pic_20);
            PicBgObj pic = new PicBgObj();
            pic.setId("AC78004800000005");
            pic.setName("默认背景2");
            pic.setType("png");
            pic.setW("" + img.getWidth());
            pic.setH("" + img.getHeight());
            pic.setSave_url(Dir2Save + "默认背景2_800");
            pic.setOwner("公共");
            pic.setShow(2);
            CopyRawToSD(context, R.raw.pic_20, pic.getSave_url());
            Bitmap img2 = BitmapFactory.decodeFile(pic.getSave_url());
            if (img2 == null)
                img2 = img;
            pic.setW("" + img2.getWidth());
            pic.setH("" + img2.getHeight());

            DBPic.insert(db, pic);
        } else {
            if (!pFile5.exists()) {
                CopyRawToSD(context, R.raw.pic_20, five.getSave_url());
            }
        }

        File pFile6 = new File(Dir2Save + "默认背景3_800");
        PicBgObj six = DBPic.queryByPicId(db, "AC78004800000006");
        if (six == null) {
            Bitmap img = BitmapFactory.decodeResource(context.getResources(), R.raw.pic_21);
            PicBgObj pic = new PicBgObj();
            pic.setId("AC78004800000006");
            pic.setName("默认背景3");
            pic.setType("png");
            pic.setW("" + img.getWidth());
            pic.setH("" + img.getHeight());
            pic.setSave_url(Dir2Save + "默认背景3_800");
            pic.setOwner("公共");
            pic.setShow(2);
            CopyRawToSD(context, R.raw.pic_21, pic.getSave_url());
            Bitmap img2 = BitmapFactory.decodeFile(pic.getSave_url());
            if (img2 == null)
                img2 = img;
            pic.setW("" + img2.getWidth());
            pic.setH("" + img2.getHeight());

            DBPic.insert(db, pic);
        } else {
            if (!pFile6.exists()) {
                CopyRawToSD(context, R.raw.pic_21, six.getSave_url());
            }
        }

        File pFile7 = new File(Dir2Save + "默认背景4_800");
        PicBgObj seven = DBPic.queryByPicId(db, "AC78004800000007");
        if (seven == null) {
            Bitmap img = BitmapFactory.decodeResource(context.getResources(), R.raw.pic_20);
            PicBgObj pic = new PicBgObj();
            pic.setId("AC78004800000007");
            pic.setName("默认背景4");
            pic.setType("png");
            pic.setW("" + img.getWidth());
            pic.setH("" + img.getHeight());
            pic.setSave_url(Dir2Save + "默认背景4_800");
            pic.setOwner("公共");
            pic.setShow(2);
            CopyRawToSD(context, R.raw.pic_22, pic.getSave_url());
            Bitmap img2 = BitmapFactory.decodeFile(pic.getSave_url());
            if (img2 == null)
                img2 = img;
            pic.setW("" + img2.getWidth());
            pic.setH("" + img2.getHeight());

            DBPic.insert(db, pic);
        } else {
            if (!pFile7.exists()) {
                CopyRawToSD(context, R.raw.pic_22, seven.getSave_url());
            }
        }

    }

    /**
     * Streams a raw resource to the given path in 8 KB chunks, only when nothing exists there yet;
     * any failure is swallowed, so callers learn of a failed copy only by the file being absent or
     * unreadable afterwards.
     */
    private static void CopyRawToSD(Context ctx, int id, String name) {
        InputStream inputStream = null;
        FileOutputStream fileOutputStream = null;
        try {
            File file = new File(name);
            if (!file.exists()) {
                inputStream = ctx.getResources().openRawResource(id);
                fileOutputStream = new FileOutputStream(file);
                byte[] buffer = new byte[8192];
                int count = 0;
                // read returns -1 at end of stream, which ends the loop.
                while ((count = inputStream.read(buffer)) > 0) {
                    fileOutputStream.write(buffer, 0, count);
                }
            }
        } catch (Exception e) {
        } finally {
            // Both streams are closed here so they are released on success and on failure alike;
            // either may still be null if the target already existed.
            try {
                if (inputStream != null) {
                    inputStream.close();
                }
                if (fileOutputStream != null) {
                    fileOutputStream.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 启动先检测 默认样式 是否存在 不存在 则 创建默认样式 并存入数据库
     */
    public static void DefaultStyle(Context context, DB db) {
        if (DBStyle.queryByTempId(db, "20211228145005A") == null) {
            String s1 = readRawString(context, R.raw.style1);
            // readRawString yields "" on any read failure, and an empty value is skipped rather
            // than stored as a blank style.
            if (!TextUtils.isEmpty(s1)) {
                StyleObj one = new StyleObj();
                one.setStyleValue(s1);
                // Bundled styles are added with flag 1, where server styles in SaveStyles use 0.
                DBStyle.add(db, one,1);
            }
        }
        //style2
        if (DBStyle.queryByTempId(db, "20211228145505A") == null) {
            String s2 = readRawString(context, R.raw.style2);
            if (!TextUtils.isEmpty(s2)) {
                StyleObj two = new StyleObj();
                two.setStyleValue(s2);
                DBStyle.add(db, two,1);
            }
        }
        //style3
        if (DBStyle.queryByTempId(db, "20211228145905A") == null) {
            String s3 = readRawString(context, R.raw.style3);
            if (!TextUtils.isEmpty(s3)) {
                StyleObj thr = new StyleObj();
                thr.setStyleValue(s3);
                DBStyle.add(db, thr,1);

            }
        }
        //style4
        if (DBStyle.queryByTempId(db, "20211228131235A") == null) {
            String s4 = readRawString(context, R.raw.style4);
            if (!TextUtils.isEmpty(s4)) {
                StyleObj four = new StyleObj();
                four.setStyleValue(s4);
                DBStyle.add(db, four,1);
            }
        }
        //style8_1
        if (DBStyle.queryByTempId(db, "20220818145005A") == null) {
            String value = readRawString(context, R.raw.style8_1);
            if (!TextUtils.isEmpty(value)) {
                StyleObj one = new StyleObj();
                one.setStyleValue(value);
                DBStyle.add(db, one,1);
            }
        }
        if (DBStyle.queryByTempId(db, "20220818145006A") == null) {
            String value = readRawString(context, R.raw.style8_2);
            if (!TextUtils.isEmpty(value)) {
                StyleObj one = new StyleObj();
                one.setStyleValue(value);
                DBStyle.add(db, one,1);
            }
        }
        if (DBStyle.queryByTempId(db, "20220818145007A") == null) {
            String value = readRawString(context, R.raw.style8_3);
            if (!TextUtils.isEmpty(value)) {
                StyleObj one = new StyleObj();
                one.setStyleValue(value);
                DBStyle.add(db, one,1);
            }
        }

    }

    /**
     * Stores a style/query reply (sign-in sync and the template list's refresh): the server's
     * styles are added to the local table, then the default styles.
     */
    public static void SaveStyles(Context context, DB db, String reply) {
        try {
            JSONObject jobj = new JSONObject(reply);
            int total = jobj.getInt("total");
            // A total of 0 skips the array, so a reply without "result_msg" is accepted in that
            // case.
            if(total!=0){
                JSONArray jarry = jobj.getJSONArray("result_msg");
                for (int i = 0; i < jarry.length(); i++) {
                    JSONObject obj = jarry.getJSONObject(i);
                    StyleObj style = new StyleObj();
                    style.setStyleValue(obj.toString());
                    DBStyle.add(db, style, 0);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        DBInfo.getBoolean(db, 0, DBKey.Key_DefStyle, true);
        DefaultStyle(context, db);
        // The flag is cleared only after DefaultStyle has run, recording that the defaults have
        // been seeded.
        DBInfo.updateBoolean(db, 0, DBKey.Key_DefStyle, false);
    }

    /**
     * 默认模板 转字符串
     */
    private static String readRawString(Context context, int id) {
        try {
            InputStream inputStream = context.getResources().openRawResource(id);
            InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
            BufferedReader reader = new BufferedReader(inputStreamReader);
            String line;
            String Result = "";
            while ((line = reader.readLine()) != null) {
                Result += line;
            }
            return Result;
        } catch (Exception e) {
            e.printStackTrace();
            Log.i("bear_111", "error = " + e.toString());
        }
        // Reached only after an exception, so callers see "" for an unreadable resource.
        return "";
    }


    /**
     * 根据电池电压显示百分比
     */
    public static String Bat2Str(Context mContext, EslObj esl) {
        String Result = "";
        double Battery = esl.getBatter();
        BatteType Type = esl.batType;
        // Rechargeable cells use fixed steps from 3.5 V to 4.1 V, e.g. 3.85 V falls to the 3.8
        // step and shows "70%"; below 3.5 V shows "0%".
        if (Type == BatteType.ChongDian) {// 充电型的电池
            if (Battery >= 4.1) {
                Result = "100%";
            } else if (Battery >= 4.0) {
                Result = "90%";
            } else if (Battery >= 3.9) {
                Result = "80%";
            } else if (Battery >= 3.8) {
                Result = "70%";
            } else if (Battery >= 3.7) {
                Result = "60%";
            } else if (Battery >= 3.6) {
                Result = "40%";
            } else if (Battery >= 3.5) {
                Result = "20%";
            } else {
                Result = "0%";
            }
        } else if (Type == BatteType.GuangFu) {
            int PV = esl.pvbat;
            // Solar labels map 3.1 to 3.6 V linearly onto 0 to 100; a reading at or below 0 is
            // shown as "--".
            if (Battery >= 3.6) {
                Result += "100%";
            } else if (Battery <= 0) {
                Result += "--";
            } else if (Battery <= 3.1) {
                Result += "0%";
            } else {
                // Each 0.01 V above 3.1 adds 2%, and the cast truncates toward zero, so 3.35 V
                // gives about 50% and values just under 3.6 V stay below 100.
                int per = (int) ((Battery - 3.1) * 200);
                if (per < 0) {
                    Result += "0%";
                } else {
                    Result += per + "%";
                }
            }
            // The light reading picks a suffix by thresholds 160, 200 and 250, e.g. a percentage
            // of "50%" with a reading of 180 becomes "50%" followed by the weak-light string; a
            // negative reading appends "--".
            if (PV < 0) {
                Result += "--";
            } else if (PV <= 160) {
                Result += mContext.getString(R.string.pv_dim);
            } else if (PV <= 200) {
                Result += mContext.getString(R.string.pv_weak);
            } else if (PV <= 250) {
                Result += mContext.getString(R.string.pv_in);
            } else {
                Result += mContext.getString(R.string.pv_strong);
            }
        } else {// 标准 3V电池
            // The standard 3 V scale maps 2.6 to 3.0 V linearly at 2.5% per 0.01 V, e.g. 2.8 V
            // gives about 50%; 0 up to 2.6 V shows "0%" and only negative readings show "--".
            if (Battery >= 3.0) {
                Result += "100%";
            } else if (Battery < 0) {
                Result += "--";
            } else {
                int per = (int) ((Battery - 2.6) * 250);
                if (per < 0) {
                    Result += "0%";
                } else {
                    Result += per + "%";
                }
            }
        }
        return Result;
    }

    /**
     * 判断是否是英文环境 是英文为true 不是则false
     */
    public static boolean isEnLanguage(Context context) {
        // Compares only the language code of the default locale, so any English region counts as
        // English.
        String language = Locale.getDefault().getLanguage();
        if (language.equals(Locale.ENGLISH.getLanguage())) {
            return true;
        }
        return false;
    }


    // 读取raw 所有数据
    public static String getNewTempStr(Context context, int id) {
        InputStream inputStream = null;
        InputStreamReader inputStreamReader = null;
        BufferedReader reader = null;
        try {
            inputStream = context.getResources().openRawResource(id);
            if (inputStream != null) {
                inputStreamReader = new InputStreamReader(inputStream);
                reader = new BufferedReader(inputStreamReader);
                String line;
                String Result = "";
                while ((line = reader.readLine()) != null) {
                    Result += line;
                }
                return Result;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (reader != null) reader.close();
                if (inputStreamReader != null) inputStreamReader.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return null;
    }


    /**
     * 获得日期
     */
    public static String getCurrDate() {
        // Uses the default locale's SimpleDateFormat with a fixed pattern of year, month, day,
        // hour and minute.
        return getCurrDate("yyyy年MM月dd日HH时mm分");
    }

    /**
     * 获得日期
     */
    public static String getCurrDate(String format) {
        // A new formatter is built on every call, so no formatter instance is shared between
        // threads.
        SimpleDateFormat formatter = new SimpleDateFormat(format);
        Date curDate = new Date(System.currentTimeMillis());// 获取当前时间
        return formatter.format(curDate);
    }

    /**
     * 专门获取所有字体文件
     */
    public static List<FontObj> getList_font(Context context) {
        // Always rescans the font directory.
        return getList_font(context, true);
    }

    /**
     * Returns the cached list when one exists and isReset is false; otherwise scans the font
     * directory, loads a Typeface for each file accepted by MediaFileUtil.isTTfType and replaces
     * the cache.
     */
    public static List<FontObj> getList_font(Context context, boolean isReset) {
        // The first call always scans regardless of isReset, because there is no cached list yet.
        if (list_font == null) {
            list_font = new ArrayList<>();
        } else  if (!isReset){
            return list_font;
        }
        List<FontObj> list = new ArrayList<>();
        String Fontdir = Config.getInstance().getFontdir();
        File[] files = new File(Fontdir).listFiles();

        if (files != null) {
            for (File file : files) {
                if (MediaFileUtil.isTTfType(file.getName()) && file.exists()){
                    Typeface tp = Typeface.createFromFile(file.getAbsoluteFile());
                    // The display name drops the last four characters, e.g. "Song.ttf" becomes
                    // "Song".
                    list.add(new FontObj(file.getName().substring(0, file.getName().length() - 4), tp));
                }
            }
        }
        // The cache is replaced by a new list rather than cleared, so lists returned earlier keep
        // their old contents.
        list_font = list;
        return list;
    }

    //获取excel文件列表。
    public static List<String> getExcelList() {
        List<String> excelList = new ArrayList<>();
        String path = Environment.getExternalStorageDirectory() + "/com.galnevia.intelligent/excel/";
        Log.w(TAG, path);
        File file = new File(path);
        if (!file.exists()) {
            // 创建连续文件夹
            file.mkdirs();
            return excelList;
        }
        File[] files = file.listFiles();
        for (int i = 0; i < files.length; i++) {
            if (!files[i].isDirectory()) {
                String absolutePath = files[i].getAbsolutePath();
                // The last five characters must equal ".xlsx" exactly, so "a.XLSX" and ".xls"
                // files are left out.
                String substring = absolutePath.substring(absolutePath.length() - 5);
                if (substring.equals(".xlsx")) {
                    if (DBG) Log.i(TAG, "getPicList()  添加文件到列表当中");
                    excelList.add(absolutePath);
                }
            }
        }
        return excelList;
    }


    /**
     * 初始化路径
     */
    public static void initDir(Config config, String rootPath) {
        rootPath += "/";
        final String Dir2Save = config.getPicdefdir();
        String pathOfGroup = config.getGroupdir();
        String pathOfFont = config.getFontdir();

        File file = new File(Dir2Save);
        if (!file.isDirectory()) {
            file.mkdirs();
        }

        // The picture path must be set before it is read back on the next line, so the directory
        // created is the new one.
        config.setPicdir(rootPath);
        String picdir = config.getPicdir();// 获取配置路径上的图片路径。
        if (DBG) Log.w(TAG, "图片地址： " + picdir);
        File file2 = new File(picdir);
        if (!file2.isDirectory()) {
            file2.mkdirs();
        }

        File groupFile = new File(pathOfGroup);
        if (!groupFile.isDirectory()) {
            groupFile.mkdirs();
        }

        File fontFile = new File(pathOfFont);
        if (!fontFile.isDirectory()) {
            fontFile.mkdirs();
        }

    }

    /**
     * 根据图片ID 获取图片bitmap    null 则返回 默认图片
     */
    public static Bitmap getBmpByPicID(Context context, String PicID) {
        Bitmap v = null;
        // The DB is obtained inside the method, so callers need only a context.
        DB db = DB.getInstance(context);
        PicBgObj findOne = DBPic.queryByPicId(db, PicID);
        if (findOne != null) {
            File file = new File(findOne.getSave_url());
            if (file.exists()) {
                v = BitmapFactory.decodeFile(findOne.getSave_url());
            }
        }
        if (v == null) {
            v = BitmapFactory.decodeFile(Config.getInstance().getPicdefdir() + "默认背景2");
        }
        return v;
    }

    /**
     * 保存为PNG
     */
    public static void savePic(Bitmap bitmap) {
        if (bitmap == null) return;

        // Output goes to a fixed temporary folder on external storage, created on demand.
        String SAVE_REAL_PATH = Environment.getExternalStorageDirectory() + "/appmy/tmppic/";//保存的确切位置
        File file = new File(SAVE_REAL_PATH);
        if (!file.isDirectory()) {
            //如果目录不存在
            file.mkdirs();
        }

        // The file name has minute resolution, e.g. "2024_05_01_13_07.png" style names, so two
        // saves within the same minute write to the same file and the later one replaces the
        // earlier.
        SAVE_REAL_PATH += Utils.getCurrDate("yyyy_MM_dd_HH_mm") + ".png";
        File file1 = new File(SAVE_REAL_PATH);
        try {
            FileOutputStream fos = new FileOutputStream(file1);
            // PNG is lossless, so the quality value has no effect on the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
            fos.flush();
            // Errors are only printed, so a failed save is not reported to the caller.
            fos.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

    }
}
