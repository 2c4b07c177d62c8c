/*
 * Converts byte arrays to hex text for display, and hex digit strings back to bytes.
 */
package com.sl.fnnfc.comm;

import java.util.Locale;

// 拿来解析十六进制字符串的类
public class HexUtil {

    // 直接转为十六进制字符串
    public static String toHexString(byte[] buf) {
        // Each byte becomes "0x", two uppercase digits and a space: {0x0A, -1} gives "0x0A 0xFF ".
        String data = "";
        for (int i = 0; i < buf.length; i++)
            data += String.format("0x%02X ", buf[i]);
        return data;
    }

    // 解析十六进制字符串
    protected static byte[] parseHex(String hex) {
        hex = hex.toLowerCase(Locale.getDefault());
        // Two characters make one byte, high digit first: "1a2B" gives {0x1A, 0x2B}; an odd last
        // character is dropped.
        byte[] data = new byte[hex.length() / 2];
        for (int i = 0, ptr = 0; i < data.length; i++) {
            data[i] = (byte)(((byte)(Character.digit(hex.charAt(ptr++), 16) & 0xff) << 4) | ((byte)(Character.digit(hex.charAt(ptr++), 16) & 0xff)));
        }
        return data;
    }
}
