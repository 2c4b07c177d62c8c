/*
 * Holds one text element of a style (its text, box, alignment, size, font and color) and reads it
 * from and writes it back to JSON. The box is kept as edges: x and y are left and top, w and h are
 * right and bottom, so the width is w - x. setValue fills the fields and picks the Typeface from
 * the font list. setValueLen and updateArea then widen or move the box, or shrink the size, so the
 * text fits, and getJson writes the result out.
 */
package com.galnevia.sevencolor.Temp;

import android.graphics.Typeface;
import android.text.Layout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.Log;

import com.galnevia.sevencolor.obj.FontObj;

import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class StyleObjItem {
	
	public String name = "";
	public String value = "";
	public boolean enable = false;
	public int x = 0;
	public int y = 0;
	public int h = 448;
	public int w = 600;
	/**
	 * 0 means left and 1 centered; 2 and any other value take the right-aligned branch in
	 * setValueLen and updateArea.
	 */
	protected int alignment = 0;
	protected int color = 0;
	protected String font_name = "黑休";
	public int size = 64;
	protected Typeface font;
	protected TextUtils.TruncateAt ellipsize;
	protected boolean FakeBold = false;
	/**
	 * In updateArea, 0 grows the box to fit the text, 1 shrinks the text size to fit the box, and
	 * other values change nothing.
	 */
	protected int area_type = 0;
	protected int  fonttype = 1;
	protected double font_lashen = 3.0;
	
	/**
	 * Estimates the text width as half the size per character, so size 64 and len 10 give 320. The
	 * left edge x is clamped to 0 and the right edge w to StyleConstant.Width.
	 */
	public void setValueLen(int len) {
		int tmp_len = size * len / 2;
		int curr_len = w - x;
		
		
		Log.w("StyleObjItem", "len = " + len +" alignment = " + alignment);
		Log.w("StyleObjItem", "tmp_len " + tmp_len +"   curr_len = " + curr_len);
		if(alignment == 0) {
			if(curr_len < tmp_len) {
				w = x + tmp_len;
			}
			if(w > StyleConstant.Width) {
				w = StyleConstant.Width;
			}
		} else if(alignment == 1) {
			if(curr_len < tmp_len) {
				x = x - ((tmp_len - curr_len) / 2);
				w = w + ((tmp_len - curr_len) /2);
				if(x < 0) x = 0;
				if(w > StyleConstant.Width) {
					w = StyleConstant.Width;
				}
			}
		} else {
			if(curr_len < tmp_len) {
				x = w - tmp_len;
				if(x < 0) x = 0;
			}
		}
		Log.w("StyleObjItem", "x = " +x + "   w = " + w);
	}
	
	/**
	 * Counts whole size-wide cells in the box, so x 0, w 600 and size 64 give 9. A size of 0
	 * throws ArithmeticException.
	 */
	public int getValueLen() {
		return (w - x)/size;
	}
	
	
	
	/**
	 * Measures value with the stored size and font. For area_type 0 the box follows the same three
	 * alignment cases as setValueLen, using the measured width in place of the estimate.
	 */
	public void updateArea() {
		TextPaint textPaint =  new TextPaint();
		textPaint.setTextSize(size);
		textPaint.setTypeface(font);
		
		float len =  Layout.getDesiredWidth(value,textPaint);
		
		int curr_len = w - x;
		
		if(area_type == 0) {
			if(alignment == 0) {
				if(curr_len < len) {
					w = (int) (x + len);
				}
				if(w > StyleConstant.Width) {
					w = StyleConstant.Width;
				}
			} else if(alignment == 1) {
				if(curr_len < len) {
					x = (int) (x - ((len - curr_len) /2));
					w = (int) (w + ((len - curr_len) /2));
					if(x < 0) x = 0;
					if(w > StyleConstant.Width) {
						w = StyleConstant.Width;
					}
				}
			} else {
				if(curr_len < len) {
					x = (int) (w - len);
					if(x < 0) x = 0;
				}
			}
			
		} else if(area_type == 1) {
			// shrink the text size until the text fits the area width
			int textSize = size;
			
			float len_tmp =  Layout.getDesiredWidth(value,textPaint);
			// Shrinks one step at a time until the text fits the box width.
			while(len_tmp > curr_len) {
				textSize --;
				textPaint.setTextSize(textSize);
				
				len_tmp =  Layout.getDesiredWidth(value,textPaint);
			}
			String[] values = value.split("\n");
			// Each line takes one text size of height. For example, size 40 and three lines need
			// 120, so with y=50 the bottom edge becomes 170. h only ever grows here.
			int area_h = textSize * values.length;	
			
			if(area_h > h - y) {
				h = y + area_h;
			}
			// The shrunk size replaces the stored one, so getJson saves it and later drawing uses
			// it.
			size = textSize; 
			
		}
	}
	
	/**
	 * Each key is read only when present, so missing keys keep the current values. For area_type 0
	 * the bottom edge is then reset to one line below y, overriding any "h" key: y 50 and size 64
	 * give h 114.
	 */
	protected void setValue(JSONObject json, int area_type, List<FontObj> fonts) throws JSONException {
		if(json.has("itemname")) {
			name = json.getString("itemname");
		}
		if(json.has("value")) {
			value = json.getString("value");
		}
		if(json.has("enable")) {
			enable = json.getBoolean("enable");
		}
		if(json.has("x")) {
			x = json.getInt("x");
		}
		if(json.has("y")) {
			y = json.getInt("y");
		}
		if(json.has("w")) {
			w = json.getInt("w");
		}
		if(json.has("h")) {
			h = json.getInt("h");
		}
		
		if(json.has("position")) {
			alignment = json.getInt("position");
		}
		ellipsize = TextUtils.TruncateAt.END;
		if(json.has("text_size")) {
			size = json.getInt("text_size");
		}
		if(json.has("text_color")) {
			color = json.getInt("text_color");
		}
		if(json.has("text_font_name")) {
			font_name = json.getString("text_font_name");
		}
		if(json.has("text_fakebold")) {
			FakeBold = json.getBoolean("text_fakebold");
		}
		
		if(json.has("font_type")) {
			fonttype = json.optInt("font_type");
		}
		if(json.has("font_lashiH")) {
			font_lashen = json.optDouble("font_lashiH");
		}
		// The first FontObj whose name equals this item's name supplies the Typeface. With no
		// match or a null list, font keeps its old value.
		if(fonts != null) {
			for(FontObj fontObj:fonts) {
				if(fontObj.getName().equals(name)) {
					font = fontObj.getFont();
					break;
				}
			}
		}
		this.area_type = area_type;
		if(area_type == 0) {
			h = y + size;
		}
	}
	
	public void setFonts(List<FontObj> fonts) {
		if(fonts != null) {
			for(FontObj fontObj:fonts) {
				if(fontObj.getName().equals(name)) {
					font = fontObj.getFont();
					break;
				}
			}
		}
	}
	
	/**
	 * Writes the keys that setValue reads, so the output can be read back. area_type, font and
	 * ellipsize are left out.
	 */
	public JSONObject getJson() throws JSONException {
		JSONObject json = new JSONObject();
		json.put("itemname", name);
		json.put("value", value);
		json.put("enable", enable);
		json.put("x", x);
		json.put("y", y);
		json.put("w", w);
		json.put("h", h);
		
		json.put("text_color", color);
		json.put("text_size", size);
		json.put("text_font_name", font_name);
		json.put("position", alignment);
		json.put("text_fakebold", FakeBold);
		json.put("font_type", fonttype);
		json.put("font_lashiH", font_lashen);
		
		return json;
	}
}
