/*
 * Gives static access to ColorDitherer.dither, with palette type constants 0 to 4 that choose the
 * palette.
 */
package com.example.thirdlibrary;

import android.graphics.Bitmap;

public class DirtherUtils {


    public static final int PALETTE_BW = 0;
    public static final int PALETTE_BWR = 1;
    public static final int PALETTE_BWY = 2;
    public static final int PALETTE_BWRY = 3;
    public static final int PALETTE_BWRYLGO = 4;

    private static ColorDitherer ditherer;

    public DirtherUtils() {
        ditherer = new ColorDitherer();
    }


    /**
     * Creates the shared ditherer on first use, so this works even if DirtherUtils was never
     * constructed.
     */
    public static Bitmap getDirtherBmp(Bitmap bmp,int type) {
        if(ditherer == null) {
            ditherer = new ColorDitherer();
        }

        return ditherer.dither(bmp,type);
    }

}
