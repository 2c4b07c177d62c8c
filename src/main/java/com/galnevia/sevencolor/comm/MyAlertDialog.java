package com.galnevia.sevencolor.comm;

import android.content.Context;
import android.support.v7.app.AlertDialog;

/**
 * Shows a cancellable AlertDialog with a message, and in two overloads a title given either as
 * text or as a string resource id. Each call builds and shows a new dialog at once and keeps no
 * reference to it, so the caller cannot dismiss it later. The back key closes it. The context has
 * to be one that can show a dialog, such as an Activity.
 */
public class MyAlertDialog {
    public static void showAlertValue(Context context, String title, String msg) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(title);
        builder.setCancelable(true);  //返回键可以取消
        builder.setMessage(msg);
        AlertDialog dialog = builder.create();   //获取dialog
        dialog.show();
    }

    public static void showAlertValue(Context context, int title, String msg) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(title);
        builder.setCancelable(true);  //返回键可以取消
        builder.setMessage(msg);
        AlertDialog dialog = builder.create();   //获取dialog
        dialog.show();
    }

    public static void showAlertValue(Context context, String msg) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setCancelable(true);  //返回键可以取消
        builder.setMessage(msg);
        AlertDialog dialog = builder.create();   //获取dialog
        dialog.show();
    }
}
