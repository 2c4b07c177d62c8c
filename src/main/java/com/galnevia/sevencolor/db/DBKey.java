/*
 * Shared key names for settings, kept in one place so every caller uses the same string; if one of
 * these strings is stored as a settings key, changing it loses access to values saved under the
 * old one.
 */
package com.galnevia.sevencolor.db;

public class DBKey {

    public static final String Key_EslGroup = "esl_group";
    public static final String Key_ScreenNum = "screennum";
    public static final String Key_RoomCurr = "room_curr";
    public static final String Key_DefStyle = "default_style0";
    public static final String Key_DefPic = "default_pic0";
    public static final String Key_TempAId = "tempa_id";
    public static final String Key_TempBId = "tempb_id";
    public static final String Key_D_TempAId = "d_tempa_id";
    public static final String Key_D_TempBId = "d_tempb_id";
    public static final String Key_CheckSV = "check_appsv";
    public static final String Key_ScreenSize = "screensize";

}
