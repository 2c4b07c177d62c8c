/*
 * Stores a colour as three raw bytes and adds a signed error to one channel, clamped to 0–255.
 */
package dither.bear.com.floyd;

public final class ColorMath {
    public final class Rgb {
        public final byte[] rgb = new byte[3];

        public Rgb(int red, int green, int blue) {
            rgb[0] = (byte) red;
            rgb[1] = (byte) green;
            rgb[2] = (byte) blue;
        }
    }

    /**
     * Example: channel 250 plus 10 gives 0xFF.
     */
    static byte addClamped(byte b, int i) {
        int x = (b & 0xFF);
        x = x + i;
        if (x < 0) return (byte) (0x0);
        if (x > 0xFF) return (byte) (0xFF);
        return (byte) (b+i);
    }
}
