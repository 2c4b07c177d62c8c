package com.galnevia.sevencolor.utils;

public class MediaFileUtil {
    /**
     * Font files: ".ttf" in any case.
     */
    public static boolean isTTfType(String name) {
        return name != null && name.toLowerCase().endsWith(".ttf");
    }

    /**
     * Excel files: ".xls" or ".xlsx" in any case. null and "" are not.
     */
    public static boolean isExcel(String name) {
        if (name == null)
            return false;
        String lower = name.toLowerCase();
        return lower.endsWith(".xls") || lower.endsWith(".xlsx");
    }
}
