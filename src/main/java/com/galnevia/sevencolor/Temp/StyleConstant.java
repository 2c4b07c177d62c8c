/*
 * Shared canvas size and color codes.
 */
package com.galnevia.sevencolor.Temp;

public class StyleConstant {

    /**
     * Mutable defaults that StyleObj.setBgBmp overwrites with the background bitmap's size.
     */
    public static int Width = 600;
    public static int Height = 480;

    /**
     * Codes 20 to 26 follow the index order of StyleColor.getColor, offset by 20.
     */
    public static final int Color_Black = 20;
    public static final int Color_White = 21;
    public static final int Color_Red = 22;
    public static final int Color_Blue = 23;
    public static final int Color_Orange = 24;
    public static final int Color_Green = 25;
    public static final int Color_Yellow = 26;
}
