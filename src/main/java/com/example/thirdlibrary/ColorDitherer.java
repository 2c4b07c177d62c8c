package com.example.thirdlibrary;

import android.graphics.Bitmap;
import android.media.ThumbnailUtils;

public class ColorDitherer {
    // Floyd–Steinberg dithering filter
    // work something like this:
    // 1. Take the original color pixel.
    // 2. Obtain a corrected pixel candidate by combining the original pixel with the propagated
    //    quantization error coming from the previous filter operations.
    // 3. Replace the original pixel color with the nearest color found in the given color image
    //    palette.
    // 4. Calculate the difference between the corrected pixel candidate and the new one replaced
    //    in step 3.
    // 5. Distribute the difference to the unprocessed surrounding pixels, by multiplying the
    //    quantization error (the difference calculated in step 4. with the result of the
    //    spatial filter.

    /**
     * Convenience class to hold RGB data for a specified color in the image palette.
     */
    public class RgbColor {
        /**
         * Channels are stored as signed bytes. Every read masks with 0xff to get back 0..255.
         */
        public final byte[] channels;

        public RgbColor(int r, int g, int b) {
            channels = new byte[]{(byte) r, (byte) g, (byte) b};
        }
    }

    // The subset of the RGB image palette or color scheme which could be represented in the EPD
    // screen.

    public RgbColor[]  getPalette(int type) {
        // dither reads the output color back by palette index, so reordering entries here changes
        // the colors written to the bitmap.
        if(type == DirtherUtils.PALETTE_BWR) {
            return new RgbColor[]{

                    new RgbColor(0, 0, 0),
                    new RgbColor(255, 255, 255),
                    new RgbColor(255, 0, 0),
            };
        }else if(type == DirtherUtils.PALETTE_BWY) {
            return new RgbColor[]{

                    new RgbColor(0, 0, 0),
                    new RgbColor(255, 255, 255),
                    new RgbColor(255, 255, 0),
            };
        }else if(type == DirtherUtils.PALETTE_BW) {
            return new RgbColor[]{

                    new RgbColor(0, 0, 0),
                    new RgbColor(255, 255, 255),
        };
        }else if(type == DirtherUtils.PALETTE_BWRY) {
            return new RgbColor[]{

                    new RgbColor(0, 0, 0),
                    new RgbColor(255, 255, 255),
                    new RgbColor(255, 0, 0),
                    new RgbColor(255, 255, 0),
                    new RgbColor(255, 255, 0),

            };
        }else {
            return new RgbColor[]{

                    new RgbColor(0, 0, 0),
                    new RgbColor(255, 255, 255),
                    new RgbColor(255, 0, 0),
                    new RgbColor(255, 255, 0),
                    new RgbColor(0, 0, 255),
                    new RgbColor(0, 255, 0),
                    new RgbColor(255, 128, 0),
            };
        }
    }


    /**
     * Takes a 2D array of RBG colors and returns a 2D array with the bits described in
     * the above colors array using the colorPalette.
     */
    public byte[][] ditherPixels(RgbColor[][] pixels, RgbColor[] colorPalette) {
        // The array is indexed [x][y], and the first row is assumed to exist. Error is pushed into
        // the neighboring RgbColor objects in place, so the caller's pixel array is modified.
        byte[][] ditheredPixels = new byte[pixels.length][pixels[0].length];
        for (int x = 0; x < pixels.length; x++) {
            for (int y = 0; y < pixels[x].length; y++) {
                RgbColor oldColor = pixels[x][y];
                // Get the nearest color availabe in the palette for this pixel.
                byte newColorIndex = nearestColorIndex(oldColor, colorPalette);

                ditheredPixels[x][y] = newColorIndex;

                // Quantization error
                int[] error = new int[3];
                for (int i = 0; i < 3; i++) {
                    // The error can be negative. A channel of 200 mapped to 255 gives -55, and its
                    // 7/16 share is (-55 * 7) >> 4 = -25, because the arithmetic shift rounds
                    // down.
                    error[i] = (oldColor.channels[i] & 0xff) - (colorPalette[newColorIndex].channels[i] & 0xff);
                    // The weights 7, 3, 5 and 1 over 16 go to y + 1 in this column and to y - 1, y
                    // and y + 1 in column x + 1.
                    if (y + 1 < pixels[0].length) {
                        pixels[x][y + 1].channels[i] =
                                clampAdd(pixels[x][y + 1].channels[i],
                                        /* 7/16 */ ((error[i] * 7) >> 4));
                    }
                    if (x + 1 < pixels.length) {
                        if (y - 1 >= 0) {
                            pixels[x + 1][y - 1].channels[i] =
                                    clampAdd(pixels[x + 1][y - 1].channels[i], /* 3/16 */ ((error[i] * 3) >> 4));
                        }
                        pixels[x + 1][y].channels[i] =
                                clampAdd(pixels[x + 1][y].channels[i], /* 5/16 */ ((error[i] * 5) >> 4));
                        if (y + 1 < pixels[0].length) {
                            pixels[x + 1][y + 1].channels[i] =
                                    clampAdd(pixels[x + 1][y + 1].channels[i], /* 1/16 */ ((error[i] ) >> 4));
                        }

                    }
                }
            }
        }
        return ditheredPixels;
    }

    /**
     * Creates a dithered Bitmap, using the same palette and dither used for epaper screens.
     *获取图片的RGB值，转成rgb格式再进行处理，处理后再转回bitmap
     */
    public Bitmap dither(Bitmap bitmap,int type) {
        // Alpha is dropped on input, and the result is an ARGB_8888 bitmap of the same size. Any
        // index that none of the branches below handles leaves its pixel as createBitmap made it.
        int imageHeight = bitmap.getHeight();
        int imageWidth = bitmap.getWidth();

        RgbColor[][] rgbPixels = new RgbColor[imageWidth][imageHeight];



        for (int x = 0; x < imageWidth; x++) {
            for (int y = 0; y < imageHeight; y++) {
                int pixel=bitmap.getPixel(x, y);
                // For example, 0xFF336699 gives r = 51, g = 102 and b = 153.
                int r = ((pixel & 0xff0000) >> 16);
                int g = ((pixel & 0xff00) >> 8);
                int b = (pixel & 0xff);


                RgbColor color = new RgbColor(r, g, b);
                rgbPixels[x][y] = color;
            }
        }

        RgbColor[] palette = getPalette(type);

        byte[][] ditherPixels = ditherPixels(rgbPixels, palette);
        Bitmap mBitmap = Bitmap.createBitmap(imageWidth, imageHeight,Bitmap.Config.ARGB_8888);//Bitmap.Config.ARGB_8888 argb格式
        //将Bitmap指定区域画面设置为颜色.setPixel(x,y,color)
        for (int x = 0; x < ditherPixels.length; x++) {
            for (int y = 0; y < ditherPixels[x].length; y++) {
                if(ditherPixels[x][y] == 0) {
                    mBitmap.setPixel(x, y, 0xFF000000);//10进制 -16777216
                }else if(ditherPixels[x][y] == 1) {
                    mBitmap.setPixel(x, y, 0xFFFFFFFF);//10进制 -1
                }else if(ditherPixels[x][y] == 2 && type != DirtherUtils.PALETTE_BWY) {
                    mBitmap.setPixel(x, y, 0xFFFF0000);//10进制 -65536
                }else if(ditherPixels[x][y] == 2) {
                    // the black/white/yellow palette keeps yellow at index 2
                    mBitmap.setPixel(x, y, 0XFFFFFF00);//10进制 -256
                }else if(ditherPixels[x][y] == 3) {
                    mBitmap.setPixel(x, y, 0XFFFFFF00);//10进制 -256
                }else if(ditherPixels[x][y] == 4) {
                    mBitmap.setPixel(x, y, 0XFF0000FF);//10进制 -16776961
                }else if(ditherPixels[x][y] == 5) {
                    mBitmap.setPixel(x, y, 0XFF00FF00);//10进制 -16711936
                }else if(ditherPixels[x][y] == 6) {
                    mBitmap.setPixel(x, y, 0XFFFF8000);//10进制 -32768
                }

            }
        }

        //按原尺寸生成缩略图
        return ThumbnailUtils.extractThumbnail(mBitmap, imageWidth, imageHeight);
    }

    /**
     * Returns the index of the palette color closest to the given pixel color.
     */
    private byte nearestColorIndex(RgbColor pixelColor, RgbColor[] palette) {
        // This uses squared RGB distance. Because the comparison is a strict <, ties keep the
        // earlier palette entry. The start value 3 * 255 * 255 + 1 = 195076 exceeds any possible
        // distance, so entry 0 is taken first. An empty palette returns 0.
        byte colorIndex = 0;
        int smallestDistance = 3 * 255 * 255 + 1;
        for (int i = 0; i < palette.length; i++) {
            int rDist = (pixelColor.channels[0] & 0xff) - (palette[i].channels[0] & 0xff);
            int gDist = (pixelColor.channels[1] & 0xff) - (palette[i].channels[1] & 0xff);
            int bDist = (pixelColor.channels[2] & 0xff) - (palette[i].channels[2] & 0xff);
            int distance = (rDist * rDist) + (gDist * gDist) + (bDist * bDist);
            if (distance < smallestDistance) {
                smallestDistance = distance;
                colorIndex = (byte) i;
            }
        }
        return colorIndex;
    }

    /**
     * This is a saturating add on an unsigned channel: 250 + 20 gives 255, and 10 - 30 gives 0.
     */
    private byte clampAdd(byte color, int add) {
        int result = (color & 0xff) + add;
        if (result < 0) {
            return 0;
        } else if (result > 255) {
            return (byte) 0xff;
        }
        // In range, the wrapped byte sum equals (byte) result.
        return (byte) (color + add);
    }

}
