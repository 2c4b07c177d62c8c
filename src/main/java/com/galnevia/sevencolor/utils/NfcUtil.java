package com.galnevia.sevencolor.utils;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.nfc.NfcAdapter;
import android.provider.Settings;

import com.galnevia.sevencolor.R;
import com.galnevia.sevencolor.obj.ScreenEnum;
import com.sl.comm.EslSVInfo;
import com.sl.comm.ScreenType;

import org.json.JSONObject;

public class NfcUtil {
    /**
     * null when the device has no NFC.
     */
    public static NfcAdapter InitNfc(Context context) {
        return NfcAdapter.getDefaultAdapter(context);
    }

    /**
     * Opens the system NFC settings so the user can switch NFC on.
     */
    public static void OpenNfc(Activity activity) {
        activity.startActivity(new Intent(Settings.ACTION_NFC_SETTINGS));
    }

    /**
     * Sends every tag seen while the activity is in front back to that same activity, which gets
     * it in onNewIntent. The caller disables the dispatch in onPause.
     */
    public static void EnableForeground(Activity activity, NfcAdapter nfcAdapter) {
        Intent intent = new Intent(activity, activity.getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent pendingIntent = PendingIntent.getActivity(activity, 0, intent, 0);
        nfcAdapter.enableForegroundDispatch(activity, pendingIntent, null, null);
    }

    /**
     * NFC counterpart of BleUtil.isNotSevenTable, on the tag's reply: true rejects a label that is
     * not authorised ("auth") or whose screen, read from "sv", is not the selected seven-colour
     * size. The reason is appended to reason.
     */
    public static boolean isNotSevenTable(Context context, JSONObject json, ScreenEnum select_screen, StringBuilder reason) {
        if (!json.optBoolean("auth")) {
            reason.append(context.getString(R.string.esl_noauth));
            return true;
        }
        ScreenType screen = new EslSVInfo(json.optString("sv")).getScreenSize();
        if ((select_screen == ScreenEnum.Screen_T1 && screen != ScreenType.S800X480C7)
                || (select_screen == ScreenEnum.Screen_T2 && screen != ScreenType.S600X448)) {
            reason.append(json.optString("mac")).append(context.getString(R.string.esl_sizediff));
            return true;
        }
        return false;
    }
}
