package com.sl.fnnfc.comm;

public class NfcConstant {
    public static final int Screen_None = 0; //无屏
    public static final int Screen_A = 1;//A屏
    public static final int Screen_B = 2;//B屏
    public static final int Screen_AB = 3;//AB屏
    public static final int Screen_C = 4;//C屏
    /**
     * Screen_AB equals Screen_A | Screen_B, but Screen_ABC (5) is not A|B|C (7), so treat these as
     * plain codes, not bit flags.
     */
    public static final int Screen_ABC = 5;//ABC屏

    public static final int PCBA_Wifi = 1; // PCBA WiFi 状态
    public static final int PCBA_NB = 2; // PCBA FDD NB 状态
    public static final int PCBA_Sim = 3; // PCBA SIM 状态
    public static final int PCBA_NB_CGSN = 4; // PCBA FDD NB CGSN 状态


    public static final int Type_V2 = 1; // 以前的数据协议的标签 不做数据加密
    public static final int Type_V3 = 0x50; // 这种数据加密
    public static final int Type_Base = 0x00;

}
