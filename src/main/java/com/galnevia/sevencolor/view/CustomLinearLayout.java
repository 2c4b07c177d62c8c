/*
 * A LinearLayout that applies only the bottom system-window inset and discards the left, top and
 * right ones. Both inset paths are overridden: the older fitSystemWindows receives a Rect with
 * those three sides zeroed, and onApplyWindowInsets passes on a copy that holds just the bottom
 * value. Content can therefore draw under the status bar while still being pushed up by the bottom
 * inset.
 */
package com.galnevia.sevencolor.view;

import android.content.Context;
import android.graphics.Rect;
import android.os.Build;
import android.support.annotation.RequiresApi;
import android.util.AttributeSet;
import android.view.WindowInsets;
import android.widget.LinearLayout;

public class CustomLinearLayout extends LinearLayout {
    public CustomLinearLayout(Context context) {
        super(context);
    }

    public CustomLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomLinearLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public CustomLinearLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    //清除左、上、右的系统窗口边距，只保留底部边距。
    @Override
    protected boolean fitSystemWindows(Rect insets) {

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT){
            insets.left = 0;
            insets.top = 0;
            insets.right = 0;
        }

        return super.fitSystemWindows(insets);
    }

    @RequiresApi(api = Build.VERSION_CODES.KITKAT_WATCH)
    @Override
    public WindowInsets onApplyWindowInsets(WindowInsets insets) {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT){
            // replaceSystemWindowInsets returns a new object, so the reassignment is what makes
            // super see zeros on three sides.
            insets = insets.replaceSystemWindowInsets(0, 0, 0, insets.getSystemWindowInsetBottom());
            return super.onApplyWindowInsets(insets);
        }else{
            return insets;
        }

    }

}
