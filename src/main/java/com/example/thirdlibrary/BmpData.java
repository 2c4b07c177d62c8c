/*
 * Turns an Android Bitmap into the buffer that a native library returns. Each public method copies
 * every pixel into an ARGB int array and passes it, with the width and height, to one BmpDataTrain
 * converter. The converter's result comes back unchanged.
 */
package com.example.thirdlibrary;

import android.graphics.Bitmap;

public class BmpData {

    static public byte[] getBmpFour(Bitmap bmp) {
        int w = bmp.getWidth();
        int h = bmp.getHeight();
        int[] pixel = new int[w * h];

        // A stride of w packs the rows back to back in row-major order, so a 600x480 bitmap fills
        // 288000 ints.
        bmp.getPixels(pixel, 0, w, 0, 0, w, h);

        return BmpDataTrain.Four2EPD(pixel, w, h);
    }

    static public byte[] getBmpThree(Bitmap bmp) {
        int w = bmp.getWidth();
        int h = bmp.getHeight();

        int[] pixel = new int[w * h];

        bmp.getPixels(pixel, 0, w, 0, 0, w, h);

        return BmpDataTrain.Data2EPD(pixel, w, h);
    }

    static public byte[] getBmpSeven(Bitmap bmp) {

        int w = bmp.getWidth();
        int h = bmp.getHeight();


        int[] pixel = new int[w * h];

        bmp.getPixels(pixel, 0, w, 0, 0, w, h);

        return BmpDataTrain.Seven2EPD(pixel, w, h);
    }

    static public int[] getSevenShake(Bitmap bmp) {

        int w = bmp.getWidth();
        int h = bmp.getHeight();


        int[] pixel = new int[w * h];

        bmp.getPixels(pixel, 0, w, 0, 0, w, h);

        return BmpDataTrain.SevenShake(pixel, w, h);
    }

    static public byte[] getLocalData(Bitmap bmp) {

        int w = bmp.getWidth();
        int h = bmp.getHeight();


        int[] pixel = new int[w * h];

        bmp.getPixels(pixel, 0, w, 0, 0, w, h);

        return BmpDataTrain.LocalData(pixel, w, h);
    }
}
