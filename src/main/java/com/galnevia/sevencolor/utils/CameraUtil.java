/*
 * Opens the QR code scanner once camera permission is held. Below API 23 it opens the scanner at
 * once. Otherwise it asks for the permission with REQUEST_CODE_PERMIISON, and the answer arrives
 * in the activity's onRequestPermissionsResult.
 */
package com.galnevia.sevencolor.utils;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import com.galnevia.sevencolor.activity.qrcode.CaptureActivity;

public class CameraUtil {

    /**
     * Public so the activity can match this code when the permission result comes back.
     */
    public static final int REQUEST_CODE_PERMIISON = 101;
    private static String[] permissions = new String[]{Manifest.permission.CAMERA};

    public static void checkPermission(Activity mContext) {
        if (Build.VERSION.SDK_INT < 23) {
            onPermissionGranted(mContext);
        } else {

            boolean hasPermision = true;

            // Stops at the first permission that is not granted; one missing permission triggers a
            // request for the whole list.
            for (String perm : permissions) {
                if (ContextCompat.checkSelfPermission(mContext, perm) != PackageManager.PERMISSION_GRANTED) {
                    //说明没有对应的权限

                    hasPermision = false;
                    break;
                }
            }
            if (!hasPermision) {
                ActivityCompat.requestPermissions(mContext, permissions, REQUEST_CODE_PERMIISON);
            } else {
                onPermissionGranted(mContext);
            }

        }
    }

    public static void onPermissionGranted(Activity mContext) {
        // Open the QR code scanner
        Intent intent = new Intent(mContext, CaptureActivity.class);
        // The scan result returns to the activity's onActivityResult under request code 1.
        mContext.startActivityForResult(intent, 1);
    }
}
