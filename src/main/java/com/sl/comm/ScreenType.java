/*
 * Enumerates e-paper panel formats, each with a local index (value), pixel width and height, a
 * colour count, a server code and a display label. getType looks a format up by index and byServer
 * by server code. Both scan values() in declaration order and fall back to SNONE.
 */
package com.sl.comm;

/**
 * 类功能描述: 墨水屏尺寸
 */
public enum ScreenType
{

    /**
     * 无
     */
    SNONE(-1, -1, -1, -1, -1, "未知"),

    /**
     * 800*480 三色
     */
    S800X480(0, 800, 480, 3, 1, "800X480 三色"),
    /**
     * 880*528 三色
     */
    S880X528(1, 880, 528, 3, 2, "880X528 三色"),
    /**
     * 640X384 三色
     */
    S640X384(2, 640, 384, 3, 8, "640X384 三色"),
    /**
     * 600*448 七色
     */
    S600X448(3, 600, 448, 7, 7, "600X448 七色"),

    /**
     * 960X640 三色
     */
    S960X640(4, 960, 640, 3, 3, "960X640 三色"),

    /**
     * 960X680 三色
     */
    S960X680(5, 960, 680, 3, 4, "960X680 三色"),

    /**
     * 800X480 四色
     */
    S800X480Y(6, 800, 480, 4, 9, "800X480 四色"),


    /**
     * 400X300 三色
     */
    S400X300(7, 400, 300, 3, 5, "400X300 三色"),


    /**
     * 1360X480 三色
     */
    S1360X480(8, 1360, 480, 3, 6, "1360X480 三色"),


    /**
     * 152X296 三色
     */
    S152X296(9, 152, 296, 3, 15, "152X296 三色"),

    /**
     * 768X256 三色
     */
    S768X256(10, 768, 256, 3, -2, "768X256 三色"),

    /**
     * 128X296 三色
     */
    S128X296(11, 128, 296, 3, -2, "128X296 三色"),

    /**
     * 800X480 七色
     */
    S800X480C7(12, 800, 480, 7, 19, "800X480 七色");



    /**
     * Arguments in order are value, width, height, colour count, server code and desc; SNONE uses
     * -1 for every number.
     */
    private ScreenType(int value, int width, int height, int color, int server, String desc)
    {
        this.value = value;
        this.width = width;
        this.height = height;
        this.color = color;
        this.server = server;
        this.desc = desc;
    }

    private int value;

    /**
     * Unique except -2, which S768X256 and S128X296 share.
     */
    private int server;

    public int getServer()
    {
        return server;
    }

    private int width;

    private int height;

    /**
     * Number of ink colours: 3, 4 or 7 for real panels, -1 for SNONE.
     */
    private int color;
    private String desc = "";

    /**
     * Returns the first match, so byServer(-2) always gives S768X256 and never S128X296.
     * byServer(-1) gives SNONE, as does any code that matches nothing.
     */
    public static ScreenType byServer(int server)
    {
        for(ScreenType screenType: ScreenType.values())
        {
            if(screenType.server == server)
            {
                return screenType;
            }
        }
        return SNONE;
    }

    /**
     * Values 0 to 12 each name exactly one format; anything else gives SNONE.
     */
    public static ScreenType getType(int v)
    {
        for (ScreenType s : ScreenType.values())
        {
            if (s.value == v)
            {
                return s;
            }
        }
        return SNONE;

    }

    public int getColor()
    {
        return color;
    }

    public String getDesc()
    {
        return desc;
    }

    public int getHeight()
    {
        return height;
    }

    public int getValue()
    {
        return value;
    }

    public int getWidth()
    {
        return width;
    }

}
