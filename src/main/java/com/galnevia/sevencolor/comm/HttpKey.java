/*
 * Holds the field names used in the server's JSON requests and responses, plus two numeric result
 * codes. Many keys share a string, such as "name", "id", "status", "time" and "passwd". Keys with
 * the same string differ only in which request or response object they are used with.
 */
package com.galnevia.sevencolor.comm;

/**
 * 网络请求
 */
public interface HttpKey {
    String UserName = "user";
    String PassWD = "passwd";
    /**
     * Result_code carries a numeric code; SUCC (200) and NEED_RE_LOGIN (605) are the values
     * declared here.
     */
    String Result_code = "result_code";
    String Result_msg = "result_msg";
    String Result_data = "data";
    String Start_Time = "start";
    String End_Time = "end";
    String TOTAL = "total";
    String D_ESL = "esls";
    String D_GROUP_ID = "group_id";
    String D_GROUP_NAME = "group_name";
    String D_NAME = "name";
    String D_GROUP_COUNT = "count";
    String D_GROUP_CREAT_TIME = "create_time";

    /**
     * The value 605 is also MHKey.HttpB_GroupListRes, so a server result code and a Handler
     * message code should not be handled in the same switch.
     */
    int NEED_RE_LOGIN = 605;
    String PIC_URL = "url";
    String PIC_SIZE = "size";
    String PIC_HEIGHT = "height";
    String PIC_WIDTH = "width";
    String PIC_TYPE = "type";
    String PIC_ID = "id";
    String PIC_NAME = "name";
    String PIC_OWNER = "owner";
    String PIC_TIME = "time";


    String ESL_NAME = "name";
    String ESL_ID = "id";
    String ESL_NO = "no";
    String COLOR = "color";

    String GROUP_NAME = "name";
    String GROUP_ID = "room_id";
    String GROUP_TIME = "time";
    String GROUP_DELID = "id";
    String GROUP_RemoveEnable = "removable";

    String Owner = "Owner";
    String PartCount = "Part_count";
    String CompanyName = "name";
    String PhoneNumber = "phone";
    String Email = "email";
    String Contact = "contact";
    String FLAG = "flag";
    String ID = "id";
    String NUMBER = "number";

    String Phone_Brand = "brand";
    String Phone_Model = "model";
    String Phone_Screen = "screen";
    String Desc = "desc";
    /**
     * The key string "mac" is the same as MAC below.
     */
    String Phone_Fingerprint = "mac";
    String Phone_UUID = "uuid";

    String INFO_ID = "id";

    String INFO_DELID = "id";
    String INFO_ROOM = "participants";

    /**
     * msg1 to msg5 hold participant values; their display names come from the matching msg1_name
     * to msg5_name keys.
     */
    String INFO_MSG1 = "msg1";
    String INFO_MSG2 = "msg2";
    String INFO_MSG3 = "msg3";
    String INFO_MSG4 = "msg4";
    String INFO_MSG5 = "msg5";
    String ESL_IC = "ic";
    String ESL_SV = "s_version";
    String ESL_HV = "h_version";

    String Mark1Name = "msg1_name";
    String Mark2Name = "msg2_name";
    String Mark3Name = "msg3_name";
    String Mark4Name = "msg4_name";
    String Mark5Name = "msg5_name";
    String INFO_NO = "no";
    String INFO_USERID = "user_id";
    String VerCode = "cert";

    String TR_Method = "method";
    String Up_State = "status";
    String Up_Time = "time";
    String TOKEN = "token";
    String SCREEN_TYPE = "screen_type";
    String MAC = "mac";
    String MSG_ID = "msg_id";
    String STATUS = "status";
    String TIME = "time";
    /**
     * New_PWD has the same string as PassWD, so the new password is sent under the same field name
     * as the login password.
     */
    String Old_PWD = "old";
    String New_PWD = "passwd";
    String STYLE_ID = "id";
    String User_ID = "user_id";
    String User_Type = "type";
    String USER_INFO = "user_info";


    String APP_VERSION = "version";
    String APP_NAME = "name";
    String APP_VERSIONCODE = "versionCode";
    String APP_URL = "url";
    String APP_Desc = "desc";

    int SUCC = 200;
}
