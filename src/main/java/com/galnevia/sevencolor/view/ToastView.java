/*
 * Shows a short custom-layout toast near the top of the screen and suppresses repeats of the same
 * text. Both overloads share the static last-text and last-time fields, so a resource id and a
 * plain string with equal text count as the same message.
 */
package com.galnevia.sevencolor.view;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.galnevia.sevencolor.R;

public class ToastView {
    private static String showValue = "";
    private static long currTime = 0, lastTime = 0;
    public static void showToast(Context context, String str){
        currTime = System.currentTimeMillis();

        // Only identical text within 2000 ms is dropped: "Saved" at 0 ms shows, again at 1500 ms
        // is skipped without touching lastTime, and at 2500 ms it shows and restarts the window.
        if(showValue.equals(str)){
            if(currTime - lastTime < 2000)return;
            lastTime = System.currentTimeMillis();
        }else{
            lastTime = System.currentTimeMillis();
        }
        showValue = str;
        LayoutInflater inflater = LayoutInflater.from(context);
        View view = inflater.inflate(R.layout.mytoast, null);

        TextView tv = view.findViewById(R.id.tv_item0);
        tv.setText(str);
        Toast toast = new Toast(context);
        toast.setDuration(Toast.LENGTH_SHORT);
        // Anchored to the top, with 50-pixel x and y offsets from the gravity position.
        toast.setGravity(Gravity.TOP, 50, 50);
        toast.setView(view);
        toast.show();

    }
    public static void showToast(Context context, int resId){
        String str = context.getString(resId);
        currTime = System.currentTimeMillis();

        if(showValue.equals(str)){
            if(currTime - lastTime < 2000)return;
            lastTime = System.currentTimeMillis();
        }else{
            lastTime = System.currentTimeMillis();
        }
        showValue = str;
        LayoutInflater inflater = LayoutInflater.from(context);
        View view = inflater.inflate(R.layout.mytoast, null);

        TextView tv = view.findViewById(R.id.tv_item0);
        tv.setText(resId);
        Toast toast = new Toast(context);
        toast.setDuration(Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.TOP, 50, 50);
        toast.setView(view);
        toast.show();
    }

}
