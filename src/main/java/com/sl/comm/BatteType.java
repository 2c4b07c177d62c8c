/*
 * Lists battery kinds, each with a numeric code and a display label, and byType turns a code back
 * into its constant.
 */
package com.sl.comm;

/**
 * 类功能描述: 电池类型
 */
public enum BatteType
{
    /**
     * 无电池
     */
    NONE(-1, "无"),
    /**
     * 光伏
     */
    GuangFu(1, "光伏"),
    /**
     * 锂亚
     */
    LiYa(3, "锂亚"),
    /**
     * 充电
     */
    ChongDian(2, "充电"),
    /**
     * 碱性电池
     */
    JainXing(0, "碱性");

    private int typeCode;

    private String desc;

    private BatteType(int typeCode, String desc)
    {
        this.typeCode = typeCode;
        this.desc = desc;
    }

    /**
     * Codes are unique, so the scan finds at most one match; unknown codes, and -1 itself, give
     * NONE.
     */
    public static BatteType byType(int typeCode)
    {
        for (BatteType tmp : BatteType.values())
        {
            if (tmp.typeCode == typeCode)
            {
                return tmp;
            }
        }
        return NONE;
    }

    public String getDesc()
    {
        return desc;
    }

    public int getType()
    {
        return typeCode;
    }

}
