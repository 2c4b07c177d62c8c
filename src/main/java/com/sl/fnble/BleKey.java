/*
 * Holds only public static final String keys naming data items of ink-screen labels (SV, IC, IMEI,
 * signal levels, enable flags) and of base stations (the BS_ keys: position, timers, send power,
 * WiFi state, screen counts). The class has no state and no methods. Values are lowercase with
 * underscores except picA_index, picB_index and Sim_Imsi. Some constants share one string, so such
 * a pair names a single entry wherever both are used as keys of one map.
 */
package com.sl.fnble;

public class BleKey
{
    /**
     * 基站员工ID
     */
    public static final String BS_User_Id = "user_id";
    /**
     * 墨水屏重启次数
     */
    public static final String Reboot_Times = "reboot_times";
    /**
     * 墨水屏 SV 指-esl 基础数据
     */
    public static final String SV = "sv";
    /**
     * 墨水屏 IC 指-esl 基础数据
     */
    public static final String IC = "ic";
    /**
     * 墨水屏 IMEI 指-esl 基础数据 4G
     */
    public static final String IMEI = "imei";
    /**
     * 墨水屏 IMSI 指-esl 基础数据 4G
     */
    public static final String IMSI = "imsi";
    /**
     * 墨水屏 Nb_SV 指-esl 基础数据 4G
     */
    public static final String Nb_SV = "nb_sv";
    /**
     * 墨水屏 Nb_CGSN 指-esl 基础数据 4G
     */
    public static final String Nb_Cgsn = "nb_cgsn";
    /**
     * 墨水屏 Rssi_NB 指-esl 基础数据 4G
     */
    public static final String Rssi_NB = "rssi_nb" ;
    /**
     * WiFi counterpart of Rssi_NB; it is separate from BS_Rssi ("rssi") and BS_TRssi
     * ("train_rssi").
     */
    public static final String Rssi_Wifi = "rssi_wifi";
    /**
     * Distinct from AreaTime ("areatime") below.
     */
    public static final String AreaName = "areaname";
    public static final String Tmp_Cmd = "tmp_cmd";
    /**
     * CarryCode and CarryNo are separate keys, "carry_code" and "carry_no".
     */
    public static final String CarryCode = "carry_code";
    /**
     * Same string as BS_PV_Bat, so both constants name one entry.
     */
    public static final String PVBat = "pv_bat";
    public static final String HV = "hv";
    /**
     * Flash_En, Font_En, Wifi_En and Nfc_En all end in "_enable", as do NB_En and Sim_En further
     * down.
     */
    public static final String Flash_En = "flash_enable";
    public static final String ScreenErr = "screen_error";
    /**
     * ScreenA and ScreenB differ only by the letter before "_int".
     */
    public static final String ScreenA = "screena_int";
    public static final String ScreenB = "screenb_int";
    /**
     * The value is "screen_enable", not the BS_Type key "type".
     */
    public static final String Screen_type = "screen_enable";
    /**
     * Same string as BS_Batter_S; BS_BatType uses "batter_type" instead.
     */
    public static final String Batter = "batter";
    public static final String Font_En = "font_enable";
    public static final String Wifi_En = "wifi_enable";
    /**
     * Wifi_SV and Nb_SV are keys of their own, apart from SV ("sv").
     */
    public static final String Wifi_SV = "wifi_sv";
    public static final String Nfc_En = "nfc_enable";

    public static final String AreaTime = "areatime";
    public static final String City = "city";
    public static final String CarryNo = "carry_no";
    /**
     * Same string as BS_Line.
     */
    public static final String Line = "line";
    /**
     * TrainCode, TrainNo and BS_Train ("train") are three separate keys.
     */
    public static final String TrainCode = "train_code";
    public static final String TrainNo = "train_no";

    public static final String RingNo = "ring_no";
    /**
     * Same string as BS_IsAuth, so the two constants are interchangeable.
     */
    public static final String IsAuth = "isauth";

    /**
     * 基站位置
     */
    public static final String BS_Pos = "position";
    /**
     * Just "train", with no suffix, unlike the train_ keys such as BS_TStatus_I.
     */
    public static final String BS_Train = "train";
    /**
     * 基站是否启用触摸按键
     */
    public static final String BS_TouchKey_B = "touchkey";

    /**
     * 基站是否支持POE
     */
    public static final String BS_POE_B = "is_poe";

    /**
     * 识别 信令 命令状态
     */
    public static final String BS_TStatus_I = "train_status";
    /**
     * 信令 返回结果
     */
    public static final String BS_TResult_I = "train_result";
    /**
     * 基站是否支持4G
     */
    public static final String BS_4G_B = "is_4g";
    /**
     * 基站是否启用Wifi
     */
    public static final String BS_Wifi_B = "is_wifi";
    /**
     * 基站是否支持本地功能
     */
    public static final String BS_Local_B = "local";
    /**
     * 基站是否支持广播屏
     */
    public static final String BS_BroadScreen_B = "broad_screen";
    /**
     * 基站多久接收到一次心跳
     */
    public static final String BS_THeart_I = "train_heart";

    /**
     * 标签本次心跳接收划分
     */
    public static final String BS_THeart_NUM_I = "train_heart_num";


    /**
     * 基站多久扫描一次识别
     */
    public static final String BS_TTime_S = "traintime";

    /**
     * 基站参考屏的编号
     */
    public static final String BS_RefScreen = "ref_screen";

    /**
     * 基站参考屏一共刷新多少次
     */
    public static final String BS_RefScreenTime_S = "ref_screentime";

    /**
     * 基站是否设置密码
     */
    public static final String BS_IsPwd = "ispwd";
    /**
     * 基站是否授权
     */
    public static final String BS_IsAuth = "isauth";
    /**
     * 基站信号强度
     */
    public static final String BS_Rssi = "rssi";
    /**
     * 识别 到的数据指令下发接收到的wifi信号质量
     */
    public static final String BS_TRssi = "train_rssi";


    /**
     * 蓝牙Mac
     */
    public static final String BLE_MAC = "ble_mac";

    /**
     * Wifi Mac
     */
    public static final String Wifi_MAC = "wifi_mac";

    /**
     * 4G  Wifi Mac
     */
    public static final String BS_Mac = "mac";

    /**
     * 基站定时器0
     */
    public static final String BS_Timer0 = "timer0";

    /**
     * 基站定时器1
     */
    public static final String BS_Timer1 = "timer1";


    /**
     * APCrc
     */
    public static final String BS_APCrc = "ap_crc";

    /**
     * 基站型号
     */
    public static final String BS_Type = "type";

    /**
     * 基站crc
     */
    public static final String BS_ServerCrc = "server_crc";

    /**
     * 基站版本
     */
    public static final String BS_SubV = "subv";

    /**
     * 基站 SV
     */
    public static final String BS_SV_I = "sv";
    /**
     * 基站工厂信息
     */
    public static final String BS_Factory = "factory";

    /**
     * 基站功能
     */
    public static final String BS_Method = "method";

    /**
     * 基站基础版本
     */
    public static final String BS_BaseV = "basev";

    /**
     * 基站屏大小
     */
    public static final String BS_ScreenSize_I = "screensize";

    /**
     * 字库编号
     */
    public static final String BS_Font_I = "isfont";

    /**
     * 基站容量
     */
    public static final String BS_Batter_S = "batter";

    /**
     * 基站电池类型
     */
    public static final String BS_BatType = "batter_type";

    /**
     * Shares "pv_bat" with PVBat.
     */
    public static final String BS_PV_Bat = "pv_bat";
    /**
     * 基站使用墨水屏总个数
     */
    public static final String BS_ScreenNum_I = "screen_num";
    /**
     * WiFi 工作状态
     */
    public static final String BS_WifiStatus = "wifi_status";

    /**
     * WiFi 结果
     */
    public static final String BS_WifiRes = "wifi_result";

    /**
     * WiFi 时间
     */
    public static final String BS_WifiTime = "wifi_time";

    /**
     * 基站主板 图的指针
     */
    public static final String BS_PicAIndex = "picA_index";

    /**
     * 基站副屏 图的指针
     */
    public static final String BS_PicBIndex = "picB_index";

    /**
     * 默认墨水屏的编号
     */
    public static final String BS_EslDef = "esl_def";

    /**
     * Differs from BS_RefScreenTime_S ("ref_screentime") and BS_RefScreen ("ref_screen").
     */
    public static final String BS_ScreenTimes_I = "ref_screen_num";

    public static final String BS_IsDScreen = "dscreen";

    /**
     * Written "iswhole" with no underscore, like "ispwd" and "isauth", whereas "is_poe", "is_4g"
     * and "is_wifi" keep one.
     */
    public static final String BS_Whole_B = "iswhole";


    /**
     * 组编号
     */
    public static final String BS_Group = "group";

    /**
     * 车厢编号
     */
    public static final String BS_Carriage = "carriage";

    /**
     * 管辖区域
     */
    public static final String BS_Line = "line";

    /**
     * 模块  广播屏
     */
    public static final String BS_Broact = "broad";

    /**
     * 信道编号
     */
    public static final String  BS_RadioInter_I = "radio_inter";
    /**
     * 信号强度 最小信号
     */
    public static final String  BS_RadioLevel = "radio_level";

    /**
     * 发送功率
     */
    public static final String  BS_Current_No = "current_no";

    /**
     * 发送功率
     */
    public static final String  BS_Current_Min = "current_min";

    /**
     * 发送功率
     */
    public static final String  BS_Current_En = "current_en";

    /**
     * 发送功率
     */
    public static final String  BS_Current_MAX = "current_max";

    /**
     * 发送功率 6
     */
    public static final String  BS_Current6 = "current_6";

    /**
     * 发送功率 7
     */
    public static final String  BS_Current7 = "current_7";

    /**
     * 发送功率 0
     */
    public static final String  BS_Current0 = "current_0";

    /**
     * 发送功率 1
     */
    public static final String  BS_Current1 = "current_1";

    /**
     * 发送功率 2
     */
    public static final String  BS_Current2 = "current_2";

    /**
     * 发送功率 3
     */
    public static final String  BS_Current3 = "current_3";
    /**
     * 发送功率 4
     */
    public static final String  BS_Current4 = "current_4";

    /**
     * 发送功率 5
     */
    public static final String  BS_Current5 = "current_5";


    /**
     * Joins the other "_enable" flags and shares the lowercase "nb" prefix with Nb_SV and Rssi_NB.
     */
    public static final String NB_En ="nb_enable";

    /**
     * Not the same key as BS_WifiTime ("wifi_time") or WifiWorkTime ("wifi_work_time").
     */
    public  final  static String WifiConnectTimes ="wifi_connect_times" ;

    /**
     * wifi 工作时间
     */
    public final static String WifiWorkTime = "wifi_work_time";

    /**
     * Unlike IMSI ("imsi"), this value keeps its capitals, so a case-sensitive lookup never
     * confuses the two.
     */
    public final static String Sim_Imsi = "Sim_Imsi";


    /**
     * Shares its name prefix with Sim_Imsi, but its value is lowercase.
     */
    public final static String Sim_En = "sim_enable";


}
