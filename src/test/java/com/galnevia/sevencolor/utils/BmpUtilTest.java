/*
 * Builds blank label pictures with BmpUtil.getCleanBmp and checks two things about each: it has
 * the pixel size of the chosen screen type, and it carries a QR code that ZXing reads back as the
 * MAC passed in.
 */
package com.galnevia.sevencolor.utils;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.sl.comm.ScreenType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BmpUtilTest {

    private static final String MAC = "A4:C1:38:5E:0B:7F";

    /**
     * Copies the ARGB pixels row by row, with a stride equal to the width, into ZXing's luminance
     * source. QRCodeReader.decode throws when it finds no code, so a missing or damaged code fails
     * the test with an exception, not with a wrong string.
     */
    private static String decodeQr(Bitmap bitmap) throws Exception {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        BinaryBitmap binaryBitmap = new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(width, height, pixels)));
        return new QRCodeReader().decode(binaryBitmap).getText();
    }

    @Test
    public void cleanPictureHasScreenSizeAndQrOfMac() throws Exception {
        Bitmap bitmap = BmpUtil.getCleanBmp(RuntimeEnvironment.getApplication(), MAC, ScreenType.S800X480C7, 0, "A");
        assertEquals(800, bitmap.getWidth());
        assertEquals(480, bitmap.getHeight());
        assertEquals(MAC, decodeQr(bitmap));
    }

    @Test
    public void countLineOnSmallerScreenKeepsQrReadable() throws Exception {
        // Same checks on the 600 by 448 screen, with 3 and "B" in place of 0 and "A".
        Bitmap bitmap = BmpUtil.getCleanBmp(RuntimeEnvironment.getApplication(), MAC, ScreenType.S600X448, 3, "B");
        assertEquals(600, bitmap.getWidth());
        assertEquals(448, bitmap.getHeight());
        assertEquals(MAC, decodeQr(bitmap));
    }
}
