/*
 * Reduces a bitmap to a small fixed palette by Floyd–Steinberg error diffusion. getDirtherBmp
 * copies the pixels into a grid of ColorMath.Rgb and picks a palette from paletteType. It then
 * visits each pixel, records the index of the nearest palette colour, and pushes that pixel's
 * rounding error onto not-yet-visited neighbours through ColorMath.addClamped. A final pass turns
 * the index grid into opaque ARGB pixels in a new bitmap of the same size.
 */
package dither.bear.com.floyd;

import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.util.Log;

public class DirtherUtils {

    /**
     * Rgb is an inner class, so each one is built through this instance as colorMath.new Rgb.
     */
    public ColorMath colorMath = new ColorMath();


    public Bitmap getDirtherBmp(Bitmap bitmap, int paletteType) {
        int x, y, c, xErr, yErr, err, d;
        // Indexed [x][y]; the scan below runs y fastest, so each column is finished before the
        // next one starts.
        ColorMath.Rgb[][] bmpRgb = new ColorMath.Rgb[bitmap.getWidth()][bitmap.getHeight()];
        final int bmpWidth = bitmap.getWidth(), bmpHeight = bitmap.getHeight();
        for (x = 0; x < bmpWidth; ++x) {
            for (y = 0; y < bmpHeight; ++y) {
                int color = bitmap.getPixel(x, y);
                // Alpha is dropped; only the low 24 bits feed the three channels.
                ColorMath.Rgb rgb = colorMath.new Rgb((0x00FF0000 & color) >> 16,  //r
                        (0x0000FF00 & color) >> 8, (0x000000FF & color));
                bmpRgb[x][y] = rgb;
            }
        }

        ColorMath.Rgb paintColor[];
        // Any paletteType not matched below falls to the seven-colour list; entry order sets the
        // indices written to ret.
        if (paletteType == PALETTE_BWR) {
            paintColor = new ColorMath.Rgb[]{
                    colorMath.new Rgb(0, 0, 0),
                    colorMath.new Rgb(255, 255, 255),
                    colorMath.new Rgb(255, 0, 0)
            };
        } else if (paletteType == PALETTE_BWY) {
            paintColor = new ColorMath.Rgb[]{
                    colorMath.new Rgb(0, 0, 0),
                    colorMath.new Rgb(255, 255, 255),
                    colorMath.new Rgb(255, 255, 0)
            };
        } else if (paletteType == PALETTE_BW) {
            paintColor = new ColorMath.Rgb[]{
                    colorMath.new Rgb(0, 0, 0),
                    colorMath.new Rgb(255, 255, 255)
            };
        } else if (paletteType == PALETTE_BWRY) {
            paintColor = new ColorMath.Rgb[]{
                    colorMath.new Rgb(0, 0, 0),
                    colorMath.new Rgb(255, 255, 255),
                    colorMath.new Rgb(255, 0, 0),
                    colorMath.new Rgb(255, 255, 0),
                    colorMath.new Rgb(255, 255, 0)
            };
        } else {
            paintColor = new ColorMath.Rgb[]{
                    colorMath.new Rgb(0, 0, 0),
                    colorMath.new Rgb(255, 255, 255),
                    colorMath.new Rgb(255, 0, 0),
                    colorMath.new Rgb(255, 255, 0),

                    colorMath.new Rgb(0, 0, 255),
                    colorMath.new Rgb(0, 255, 0),
                    colorMath.new Rgb(255, 128, 0)
            };
        }
        byte[][] ret = new byte[bmpRgb.length][bmpRgb[0].length];
        for (x = 0; x < bmpRgb.length; ++x)
            for (y = 0; y < bmpRgb[x].length; ++y) {
                ColorMath.Rgb pxl = bmpRgb[x][y];

                // find closest color...
                int minDist = 255 * 255 * 3 + 1; // more than max rgb:square-distance
                byte minIdx = 0;
                for (byte i = 0; i < paintColor.length; i++) {
                    xErr = (pxl.rgb[0] & 0xFF) - (paintColor[i].rgb[0] & 0xFF);
                    yErr = (pxl.rgb[1] & 0xFF) - (paintColor[i].rgb[1] & 0xFF);
                    err = (pxl.rgb[2] & 0xFF) - (paintColor[i].rgb[2] & 0xFF);
                    // Example: pixel (200,30,30) against red gives 55²+30²+30²=4825 and against
                    // black 41800, so red wins. Strict < keeps the lower index on ties, so the
                    // repeated yellow in the four-colour list is never chosen.
                    d = (xErr * xErr + yErr * yErr + err * err);
                    if (d < minDist) {
                        minDist = d;
                        minIdx = i;
                    }
                }
                Log.i("bear_color","bestIndex = " + minIdx);
                ret[x][y] = minIdx; // write paletteIdx in ret-bitmap:
                for (c = 0; c < 3; c++) {
                    // Signed error per channel against the chosen colour, e.g. 200−255 = −55 for
                    // red.
                    err = (((pxl.rgb[c] & 0xFF))
                            - (paintColor[minIdx].rgb[c] & 0xFF));
                    // Floyd/Steinberg Error-Diffusion :
                    //  [ * 7]
                    //  [3 5 1] / 16
                    if (y + 1 < bmpRgb[0].length)
                        bmpRgb[x][y + 1].rgb[c] = ColorMath.addClamped(bmpRgb[x][y + 1].rgb[c], (err * 7) >> 4);
                    // Column x+1 is visited after this one, so it takes the 3, 5 and 1 shares; the
                    // last column has no such neighbours.
                    if (x + 1 < bmpRgb.length) {
                        if (y - 1 >= 0)
                            bmpRgb[x + 1][y - 1].rgb[c] = ColorMath.addClamped(bmpRgb[x + 1][y - 1].rgb[c], (err * 3) >> 4);
                        // >> 4 is an arithmetic shift that floors, e.g. −55·5 = −275 gives −18.
                        bmpRgb[x + 1][y].rgb[c] = ColorMath.addClamped(bmpRgb[x + 1][y].rgb[c], (err * 5) >> 4);
                        if (y + 1 < bmpRgb[0].length)
                            bmpRgb[x + 1][y + 1].rgb[c] = ColorMath.addClamped(bmpRgb[x + 1][y + 1].rgb[c], (err) >> 4);
                    } // if not at line-end
                } // for c r,g,b
            } // for x,y

        Bitmap bmp = Bitmap.createBitmap(bmpWidth, bmpHeight, Bitmap.Config.ARGB_8888);
        Log.i("bear_color","bmpLength = " + ret.length);
        for (x = 0; x < ret.length; ++x)
            for (y = 0; y < ret[x].length; ++y) {
                // Maps indices back to opaque colours matching each palette's entries; index 2 is
                // yellow only for PALETTE_BWY.
                if (ret[x][y] == 0) {
                    bmp.setPixel(x, y, 0xFF000000);
                } else if (ret[x][y] == 1) {
                    bmp.setPixel(x, y, 0xFFFFFFFF);
                } else if (ret[x][y] == 2 && paletteType != PALETTE_BWY) {
                    bmp.setPixel(x, y, 0xFFFF0000);
                } else if (ret[x][y] == 2 && paletteType == PALETTE_BWY) {
                    // the black/white/yellow palette keeps yellow at index 2
                    bmp.setPixel(x, y, 0xFFFFFF00);
                } else if (ret[x][y] == 3) {
                    bmp.setPixel(x, y, 0xFFFFFF00);
                } else if (ret[x][y] == 4) {
                    bmp.setPixel(x, y, 0xFF0000FF);
                } else if (ret[x][y] == 5) {
                    bmp.setPixel(x, y, 0xFF00FF00);
                } else if (ret[x][y] == 6) {
                    bmp.setPixel(x, y, 0xFFFF8000);
                }
            }
        // The requested size equals bmp's own size.
        return ThumbnailUtils.extractThumbnail(bmp, bitmap.getWidth(), bitmap.getHeight());
    }

    /**
     * Values accepted as paletteType by getDirtherBmp.
     */
    public static final int PALETTE_BW = 0;
    public static final int PALETTE_BWR = 1;
    public static final int PALETTE_BWY = 2;
    public static final int PALETTE_BWRY = 3;
    public static final int PALETTE_BWRYLGO = 4;
}
