/*
 * A view that paints a style preview by passing its canvas, the current style and the selected
 * item index to StyleUtil.getBmp. setTempObj redraws at once, while setIndex takes effect on the
 * next draw.
 */
package com.galnevia.sevencolor.Temp;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;

public class StyleViewDisplay extends View {

	private StyleObj tempObj;
	private String TAG = "TempView";
	private boolean DBG = false;
	private int index = 0;
    public StyleViewDisplay(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void onDraw(Canvas canvas) {
        StyleUtil.getBmp(canvas, tempObj, index);

        super.onDraw(canvas);
        
    }
    
    protected void setTempObj(StyleObj temp) {
    	this.tempObj = temp;
    	invalidate();
    }

	protected void setIndex(int index) {
		this.index = index;
	}
}
