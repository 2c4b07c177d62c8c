/*
 * Maps small color indexes to opaque ARGB values for drawing.
 */
package com.galnevia.sevencolor.Temp;

public class StyleColor {
    public static int BLACK = 0xFF000000;
    public static int WHITE = 0xFFFFFFFF;
    public static int RED = 0xFFFF0000;
    public static int YELLOW = 0xFFFFFF00;
    public static int BLUE = 0xFF0000FF;
    public static int GREEN = 0xFF00FF00;
    public static int ORANGE = 0xFFFF7D00;

    /**
     * The index order is black, white, red, blue, orange, green, yellow, and any other value falls
     * back to red. So getColor(3) gives 0xFF0000FF and getColor(9) gives 0xFFFF0000.
     */
    public static int getColor (int color) {
        switch (color) {
            case 0: color = StyleColor.BLACK; break;
            case 1: color = StyleColor.WHITE; break;
            case 2: color = StyleColor.RED; break;
            case 3: color = StyleColor.BLUE; break;
            case 4: color = StyleColor.ORANGE; break;
            case 5: color = StyleColor.GREEN; break;
            case 6: color = StyleColor.YELLOW; break;
            default:
                color = StyleColor.RED;
        }
        return color;
    }
}
