/*
 * Loads the native nfclib library when the class is first used and declares its entry points. They
 * parse tag or BLE replies into NfcObj, BleObj or BleScanObj and build the byte commands sent to
 * tags.
 */
package com.sl.nfc;

import com.sl.fnble.BleObj;
import com.sl.fnble.BleScanObj;
import com.sl.fnnfc.comm.NfcObj;

public class NfcInter {
    static {
        System.loadLibrary("nfclib");  //nfc配置文件库
    }
    public static native int Analysis(int Escl_Type, NfcObj nfcobj, byte[] bt); //平板解析  // type 驱动数据的 屏幕类型
    public static native int BleAalysis(int Escl_Type, BleObj bleobj, byte[] bt); //平板解析
    public static native String GetConfing(int Esl_Type);//平板生成配置文件
    public static native byte[] GetNfcCmd(int Esl_Type, NfcObj nfcobj); //获取nfc 数据
    public static native byte[] GetBleCmd(int Esl_Type, BleObj bleobj);//获取ble 数据
    public static native byte[] GetNfcCmd5( int Esl_Type,int type, byte[] object, int Area, int Param);  //生成对应的数据
    public static native int BleScanAlysis(BleScanObj device, int mode, byte[] record);
}
