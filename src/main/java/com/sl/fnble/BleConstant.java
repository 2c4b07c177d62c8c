package com.sl.fnble;

/**
 * 类功能描述: 蓝牙协议中使用的常量
 */
public class BleConstant
{
    /**
     * Base 型号名称
     */
    public static final String Name_Esl_Base = "fntable";
    /**
     * ring 型号名称
     */
    public static final String Name_Esl_Ring = "fn_ring";

    /**
     * 4G Ring 型号名称
     */
    public static final String Name_Esl_4G = "newring";

    /**
     * Model names are compared as exact strings; this one is mixed case while the others are lower
     * case.
     */
    public static final String Name_Esl_JinXing = "JinXing";
    /**
     * boxer 型号名称
     */
    public static final String Name_Boxer = "fnboxer";

    /**
     * 初始版本
     */
    public final static int Type_Base = 0;

    /**
     * 第2个版本
     */
    public final static int Type_V2 = 1;

    /**
     * 金星标签
     */
    public final static int Type_JinXing = 2;

    /**
     * 屏幕都不存在
     */
    public final static int Screen_None = 0;
    /**
     * A 屏存在
     */
    public final static int Screen_A = 1;
    /**
     * B 屏存在
     */
    public final static int Screen_B = 2;
    /**
     * 两个屏都存在
     */
    public final static int Screen_AB = 3;
    /**
     * C 屏存在
     */
    public final static int Screen_C = 4;

    /**
     * ABC屏都存在
     */
    public final static int Screen_ABC = 5;
    /**
     * WIFI 命令-初始状态
     */
    public final static int Wifi_Init = 0;
    /**
     * WIFI 命令-空闲状态
     */
    public final static int Wifi_Free = 0;
    /**
     * WIFI 命令-工作状态
     */
    public final static int Wifi_Work = 1;
    /**
     * WIFI 命令-密码超时
     */
    public final static int Wifi_OutTime = 1;
    /**
     * WIFI 命令-密码错误
     */
    public final static int Wifi_PwdErr = 2;
    /**
     * WIFI 命令-ap名称不存在
     */
    public final static int Wifi_Ap_No = 3;
    /**
     * WIFI 命令-ap连接失败
     */
    public final static int Wifi_APFail = 4;
    /**
     * WIFI 命令-服务器连接失败
     */
    public final static int Wifi_ServerFail = 5;
    /**
     * WIFI 命令-服务器连接成功
     */
    public final static int Wifi_ServerSucc = 6;
    /**
     * WIFI 命令-参数错误
     */
    public final static int Wifi_ParamErr = 7;
    /**
     * WIFI 命令-排程成功
     */
    public final static int Wifi_SheduleSucc = 8;
    /**
     * WIFI 命令-数据传输成功
     */
    public final static int Wifi_DataSucc = 9;
    /**
     * WIFI 命令-图片超时
     */
    public final static int Wifi_Pic_TimeOut = 10;

    /**
     * WIFI 命令-未知状态
     * */
    public final static int Wifi_UnKnown = 11;


    /**
     * 蓝牙NFC连接
     * */
    public final static int BLE_NFC = 0;

    /**
     * 电信NB连接
     * */
    public final static int BLE_NFC_Nbiot = 1;
    /**
     * Wifi连接
     * */
    public final static int BLE_NFC_Wifi =  2;


    /**
     * PCBA codes are declared as byte and run from 1 to 4. They are a separate numbering from the
     * int BLE_NFC link codes above, which start at 0.
     */
    public final static byte PCBA_Wifi = 1;

    public final static byte PCBA_NB = 2;

    public final static byte PCBA_Sim = 3;

    public final static byte PCBA_NB_CGSN = 4;

}
