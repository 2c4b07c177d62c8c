package com.galnevia.sevencolor.activity.floyd;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * Picture area of FloydActivity. Its background is the picture; over it sit movable rectangles
 * (cards) added by addDragView. getLog reports a rectangle, in the background bitmap's pixels,
 * through the location listener.
 */
public class DragView extends FrameLayout {
    // A touch this close to a card's bottom-right corner resizes it instead of moving it.
    private static final int CORNER = 60;
    private List<View> moveLayouts = new ArrayList<>();
    private onLocationListener locationListener;

    public DragView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public interface onLocationListener {
        void locationRect(int l, int t, int r, int b);
    }

    public void setLocationListener(onLocationListener listener) {
        locationListener = listener;
    }

    /**
     * Adds a card holding layoutRes from l,t to r,b. A fixed-size card only moves; any other can
     * be resized down to minWidth x minHeight. whiteBg gives the card a white background.
     */
    public void addDragView(int layoutRes, int l, int t, int r, int b, boolean isFixedSize, boolean whiteBg, int minWidth, int minHeight) {
        FrameLayout moveLayout = new FrameLayout(getContext());
        LayoutInflater.from(getContext()).inflate(layoutRes, moveLayout, true);
        if (whiteBg) {
            moveLayout.setBackgroundColor(Color.WHITE);
        }
        LayoutParams params = new LayoutParams(r - l, b - t);
        params.leftMargin = l;
        params.topMargin = t;
        moveLayout.setOnTouchListener(new MoveTouchListener(isFixedSize, minWidth, minHeight));
        addView(moveLayout, params);
        moveLayouts.add(moveLayout);
    }

    public int getmMoveLayoutVisiable(int index) {
        return moveLayouts.get(index).getVisibility();
    }

    /**
     * Toggles card index between VISIBLE and GONE.
     */
    public void setmMoveLayoutVisiable(int index) {
        View moveLayout = moveLayouts.get(index);
        moveLayout.setVisibility(moveLayout.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
    }

    /**
     * Logs card index and reports it to the listener. The background is drawn stretched over this
     * view, so the card is scaled to the background bitmap's pixels.
     */
    public void getLog(int index) {
        LayoutParams params = (LayoutParams) moveLayouts.get(index).getLayoutParams();
        float scaleX = 1, scaleY = 1;
        if (getBackground() instanceof BitmapDrawable && getWidth() > 0 && getHeight() > 0) {
            Bitmap bitmap = ((BitmapDrawable) getBackground()).getBitmap();
            scaleX = (float) bitmap.getWidth() / getWidth();
            scaleY = (float) bitmap.getHeight() / getHeight();
        }
        int l = Math.round(params.leftMargin * scaleX);
        int t = Math.round(params.topMargin * scaleY);
        int r = Math.round((params.leftMargin + params.width) * scaleX);
        int b = Math.round((params.topMargin + params.height) * scaleY);
        Log.w("DragView", "rect " + index + ": " + l + "," + t + " - " + r + "," + b);
        if (locationListener != null) {
            locationListener.locationRect(l, t, r, b);
        }
    }

    private class MoveTouchListener implements OnTouchListener {
        private boolean isFixedSize;
        private int minWidth, minHeight;
        private boolean resizing;
        private float lastX, lastY;

        MoveTouchListener(boolean isFixedSize, int minWidth, int minHeight) {
            this.isFixedSize = isFixedSize;
            this.minWidth = minWidth;
            this.minHeight = minHeight;
        }

        @Override
        public boolean onTouch(View view, MotionEvent event) {
            LayoutParams params = (LayoutParams) view.getLayoutParams();
            int dx = Math.round(event.getRawX() - lastX);
            int dy = Math.round(event.getRawY() - lastY);
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    resizing = !isFixedSize && event.getX() > view.getWidth() - CORNER && event.getY() > view.getHeight() - CORNER;
                    break;
                case MotionEvent.ACTION_MOVE:
                    if (resizing) {
                        params.width = Math.max(minWidth, params.width + dx);
                        params.height = Math.max(minHeight, params.height + dy);
                    } else {
                        params.leftMargin += dx;
                        params.topMargin += dy;
                    }
                    view.setLayoutParams(params);
                    break;
            }
            lastX = event.getRawX();
            lastY = event.getRawY();
            return true;
        }
    }
}
