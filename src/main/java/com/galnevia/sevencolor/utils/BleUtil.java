/*
 * Static helpers for Bluetooth scanning. They check that the Bluetooth adapter and location
 * services are on, and check location app-ops through reflection. They turn a scan result into a
 * stored EslObj row and reject scan JSON that does not match the selected screen type.
 */
package com.galnevia.sevencolor.utils;

import android.app.Activity;
import android.app.AppOpsManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Binder;
import android.os.Build;
import android.support.v4.app.AppOpsManagerCompat;
import android.widget.Toast;

import com.galnevia.sevencolor.R;
import com.galnevia.sevencolor.db.DB;
import com.galnevia.sevencolor.db.DBEsl;
import com.galnevia.sevencolor.obj.EslObj;
import com.galnevia.sevencolor.obj.ScreenEnum;
import com.sl.comm.BatteType;
import com.sl.comm.ScreenType;
import com.sl.fnble.BleScanObj;

import org.json.JSONObject;

public class BleUtil {
    /**
     * Returns true only if an adapter exists and is enabled. With no adapter it shows a toast;
     * with the adapter off it asks the user to turn it on under request code 256, and the answer
     * comes back in the activity's onActivityResult.
     */
    public static boolean getBleIsOpen(Context mContext, Activity activity) {
        BluetoothManager bluetoothManager = (BluetoothManager) mContext.getApplicationContext().getSystemService(Context.BLUETOOTH_SERVICE);

        BluetoothAdapter bluetoothAdapter = bluetoothManager.getAdapter();
        if (null == bluetoothAdapter) {
            //此设备不支持蓝牙
            Toast.makeText(mContext, R.string.no_support_ble, Toast.LENGTH_SHORT).show();
            return false;
        }

        if (!bluetoothAdapter.isEnabled()) {
            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            activity.startActivityForResult(enableBtIntent, 256);
            return false;
        } else {
            return true;
        }
    }

    /**
     * True when either the GPS or the network location provider is on.
     */
    public static boolean isLocServiceEnable(Context context) {
        LocationManager locationManager
                = (LocationManager) context.getSystemService(context.LOCATION_SERVICE);
        boolean gps = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        boolean network = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        return gps || network;
    }

    /**
     * Calls the hidden checkOp(op, uid, package) on the app-ops service by reflection and returns
     * its mode. It returns -1 below API 19, or when reflection fails below API 23. From API 23 a
     * failure falls back to noteOp by the permStr name.
     */
    public static int checkOp(Context context, int op, String permStr) {
        if (Build.VERSION.SDK_INT >= 19) {
            Object manager = context.getSystemService(Context.APP_OPS_SERVICE);
            Class clazz = manager.getClass();
            try {
                java.lang.reflect.Method method = clazz.getDeclaredMethod("checkOp", int.class, int.class, String.class);
                return (Integer) method.invoke(manager, op, Binder.getCallingUid(), context.getPackageName());
            } catch (Exception e) {
                e.printStackTrace();

                if (Build.VERSION.SDK_INT < 23) {
                    return -1;
                }
                return AppOpsManagerCompat.noteOp(context, permStr, context.getApplicationInfo().uid,
                        context.getPackageName());
            }
        } else {
            return -1;
        }
    }

    public static void checkLocationPermission(Context mContext) {
        if (!isLocServiceEnable(mContext)) {
            Toast.makeText(mContext, "请打开GPS定位服务", Toast.LENGTH_SHORT).show();
            return;
        }
        // A -1 result is not MODE_IGNORED, so a check that could not run counts as allowed.
        int op2 = checkOp(mContext, 2, "android:fine_location");
        int op1 = checkOp(mContext, 1, "android:fine_location");

        // The toast appears only when at least one of the two ops reports MODE_IGNORED.
        if (AppOpsManager.MODE_IGNORED != op2 && AppOpsManager.MODE_IGNORED != op1)
            return;
        Toast.makeText(mContext, "请打开GPS定位权限", Toast.LENGTH_SHORT).show();
    }

    /**
     * Finds the row by MAC, inserting a blank one first if missing, so the final update always has
     * a row. Only keys present in the scan JSON overwrite stored values, except pvbat and batType,
     * which fall back to 0 when absent.
     */
    public static EslObj getEslObj(BleScanObj bleScan, DB db) {
        String mac = bleScan.getMac();
        EslObj obj = DBEsl.queryByMac(db, mac);
        if (obj == null) {
            obj = new EslObj();
            obj.setMac(mac);
            DBEsl.insert(db, obj);
        }

        JSONObject json = bleScan.getJson();
        obj.setRssi(bleScan.getRssi());
        if (json.has("isauth"))
            obj.setAuth(json.optBoolean("isauth"));
        if (json.has("basev")) {
            obj.setBase_v(json.optInt("basev"));
            // Without a "subv" key, optInt yields 0, so a scan that has basev but lacks subv
            // resets sub_v to 0.
            obj.setSub_v(json.optInt("subv"));
        }
        // Applied after basev/subv, so when both "subv" and "sv" are present, "sv" wins.
        if (json.has("sv")) {
            obj.setSub_v(json.optInt("sv"));
        }

        if (json.has("batter"))
            obj.setBatter(json.optDouble("batter"));

        if (json.has("ispwd"))
            obj.setScanPwd(json.optBoolean("ispwd"));

        if (json.has("screensize"))
            obj.setScreen(ScreenType.getType(json.optInt("screensize")));

        obj.pvbat = json.optInt("pv_bat", 0);
        obj.batType = BatteType.byType(json.optInt("batter_type", 0));

        DBEsl.update(db, obj);
        return obj;
    }

    /**
     * Returns true to reject. It returns false only when isauth is true, basev is absent or at
     * least 2, esl_def is 0, 4 or 0xF, and screensize matches Screen_T1 or Screen_T2; any other
     * selection skips the screen check. Missing isauth reads as false and missing esl_def as -1,
     * so both reject.
     */
    public static boolean isNotSevenTable(JSONObject json, ScreenEnum select_screen) {
        if (!json.optBoolean("isauth")) {
            return true;
        }
        if (json.has("basev")) {
            if (json.optInt("basev") < 2) {
                return true;
            }
        }
        int esl_def = json.optInt("esl_def", -1);
        if (esl_def != 0 && esl_def != 4 && esl_def != 0XF)
            return true;

        int screen_t = json.optInt("screensize", 0);

        if (select_screen == ScreenEnum.Screen_T1) {
            if (screen_t != ScreenType.S800X480C7.getValue())
                return true;
        } else if (select_screen == ScreenEnum.Screen_T2) {
            if (screen_t != ScreenType.S600X448.getValue())
                return true;
        }
        return false;
    }
}
