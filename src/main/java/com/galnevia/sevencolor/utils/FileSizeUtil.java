/*
 * Two static file helpers: one turns a byte count into text in B, KB, MB or GB, and one copies a
 * file through a 4096-byte buffer, reporting success as a boolean.
 */
package com.galnevia.sevencolor.utils;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.DecimalFormat;

public class FileSizeUtil {
    /**
     * Readable size with two decimals, e.g. 1262 gives "1.23KB".
     */
    public static String FormetFileSize(long size) {
        DecimalFormat df = new DecimalFormat("0.00");
        // The thresholds are 1024, 1024² and 1024³, so 1048576 already formats as "1.00MB".
        if (size < 1024) {
            // Sizes below 1024 have no decimals, e.g. 512 gives "512B"; negative sizes also land
            // here.
            return size + "B";
        } else if (size < 1048576) {
            return df.format((double) size / 1024) + "KB";
        } else if (size < 1073741824) {
            return df.format((double) size / 1048576) + "MB";
        }
        return df.format((double) size / 1073741824) + "GB";
    }

    /**
     * Copies src over dst; false when either file can't be opened or the copy fails.
     */
    public static boolean copyFile(String src, String dst) {
        InputStream in = null;
        OutputStream out = null;
        try {
            in = new FileInputStream(src);
            // FileOutputStream replaces an existing dst rather than appending to it.
            out = new FileOutputStream(dst);
            byte[] buffer = new byte[4096];
            int len;
            while ((len = in.read(buffer)) != -1) {
                out.write(buffer, 0, len);
            }
            // The finally block still closes both streams before this value is returned.
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        } finally {
            try {
                if (in != null) in.close();
                if (out != null) out.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
