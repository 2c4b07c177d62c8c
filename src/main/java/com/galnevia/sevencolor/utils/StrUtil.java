package com.galnevia.sevencolor.utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.UUID;

public class StrUtil {
    /**
     * Display width: an ASCII character counts 1, any other character 2.
     */
    public static int getStrCharLen(String str) {
        int len = 0;
        for (int i = 0; i < str.length(); i++) {
            len += str.charAt(i) < 0x80 ? 1 : 2;
        }
        return len;
    }

    /**
     * Current time as "yyyy-MM-dd HH:mm:ss".
     */
    public static String TimeString() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(System.currentTimeMillis()));
    }

    /**
     * A random UUID, 36 characters.
     */
    public static String UID() {
        return UUID.randomUUID().toString();
    }

    /**
     * Current time as "yyyyMMddHHmmss".
     */
    public static String timeId() {
        return new SimpleDateFormat("yyyyMMddHHmmss").format(new Date(System.currentTimeMillis()));
    }
}
