package com.galnevia.sevencolor.utils;

import android.content.Context;
import android.content.pm.PackageManager;

import com.galnevia.sevencolor.obj.RoomObj;

import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class FinalUtils {
    private static final int CLICK_TIME = 1000;
    private static long lastClickTime = 0;
    private static long lastSingleClickTime = 0;

    /**
     * Backgrounds and styles that Utils copies in on first start; these may not be deleted.
     */
    private static final List<String> DEF_IDS = Arrays.asList(
            "AC70000000000001", "AC70000000000002", "AC70000000000003", "AC70000000000004",
            "AC78004800000005", "AC78004800000006", "AC78004800000007",
            "20211228145005A", "20211228145505A", "20211228145905A", "20211228131235A",
            "20220818145005A", "20220818145006A", "20220818145007A");

    /**
     * Returns true when the tap may go on, false for a second tap within 1000 ms of the last one
     * allowed.
     */
    public static boolean isFastClick() {
        return isFastClick(CLICK_TIME);
    }

    public static boolean isFastClick(int ms) {
        long time = System.currentTimeMillis();
        if (time - lastClickTime < ms)
            return false;
        lastClickTime = time;
        return true;
    }

    /**
     * Same as isFastClick, with its own timestamp.
     */
    public static boolean isSingleClick() {
        long time = System.currentTimeMillis();
        if (time - lastSingleClickTime < CLICK_TIME)
            return false;
        lastSingleClickTime = time;
        return true;
    }

    /**
     * Accepts 12 hex digits, bare or split by ':' or '-', and returns them as "AA:BB:CC:DD:EE:FF".
     * Any other text, null included, gives "".
     */
    public static String stringIsMac(String text) {
        if (text == null)
            return "";
        String hex = text.trim().replace(":", "").replace("-", "").toUpperCase();
        if (!hex.matches("[0-9A-F]{12}"))
            return "";
        StringBuilder mac = new StringBuilder();
        for (int i = 0; i < 12; i += 2) {
            if (i > 0)
                mac.append(':');
            mac.append(hex, i, i + 2);
        }
        return mac.toString();
    }

    /**
     * Sorts by room_time text ("yyyy-MM-dd HH:mm:ss"); newest first when flag is true.
     */
    public static void GroupSortByTime(List<RoomObj> list, final boolean flag) {
        Collections.sort(list, new Comparator<RoomObj>() {
            @Override
            public int compare(RoomObj room1, RoomObj room2) {
                int result = room1.getRoom_time().compareTo(room2.getRoom_time());
                return flag ? -result : result;
            }
        });
    }

    /**
     * Returns true when the background or style may be deleted, false for a built-in one.
     */
    public static boolean DelDefPicStyle(String id) {
        return !DEF_IDS.contains(id);
    }

    public static String getAppVersionName(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return "";
    }
}
