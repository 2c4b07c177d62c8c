/*
 * Declares the native converters that BmpData calls. The static block loads the thirdlib library
 * when this class initialises, before any of them can run.
 */
package com.example.thirdlibrary;

public class BmpDataTrain {

    static {
        System.loadLibrary("thirdlib");
    }

    public static native byte[] Four2EPD(int[] buf, int w, int h);
    public static native byte[] Data2EPD(int[] buf, int w, int h);
    public static native byte[] Seven2EPD(int[] buf, int w, int h);
    public static native int[] SevenShake(int[] buf, int w, int h);
    public static native byte[] LocalData(int[] buf, int w, int h);

}
