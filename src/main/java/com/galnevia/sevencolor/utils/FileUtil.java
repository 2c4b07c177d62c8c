package com.galnevia.sevencolor.utils;

import android.content.Context;
import android.util.Log;

import java.io.File;

public class FileUtil {
    private static final String TAG = "FileUtil";

    /**
     * Deletes one file. Returns false when it is missing, is a directory or can't be deleted.
     */
    public static boolean deleteSingleFile(Context context, String path) {
        File file = new File(path);
        if (file.isFile() && file.delete()) {
            return true;
        }
        Log.w(TAG, "delete failed: " + path);
        return false;
    }
}
