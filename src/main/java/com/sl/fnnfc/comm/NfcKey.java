/*
 * Defines string constants that name tag settings and readings, such as passwords, enable flags,
 * software and hardware versions, network addresses, radio signal values, BLE timing, battery
 * voltages and OTA status. Each constant is only a fixed string, and nothing here reads or checks
 * it. Wherever these keys are compared, the string value counts, not the Java name, so two
 * constants with the same value cannot be told apart.
 */
package com.sl.fnnfc.comm;

public class NfcKey {
    public static final String Pwd = "pwd"; //标签登录密码
    public static final String Auth = "auth"; //版本默认登录密码
    /**
     * The six *_En keys all have values ending in "_enable": wifi, nb, sim, flash, font and nfc.
     */
    public static final String Wifi_En = "wifi_enable"; //wifi 是否启用
    public static final String NB_En = "nb_enable"; //NB 是否启用
    public static final String Sim_En = "sim_enable";//SIM 是否启用
    public static final String Flash_En = "flash_enable";//Flash 是否启用
    public static final String Font_En = "font_enable";//字库 是否启用
    public static final String Nfc_En = "nfc_enable";//Nfc 是否启用
    public static final String SV = "sv"; //标签软件版本号
    public static final String HV = "hv"; //标签硬件版本号
    public static final String BuildTime = "buildtime";//编译时间
    public static final String GSV = "gsv";//gsv
    public static final String Rssi_NB = "rssi_nb"; //信号强度
    public static final String DHCP = "dhcp";//动态分配
    public static final String IP = "ip"; //IP 地址
    public static final String GateWay = "gateway";//网关
    public static final String SubnetMask = "subnet_mask";//字网掩码
    /**
     * Ring_ constants have values without the "ring_" prefix, except Ring_no, whose value is
     * "ring_no".
     */
    public static final String Ring_City = "city";//标签城市
    public static final String Ring_Train_no = "train_no";//车厢号
    public static final String Ring_Line = "line";//标签二维码天线id
    public static final String Ring_Train_Code = "train_code";//车次号
    public static final String Ring_Carry_Code = "carry_code";//承运商代码
    public static final String Ring_Carry_no = "carray_no";//集装箱号
    public static final String Ring_no = "ring_no";
    public static final String Screen_type = "screen_type";//屏幕类型
    public static final String ScreenErrTimes = "screen_err_times";//错误次数
    public static final String IC = "ic"; //IC 类型 01，02
    public static final String SIM_Type = "simtype";//Sim卡类型
    public static final String Ble_Active = "ble_active";
    public static final String Ble_broadcast = "ble_broadcast";
    public static final String Ble_Power = "ble_power";
    public static final String Ble_startH = "ble_starth";
    public static final String Ble_startM = "ble_startm";
    public static final String Ble_LowTime = "ble_lowtime";

    public static final String PV_Bat = "pv_bat";    //太阳能电压
    public static final String Batter = "batter";    //电池电压


    public static final String BleValue = "ble_value";
    public static final String NfcLabel = "nfclabel";   //标签唯一序列号

    /**
     * The value differs from NfcLabel's "nfclabel" even though both carry the same description.
     */
    public static final String SN = "sn";   //标签唯一序列号
    public static final String IsBind = "isbind";
    public static final String Esl_Def = "esldef";
    public static final String BatType_I = "bat_type";   //电池类型
    public static final String Rssi_Wifi = "rssi_wifi";//信号

    public static final String AdjustTime ="adjust_time";

    public static final String ScreenA_times = "a_times"; //ScreenA 分区时间
    public static final String ScreenB_times = "b_times"; //ScreenB 分区时间

    public static final String AreaTime = "area_time"; //分区时间
    public static final String AreaName = "area_name"; //分区名字

    //温湿度设置
    public static final String WD1_ALL = "wd1_all";
    public static final String WD2_ALL = "wd2_all";
    public static final String WD3_ALL = "wd3_all";
    public static final String WD_ALL = "wd_all";


    public static final String WifiPwd ="wifi_pwd"; //wifi 密码
    public static final String WifiName ="wifi_name";
    public static final String UserPwd = "user_pwd"; //用户密码
    public static final String UserName = "user_name";


    public static final String ServerIP = "server_ip";
    public static final String ServerPort = "server_port";
    public static final String NB_Rsrp ="rsrp";
    public static final String NB_Csq ="csq"; //信号
    public static final String NB_snr = "snr";
    public static final String NB_Pci = "pci";
    public static final String NB_Cellid = "cellid";
    public static final String NB_IMSI = "imsi";
    public static final String NB_IMEI = "imei";
    public static final String NB_Ecl = "ecl";
    public static final String NB_Mode = "mode";


    public static final String Nb_Cgsn = "nb_cgsn"; //CGSN 设备标识号
    public static final String Nb_SV = "nb_sv"; //nb 版本号

    public static final String Wifi_SV = "wifi_sv"; //wifi 版本号

    //WiFi 升级相关的
    public static final String OTA_Status = "ota_status"; //ota 状态
    public static final String WifiWorkTime = "wifi_work_time";
    public static final String RebootTimes = "reboot_times"; //重启次数
    public static final String WifiMac = "wifi_mac"; //wifi Mac 地址

    /**
     * Unlike most values, this one keeps its capital letters. String comparison is case-sensitive,
     * so "sim_imsi" would not match it.
     */
    public static final String Sim_Imsi = "Sim_Imsi";//Imsi 地址
    public static final String WifiConnectTimes = "wifi_connect_times";//   --  wifi 连接失败的时候记录次数

    public static final String TmpCmd = "tmpcmd";
    //BLE 相关的
    public static final String IMEI = "imei";
    public static final String Mac = "mac"; //mac 地址
    public static final String DeviceTime = "devicetime"; //设备时间
    public static final String AlignADC = "algin_adc"; //ADC 值
}
