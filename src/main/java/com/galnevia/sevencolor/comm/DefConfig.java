/*
 * Holds the app's default settings as static constants: two server base addresses, relative
 * request paths for the login, room, participant, picture, ESL, style, user, version and
 * device-group endpoints, and folders for saved images on external storage. Paths ending in "?" or
 * "&" let query parameters be appended straight after them, and the other paths are complete as
 * they stand. Two fields at the end are not final and can be changed at runtime.
 */
package com.galnevia.sevencolor.comm;

import android.os.Environment;

/**
 * 默认配置
 */
public class DefConfig {
    /**
     * Base_Url ends with "/" and the Base_ paths have no leading slash, so Base_Url + Base_Login
     * gives ".../user/login" with a single separator. Server_Uri has no trailing slash, so it
     * pairs with the Server_ paths, which start with "/".
     */
    public static final String Base_Url = "https://server.example:6001/";
    public static final String Server_Uri = "https://server.example:5678";
    public static final String Base_Login = "user/login";
    public static final String Base_Bind = "esl/update";
    public static final String Base_UnBind = "esl/unbind";
    public static final String Base_GroupList = "group/query?";
    public static final String Base_SortQuery = "blueTooth/sort/query?";

    /**
     * Both values are built once when the class loads, from the external storage root, and both
     * name the same folder. The trailing "/" lets a file name be appended directly.
     */
    public static final String SAVE_PIC_PATH = Environment.getExternalStorageDirectory() + "/FnTable/SEVENCOLOR/";
    public static final String SAVE_PIC_PATH_SEVEN_COLOR = Environment.getExternalStorageDirectory() + "/FnTable/SEVENCOLOR/";
    public static final String Server_Login = "/user/login";

    public static final String Server_Conect_Test = "/user/available";
    public static final String Server_Query_Room = "/room/query?";

    public static final String Server_ADD_Room = "/room/add";
    public static final String Server_Info_query = "/participant/query?";
    public static final String Server_Esl_Query = "/esl/query?";
    public static final String Server_Esl_Rename = "/esl/rename";
    public static final String Server_Info_add = "/participant/add";
    public static final String Server_Info_update = "/participant/update";
    public static final String Server_Info_remove = "/participant/remove";
    public static final String Server_Info_remvoe_all = "/participant/remove/all";
    public static final String Server_Esl_Namelist = "/esl/name/list?";
    public static final String Server_Esl_Upload = "/esl/upload";
    public static final String Server_Pic_upload = "/picture/upload?";
    public static final String Server_Pic_Query = "/picture/query?";
    public static final String Server_Del_Pic = "/picture/remove";
    public static final String Server_UpShow = "/esl/heartbeat";
    public static final String Server_Upload_Excel = "/participant/upload/default?";
    public static final String Server_Upload_Excel2Room = "/participant/upload?";

    public static final String Del_Group = "/room/remove";

    public static final String Server_Reg = "/user/register";
    public static final String Ver_Code_Reg = "/user/register/verification";
    public static final String Ver_Code_Forget = "/user/forget/verification";
    public static final String Forget = "/user/forget";


    /**
     * The color=7 parameter is already fixed and the path ends with "&", so further parameters
     * follow without another separator.
     */
    public static final String ScanEsl = "/esl/query/all?color=7&";
    public static final String ScanEsl_Update = "/esl/upload/all";


    public static final String Pwd_Change = "/user/passwd";
    public static final String UserInfo_Change = "/user/security";

    public static final String Query_Style = "/style/query?";
    public static final String Update_Style = "/style/save";
    public static final String Del_Style = "/style/remove";
    public static final String CreateUser = "/user/create";

    public static final String User_Update = "/user/update";
    public static final String User_Query = "/user/query?";
    public static final String User_Location = "/user/location";

    /**
     * Several names share one path: Admin_Check matches Base_UnBind plus a leading slash,
     * Create_Group equals Server_ADD_Room, Upload_Device_Group equals Server_Esl_Upload, and
     * Query_Group_Device equals Server_Esl_Query.
     */
    public static final String Admin_Check = "/esl/unbind";
    public static final String Create_Group = "/room/add";
    public static final String Query_Group = "/esl/group/query?color=7&";

    public static final String Participant_APP_Query = "/participant/app/query?";
    /**
     * color=7 and width=600 are fixed in the path, so callers add only their own parameters after
     * the trailing "&".
     */
    public static final String Check_App_Version = "/version/latest?color=7&width=600&";
    public static final String Participant_APP_Update = "/participant/app/update";

    /*--------网络管理代码---------*/
    public static final String Create_Device_Group = "/esl/group/create";
    public static final String Upload_Device_Group = "/esl/upload";
    public static final String Del_Device_Group = "/esl/group/remove";
    public static final String Group_ReName = "/esl/group/rename";
    public static final String Query_Group_Device = "/esl/query?";


    /**
     * This field is not final, but TSApplication copies it into its DBG field when that class
     * initializes, so a later change does not reach that copy.
     */
    public static boolean TEST = true;//是否为测试版本
    /**
     * Not final, so this default serial can be changed at runtime and the change is seen by every
     * later reader.
     */
    public static int Esl_Default_Serial = 1000;
}
