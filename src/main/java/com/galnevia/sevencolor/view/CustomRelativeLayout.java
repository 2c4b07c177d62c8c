/*
 * Keeps only the bottom system-window inset for a RelativeLayout, in the same way as the
 * LinearLayout variant in this package. fitSystemWindows clears the left, top and right fields of
 * the incoming Rect before delegating, and onApplyWindowInsets hands super a replacement carrying
 * zero for those sides. For example, a bottom navigation bar inset still pads the children while
 * the top status bar inset does not.
 */
package com.galnevia.sevencolor.view;

import android.content.Context;
import android.graphics.Rect;
import android.os.Build;
import android.support.annotation.RequiresApi;
import android.util.AttributeSet;
import android.view.WindowInsets;
import android.widget.RelativeLayout;

public class CustomRelativeLayout extends RelativeLayout {
    public CustomRelativeLayout(Context context) {
        super(context);
    }

    public CustomRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomRelativeLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public CustomRelativeLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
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
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // WindowInsets is immutable, hence the reassignment to the copy returned here.
            insets = insets.replaceSystemWindowInsets(0, 0, 0, insets.getSystemWindowInsetBottom());
            return super.onApplyWindowInsets(insets);
        }else{
            return insets;
        }

    }
}
