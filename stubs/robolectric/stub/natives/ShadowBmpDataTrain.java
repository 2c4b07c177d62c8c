/*
 * Stand-in for the native library "thirdlib" behind com.example.thirdlibrary.BmpDataTrain (the
 * panel encoders of the label maker), which is not in the tree. Listed in robolectric.properties.
 *
 * Panel formats decided here (stub.label.FakeLabel reads them back):
 * - Seven2EPD: each pixel becomes the nearest of the seven palette colours, as a 4-bit panel code
 *   (black 0, white 1, green 2, blue 3, red 4, yellow 5, orange 6), two pixels per byte, high
 *   nibble first, row by row; the w*h/2 bytes are then zlib-compressed (the label "unzips" them).
 * - LocalData: the same 4-bit codes, not compressed (a partial region).
 * - Four2EPD: black/white/yellow/red as 2-bit codes 0..3, four pixels per byte (w*h/4 bytes).
 * - Data2EPD: black/white/red as two 1-bit planes, first black (0 = black), then red (1 = red).
 * - SevenShake: Floyd-Steinberg dithering to the seven colours, as ARGB pixels.
 */
package stub.natives;

import com.example.thirdlibrary.BmpDataTrain;
import com.example.thirdlibrary.ColorDitherer;
import com.example.thirdlibrary.DirtherUtils;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.ByteArrayOutputStream;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

@Implements(BmpDataTrain.class)
public class ShadowBmpDataTrain {

    /** Seven-colour palette in the order of ColorDitherer.getPalette(PALETTE_BWRYLGO). */
    public static final int[] SEVEN = {0xFF000000, 0xFFFFFFFF, 0xFFFF0000, 0xFFFFFF00, 0xFF0000FF, 0xFF00FF00, 0xFFFF8000};
    /** Panel code of each SEVEN entry. */
    private static final int[] SEVEN_CODE = {0, 1, 4, 5, 3, 2, 6};
    private static final int[] FOUR = {0xFF000000, 0xFFFFFFFF, 0xFFFFFF00, 0xFFFF0000};
    private static final int[] THREE = {0xFF000000, 0xFFFFFFFF, 0xFFFF0000};

    @Implementation
    protected static void __staticInitializer__() {
    }

    @Implementation
    protected static byte[] Seven2EPD(int[] buf, int w, int h) {
        Deflater deflater = new Deflater();
        deflater.setInput(packSeven(buf, w, h));
        deflater.finish();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] part = new byte[4096];
        while (!deflater.finished()) {
            out.write(part, 0, deflater.deflate(part));
        }
        deflater.end();
        return out.toByteArray();
    }

    @Implementation
    protected static byte[] LocalData(int[] buf, int w, int h) {
        return packSeven(buf, w, h);
    }

    @Implementation
    protected static byte[] Four2EPD(int[] buf, int w, int h) {
        byte[] out = new byte[(w * h + 3) / 4];
        for (int i = 0; i < w * h; i++) {
            out[i / 4] |= nearest(buf[i], FOUR) << (6 - 2 * (i % 4));
        }
        return out;
    }

    @Implementation
    protected static byte[] Data2EPD(int[] buf, int w, int h) {
        int plane = (w * h + 7) / 8;
        byte[] out = new byte[plane * 2];
        for (int i = 0; i < w * h; i++) {
            int c = nearest(buf[i], THREE);
            if (c != 0) out[i / 8] |= 0x80 >> (i % 8);
            if (c == 2) out[plane + i / 8] |= 0x80 >> (i % 8);
        }
        return out;
    }

    /**
     * Dithers with the app's own ColorDitherer (error spread to the neighbours, seven colours).
     */
    @Implementation
    protected static int[] SevenShake(int[] buf, int w, int h) {
        ColorDitherer ditherer = new ColorDitherer();
        ColorDitherer.RgbColor[][] pixels = new ColorDitherer.RgbColor[w][h];
        for (int i = 0; i < w * h; i++) {
            pixels[i % w][i / w] = ditherer.new RgbColor((buf[i] >> 16) & 0xff, (buf[i] >> 8) & 0xff, buf[i] & 0xff);
        }
        byte[][] index = ditherer.ditherPixels(pixels, ditherer.getPalette(DirtherUtils.PALETTE_BWRYLGO));
        int[] out = new int[w * h];
        for (int i = 0; i < w * h; i++) {
            out[i] = SEVEN[index[i % w][i / w]];
        }
        return out;
    }

    private static byte[] packSeven(int[] buf, int w, int h) {
        byte[] out = new byte[(w * h + 1) / 2];
        for (int i = 0; i < w * h; i++) {
            out[i / 2] |= SEVEN_CODE[nearest(buf[i], SEVEN)] << (i % 2 == 0 ? 4 : 0);
        }
        if (w * h % 2 == 1) out[out.length - 1] |= 1;
        return out;
    }

    /**
     * Index of the palette colour nearest in RGB; ties keep the earlier entry, as the app's ditherers do.
     */
    private static int nearest(int argb, int[] palette) {
        int best = 0;
        int bestDistance = Integer.MAX_VALUE;
        for (int i = 0; i < palette.length; i++) {
            int r = ((argb >> 16) & 0xff) - ((palette[i] >> 16) & 0xff);
            int g = ((argb >> 8) & 0xff) - ((palette[i] >> 8) & 0xff);
            int b = (argb & 0xff) - (palette[i] & 0xff);
            int distance = r * r + g * g + b * b;
            if (distance < bestDistance) {
                bestDistance = distance;
                best = i;
            }
        }
        return best;
    }

    /**
     * The label side: unzips Seven2EPD data and turns the panel codes back into ARGB pixels, or
     * returns null when the data is not a whole w x h picture.
     */
    public static int[] decodeSeven(byte[] data, int w, int h) {
        Inflater inflater = new Inflater();
        inflater.setInput(data);
        byte[] packed = new byte[(w * h + 1) / 2 + 1];
        try {
            int n = 0;
            int got = 1;
            while (got > 0 && n < packed.length) {
                got = inflater.inflate(packed, n, packed.length - n);
                n += got;
            }
            if (n != packed.length - 1 || !inflater.finished() || inflater.getRemaining() != 0) return null;
        } catch (DataFormatException e) {
            return null;
        } finally {
            inflater.end();
        }
        int[] out = new int[w * h];
        for (int i = 0; i < w * h; i++) {
            int code = (packed[i / 2] >> (i % 2 == 0 ? 4 : 0)) & 0xf;
            if (code > 6) return null;
            out[i] = codeColour(code);
        }
        return out;
    }

    /** ARGB colour of a panel code 0..6. */
    public static int codeColour(int code) {
        for (int i = 0; i < SEVEN_CODE.length; i++) {
            if (SEVEN_CODE[i] == code) return SEVEN[i];
        }
        return SEVEN[1];
    }
}
