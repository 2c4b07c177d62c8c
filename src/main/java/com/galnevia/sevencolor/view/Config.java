/*
 * Keeps application-wide settings in one lazily created instance backed by a SharePrefernces store
 * named "table". The constructor loads the persisted values into fields through init, so getters
 * return cached copies, while each setter updates its field and writes the same value back to the
 * store. The directory paths are built from external storage when the instance is created, and the
 * two style bitmaps live only in memory. The constructor reads the application object, and init
 * resolves its default label strings through it.
 */
package com.galnevia.sevencolor.view;

import android.graphics.Bitmap;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import com.galnevia.sevencolor.R;
import com.galnevia.sevencolor.app.TSApplication;
import com.galnevia.sevencolor.comm.SharePrefernces;
import com.galnevia.sevencolor.obj.UserObj;

import java.util.UUID;

public class Config {
    private  static Config config;
    private TSApplication app;
    private SharePrefernces sp;

    private UserObj userObj;
    private String adminPsd = "AdmiFn";
    private boolean isEncrypt = true, isCompaty = false;
    private boolean savepwd = false;
    long timeFlag = 0;
    private String uuid = "";



    public final int FrontRow_rssi = -50;

    private String info_label1 = "", info_label2 = "", info_label3 ="", info_label4 = "", info_label5 = "";
    private long sync_time = 0;
    public String esl_pwd = "", esl_defpwd = "000000";
    private Bitmap bmpA = null, bmpB = null;


    private String rootdir = Environment.getExternalStorageDirectory()+"/FnTable/SEVENCOLOR/";
    private String group_dir = rootdir+"Groups/";
    private String font_dir = rootdir+"Fonts/";
    private String picdefdir = rootdir+"pic/comm/";
    private String picdir = rootdir+"pic/";


    /**
     * Creates the instance on the first call only; later calls return the same object, so every
     * caller shares its fields.
     */
    static public Config getInstance(){
        if(config == null){
            config = new Config();
        }
        return config;
    }
    private Config(){
        app = TSApplication.getApplication();
        sp = new SharePrefernces(app,"table");
        init();

    }

    public String getAdminPsd(){
        return adminPsd;
    }


    /**
     * Pass-through to the store with no cached field, for keys this class does not hold itself.
     */
    public boolean getBoolean(String key, boolean defValue){
        return sp.getBoolean(key, defValue);
    }
    public void setBoolean(String key, boolean value){
        sp.setBoolean(key, value);
    }

    public int getInt(String key, int defValue){ return sp.getInt(key, defValue);}
    public void setInt(String key, int value){sp.setInt(key, value);}

    public boolean isSavePwd(){
        return savepwd;
    }
    public void setSavepwd(boolean boo){
        savepwd = boo;
        sp.setBoolean("savepwd", boo);
    }
    //token.........................................................................................................
    public void cleanToken(){
        // Blanks the token, saves the whole user object under "user0" and zeroes the stored time
        // flag, so a later init loads an empty token and a zero time flag.
        userObj.setToken("");
        sp.setObject("user0", userObj);
        sp.setLong("time_flag", 0L);
    }
    public void setTimeFlag(){
        // Stores the current clock in milliseconds in both the field and the store, so getTimeFlag
        // and the next init agree.
        timeFlag = System.currentTimeMillis();
        sp.setLong("time_flag", timeFlag);
    }
    public long getTimeFlag(){
        return timeFlag;
    }

    public boolean isEncrypt(){
        return isEncrypt;
    }
    public void setIsEncrypt(boolean boo){
        isEncrypt = boo;
        sp.setBoolean("isencrypt", boo);
    }
    public boolean isCompaty(){
        return isCompaty;
    }
    public void setIsCompaty(boolean boo){
        isCompaty = boo;
        sp.setBoolean("isCompaty", boo);
    }
    public UserObj getUserObj(){
        return userObj;
    }
    /**
     * Writes the current user object, including edits made through the reference getUserObj
     * returns, under the same key that init reads.
     */
    public void saveUserObj(){
        Log.w("Config", userObj.getDesc());
        sp.setObject("user0", userObj);
    }
    public String getToken(){
        return userObj.getToken();
    }
    public String getUuid(){
        return uuid;
    }
    public String getCompany(){
        return userObj.getCompanyName();
    }
    public String getContact(){
        return userObj.getContact();
    }
    public String getPhone(){
        return userObj.getPhone();
    }
    public String getEmail(){
        return userObj.getEmail();
    }

    public void setInfo_label1(String data){
        info_label1 = data;
        sp.setString("info_label1", info_label1);
    }    public void setInfo_label2(String data){
        info_label2 = data;
        sp.setString("info_label2", info_label2);
    }
    public void setInfo_label3(String data){
        info_label3 = data;
        sp.setString("info_label3", info_label3);
    }
    public void setInfo_label4(String data){
        info_label4 = data;
        sp.setString("info_label4", info_label4);
    }
    public void setInfo_label5(String data){
        info_label5 = data;
        sp.setString("info_label5", info_label5);
    }

    public String getInfo_label1(){
        return info_label1;
    }    public String getInfo_label2(){
        return info_label2;
    }
    public String getInfo_label3(){
        return info_label3;
    }
    public String getInfo_label4(){
        return info_label4;
    }
    public String getInfo_label5(){
        return info_label5;
    }

    /**
     * Persisted under "up_time01", a key that does not match the field name; init reads the same
     * key.
     */
    public void setSyncTime(long data){
        sync_time = data;
        sp.setLong("up_time01", sync_time);
    }
    public long getSyncTime(){
        return sync_time;
    }
    public void setEsl_pwd(String data){
        esl_pwd = data;
        sp.setString("esl_pwd", esl_pwd);
    }
    public String getEsl_pwd(){
        return esl_pwd;
    }
    public String getEsl_defpwd(){
        return esl_defpwd;
    }
    private void init(){

        // Each get call falls back to its second argument when the key is absent; for example
        // savepwd reads true when nothing is stored, although the field starts false.
        timeFlag = sp.getLong("time_flag", 0L);
        esl_defpwd = "000000";


        //基础数据
        savepwd = sp.getBoolean("savepwd", true);
        isEncrypt = sp.getBoolean("isencrypt", true);
        isCompaty = sp.getBoolean("isCompaty", false);
        uuid = sp.getString("uuid", "");
        // The identifier is generated once and saved, so it stays the same across launches as long
        // as the store is kept.
        if(TextUtils.isEmpty(uuid)){
            uuid = UUID.randomUUID().toString();
            sp.setString("uuid", uuid);
        }
        esl_pwd = sp.getString("esl_pwd", "410010");
        sync_time = sp.getLong("up_time01", 0L);


        // When nothing comes back under "user0", a new UserObj is used, so getToken and the other
        // user getters have an object to call.
        userObj = (UserObj) sp.getObject("user0");
        if(userObj == null){
            userObj = new UserObj();
        }
        // Each label defaults to a string resource when no value was stored, so values saved
        // through the setters take precedence on later launches.
        String msg1 = app.getString(R.string.info_msg1);
        info_label1 = sp.getString("info_label1", msg1);
        String msg2 = app.getString(R.string.info_msg2);
        info_label2 = sp.getString("info_label2", msg2);
        String msg3 = app.getString(R.string.info_msg3);
        info_label3 = sp.getString("info_label3", msg3);
        String msg4 = app.getString(R.string.info_msg4);
        info_label4 = sp.getString("info_label4", msg4);
        String msg5 = app.getString(R.string.info_msg5);
        info_label5 = sp.getString("info_label5", msg5);

    }
    public void setStylePicA(Bitmap bmp){
        bmpA = bmp;
    }
    public void setStylePicB(Bitmap bmp){
        bmpB = bmp;
    }
    public Bitmap getStylePicA(){ return bmpA;}
    public Bitmap getStylePicB(){ return bmpB;}

    public void setPicdir(String storeid){
        // The store id is joined directly before "pic/" with no separator: "s1/" gives rootdir
        // plus "s1/pic/", while "s1" gives "s1pic/".
        picdir = rootdir+storeid+"pic/";
    }
    public String getPicdefdir(){
        return picdefdir;
    }

    public String getPicdir(){
        return picdir;
    }
    public String getGroupdir(){
        return group_dir;
    }
    public String getFontdir(){
        return font_dir;
    }

    public void setBaseToken(String token){
        sp.setString("base_token", token);
    }
    /**
     * Reads the store on each call rather than a cached field, so it reflects setBaseToken at
     * once; an absent key yields an empty string.
     */
    public String getBaseToken(){
        return sp.getString("base_token", "");
    }
}
