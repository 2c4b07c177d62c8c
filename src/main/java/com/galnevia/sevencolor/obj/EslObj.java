/*
 * Serializable record of one tag: its identity (MAC, name, hardware and software version, IC
 * number), link and scan status (state, rssi, onLine, auth, scan_pwd), battery and screen data,
 * and the list flags show_check and checked. Most fields are public and also have accessors, so
 * they can be changed either way. The JSON constructor fills only the identity strings. clear
 * resets most fields so the object can be reused.
 */
package com.galnevia.sevencolor.obj;

import android.support.annotation.NonNull;
import android.util.Log;

import com.galnevia.sevencolor.comm.DefConfig;
import com.sl.comm.BatteType;
import com.sl.comm.ScreenType;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class EslObj implements Serializable {
    /**
     * Values for state; FREE is the start value and the one clear restores.
     */
    public static final int FREE = 0;
    public static final int SUCC = 1;
    public static final int FAIL  = 2;
    public static final int WAIT = 3;
    public String mac = "";
    public String els_name = "";
    public String HVersion = "";
    public String SVersion = "";
    public String IC_number = "";
    public int state = FREE;
    public int group = 0;
    /**
     * Default serial from DefConfig; EslList.sortBySerail orders tags by this number.
     */
    public int number = DefConfig.Esl_Default_Serial;
    public boolean auth = false;
    public boolean scan_pwd = false;
    public boolean onLine = false;
    public int rssi = 0;
    /**
     * Starts at -1, the same value clear restores.
     */
    public double batter = -1;
    public long update_time = 0;
    private String msg1 = "";
    protected String info_id = "";
    public boolean isHide = false;

    public int base_v = 0;
    public int sub_v = 0;
    public BatteType batType = BatteType.NONE;
    /**
     * Left null by both constructors; only setScreen and clear assign it, and clear sets
     * S800X480C7.
     */
    public ScreenType screen_size;
    public int pvbat = 0;
    public boolean show_check = false;
    public boolean checked = false;

    public EslObj() {
    }

    /**
     * Reads name, id, ic, s_version and h_version; absent keys keep their "" defaults. If
     * getString throws, the exception is printed, the fields read before it keep their new values,
     * and the rest stay at their defaults.
     */
    public EslObj(JSONObject json) {
        try {
            if (json.has("name")) {
                els_name = json.getString("name");
            }
            if (json.has("id")) {
                // The JSON key "id" carries the MAC, which EslList uses to match tags.
                mac = json.getString("id"); //mac
            }
            if (json.has("ic")) {
                IC_number = json.getString("ic");
            }
            if (json.has("s_version")) {
                SVersion = json.getString("s_version");
            }
            if (json.has("h_version")) {
                HVersion = json.getString("h_version");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public boolean getOnLine() {
        return onLine;
    }

    public void setOnLine(boolean onLine) {
        this.onLine = onLine;
    }

    public boolean isShow_check() {
        return show_check;
    }

    public void setShow_check(boolean show_check) {
        this.show_check = show_check;
    }

    public boolean isAuth() {
        return auth;
    }

    public void setAuth(boolean auth) {
        this.auth = auth;
    }

    public boolean isScanPwd() {
        return scan_pwd;
    }

    public void setScanPwd(boolean pwd) {
        this.scan_pwd = pwd;
    }

    public int getBase_v() {
        return base_v;
    }

    public void setBase_v(int base_v) {
        this.base_v = base_v;
    }

    public int getSub_v() {
        return sub_v;
    }

    public void setSub_v(int sub_v) {
        this.sub_v = sub_v;
    }

    public int getGroup() {
        return group;
    }

    public void setGroup(int group) {
        this.group = group;
    }

    public void setScreen(ScreenType size) {
        this.screen_size = size;
    }

    public ScreenType getScreen_size() {
        return screen_size;
    }

    /**
     * Logs every call at warn level under the tag "EslObj".
     */
    public void checked(boolean check) {
        Log.w("EslObj", "checked " + check);
        this.checked = check;
    }

    public boolean Ischecked() {
        return this.checked;
    }

    /**
     * Leaves onLine, update_time, msg1, info_id, isHide, batType and pvbat unchanged.
     */
    public void clear() {
        rssi = 0;
        batter = -1;
        mac = "";
        els_name = "";
        HVersion = "";
        SVersion = "";
        IC_number = "";
        state = FREE;
        number = DefConfig.Esl_Default_Serial;
        auth = false;
        scan_pwd = false;
        base_v = 0;
        sub_v = 0;
        group = 0;
        screen_size = ScreenType.S800X480C7;
        show_check = false;
        checked = false;
    }

    public void setState(int state) {
        this.state = state;
    }

    public int getState() {
        return this.state;
    }

    public void setRssi(int rssi) {
        this.rssi = rssi;
    }

    public int getRssi() {
        return this.rssi;
    }

    public void setBatter(double batt) {
        this.batter = batt;
    }

    public double getBatter() {
        return this.batter;
    }

    public void setUpdate_time(long time) {
        this.update_time = time;
    }

    /**
     * Returns the primitive field boxed as a Long.
     */
    public Long getUpdate_time() {
        return this.update_time;
    }

    public void setMac(String mac) {
        this.mac = mac;
    }

    public String getMac() {
        return this.mac;
    }

    public void setName(String name) {
        this.els_name = name;
    }

    public String getName() {
        return this.els_name;
    }

    public void setHVersion(String version) {
        this.HVersion = version;
    }

    public String getHVersion() {
        return this.HVersion;
    }

    public void setSVersion(String version) {
        this.SVersion = version;
    }

    public String getSVersion() {
        return this.SVersion;
    }

    public void setIC_number(String number) {
        this.IC_number = number;
    }

    public String getIC_number() {
        return this.IC_number;
    }

    public void setInfo_MSG1(@NonNull String msg) {
        if (msg == null) {
            this.msg1 = "";
        } else {
            this.msg1 = msg;
        }
    }

    public String getInfo_MSG1() {
        return this.msg1;
    }

    public void setInfoID(String id) {
        this.info_id = id;
    }

    public String getInfoID() {
        return this.info_id;
    }

    public void setNumber(int number) {
        this.number = number;
    }

    public int getNumber() {
        return number;
    }
}
