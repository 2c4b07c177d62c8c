/*
 * Holds a template: background picture id and size, name, save time, room id, area type and five
 * StyleObjItem text slots, each addressed by a 1-based position. setStyleValue loads it from JSON
 * and getJsonStr writes the same keys back, so the two must change together. The enMark bitmask
 * switches slots on and off through setEnMark, while the name and value setters fill the text each
 * slot shows. Fonts given to the constructor or to setList_font are shared with every slot and
 * looked up by name in getTypeface.
 */
package com.galnevia.sevencolor.Temp;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.util.Log;

import com.galnevia.sevencolor.comm.DefConfig;
import com.galnevia.sevencolor.obj.FontObj;
import com.galnevia.sevencolor.obj.InfoObj;

import java.io.Serializable;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class StyleObj implements Serializable {
    private static final String TAG = "StyleObj";
    private static final boolean DBG = DefConfig.TEST;

    //存储
    protected int area_type = 1;
    protected String id = ""; //模板id
    protected String room_id = ""; //房间id
    /**
     * Bitmask in which bit n enables slot n+1.
     */
    protected int enMark = 0;
    protected String pic_id = ""; //模板背景图片id
    /**
     * Default size, replaced by the JSON values or by setBgBmp.
     */
    protected int pic_w = 880;
    protected int pic_h = 528;
    protected Bitmap bg_bmp = null;

    protected String name = "";
    protected String savetime = "";
    protected List<FontObj> list_font = null;
    protected Bitmap bmp_wmark = null;
    protected int wmark_left = 0;
    protected int wmark_top = 0;
    /**
     * Always five items once either constructor has run.
     */
    protected StyleObjItem[] itemObjs = null;

    protected Context context;


    /**
     * Leaves context and list_font null, so setList_font must run before getTypeface.
     */
    public StyleObj () {
        itemObjs = new StyleObjItem[5];
        itemObjs[0] = new StyleObjItem();
        itemObjs[1] = new StyleObjItem();
        itemObjs[2] = new StyleObjItem();
        itemObjs[3] = new StyleObjItem();
        itemObjs[4] = new StyleObjItem();
    }

    public StyleObj (Context context, List<FontObj> list_font) {
        this.context = context;
        this.list_font = list_font;
        itemObjs = new StyleObjItem[5];
        itemObjs[0] = new StyleObjItem();
        itemObjs[1] = new StyleObjItem();
        itemObjs[2] = new StyleObjItem();
        itemObjs[3] = new StyleObjItem();
        itemObjs[4] = new StyleObjItem();
    }

    /**
     * Keeps the list and hands that same list to each of the five items.
     */
    public void setList_font (List<FontObj> list_font) {
        this.list_font = list_font;
        itemObjs[0].setFonts(list_font);
        itemObjs[1].setFonts(list_font);
        itemObjs[2].setFonts(list_font);
        itemObjs[3].setFonts(list_font);
        itemObjs[4].setFonts(list_font);
    }

    /**
     * Keys other than MSG_1 to MSG_5 are optional and keep their current value when absent.
     */
    public void setStyleValue (String jsonValue) {
        try {
            JSONObject jsonObject = new JSONObject(jsonValue);
            if (jsonObject.has(StyleKey.ID)) {
                id = jsonObject.getString(StyleKey.ID);
            }

            if (jsonObject.has(StyleKey.PIC_ID)) {
                pic_id = jsonObject.getString(StyleKey.PIC_ID);
            }

            if (jsonObject.has(StyleKey.PIC_W)) {
                pic_w = jsonObject.getInt(StyleKey.PIC_W);
            }
            if (jsonObject.has(StyleKey.PIC_H)) {
                pic_h = jsonObject.getInt(StyleKey.PIC_H);
            }
            if (jsonObject.has(StyleKey.TEMP_NAME)) {
                name = jsonObject.getString(StyleKey.TEMP_NAME);
            }
            if (jsonObject.has(StyleKey.TEMP_TIME)) {
                savetime = jsonObject.getString(StyleKey.TEMP_TIME);
            }
            // Read before the items, so each item gets this JSON's area type. optInt gives 0 for a
            // value that is not a number.
            if (jsonObject.has(StyleKey.TEMP_AREA)) {
                area_type = jsonObject.optInt(StyleKey.TEMP_AREA);
            }
            if (jsonObject.has(StyleKey.ROOM_ID)) {
                room_id = jsonObject.getString(StyleKey.ROOM_ID);
            }
            // Assigns the field only, without touching the item enable flags. setEnMark applies
            // them.
            if (jsonObject.has(StyleKey.Enable_Msg)) {
                enMark = jsonObject.getInt(StyleKey.Enable_Msg);
            }

            // getJSONObject throws when the key is missing or is not an object. The catch then
            // stops parsing: later items stay unchanged, while fields read earlier keep their new
            // values.
            JSONObject item = jsonObject.getJSONObject(StyleKey.MSG_1);
            itemObjs[0].setValue (item, area_type, list_font);
            item = jsonObject.getJSONObject(StyleKey.MSG_2);
            itemObjs[1].setValue (item, area_type, list_font);
            item = jsonObject.getJSONObject(StyleKey.MSG_3);
            itemObjs[2].setValue (item, area_type, list_font);
            item = jsonObject.getJSONObject(StyleKey.MSG_4);
            itemObjs[3].setValue (item, area_type, list_font);
            item = jsonObject.getJSONObject(StyleKey.MSG_5);
            itemObjs[4].setValue (item, area_type, list_font);

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Linear search by exact name that returns null when nothing matches. list_font must be
     * non-null.
     */
    protected Typeface getTypeface (String name) {
        for (FontObj fontObj : list_font) {
            if (fontObj.getName().equals(name)) {
                return fontObj.getFont();
            }
        }
        return null;
    }

    public String getRoom_id() {
        return room_id;
    }

    public void setRoom_id(String room_id) {
        this.room_id = room_id;
    }

    /**
     * Bits 0 to 4 map to slots 1 to 5, and a cleared bit also blanks that slot's name. For
     * example, enMark 5 (binary 00101) enables slots 1 and 3 and disables slots 2, 4 and 5 with
     * empty names.
     */
    public void setEnMark (int enMark) {
        this.enMark = enMark;
       if(DBG) Log.w("StyleObj", "set Marks = " + enMark);
        if ((enMark & 1) == 1) {
            itemObjs[0].enable = true;
        } else {
            itemObjs[0].enable = false;
            itemObjs[0].name = "";
        }

        if ((enMark & 2) == 2) {
            itemObjs[1].enable = true;
        } else {
            itemObjs[1].enable = false;
            itemObjs[1].name = "";
        }

        if ((enMark & 4) == 4) {
            itemObjs[2].enable = true;
        } else {
            itemObjs[2].enable = false;
            itemObjs[2].name = "";
        }

        if ((enMark & 8) == 8) {
            itemObjs[3].enable = true;
        } else {
            itemObjs[3].enable = false;
            itemObjs[3].name = "";
        }

        if ((enMark & 16) == 16) {
            itemObjs[4].enable = true;
        } else {
            itemObjs[4].enable = false;
            itemObjs[4].name = "";
        }
    }

    public int getEnMark (){
        return enMark;
    }

    /**
     * pos is 1-based. Returns an empty string when pos is out of range or building the item JSON
     * fails.
     */
    public String getItemJsonStr(int pos) {
        String jsonStr = "";
        if (1 <= pos && pos <= 5) {
            try {
               jsonStr = itemObjs[pos - 1].getJson().toString();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return jsonStr;
    }

    /**
     * Writes both name and value, so the slot shows the new label at once. Out-of-range positions
     * are ignored. The log prints the old name before it is overwritten.
     */
    public void setMarkName (int pos, String name) {
        if (pos >=1 && pos <= 5) {
            if(DBG) Log.w("StyleObj", "itemObjs["+pos+"].name = " + itemObjs[pos - 1].name);
            itemObjs[pos - 1].name = name;
            itemObjs[pos - 1].value = name;
        }
    }

    public String getMarkName (int pos) {
        if (pos >=1 && pos <= 5) {
            return itemObjs[pos - 1].name;
        }
        return "";
    }

    /**
     * Returns the live item, so changes to it change this template. Returns null when pos is out
     * of range.
     */
    public StyleObjItem getItemObj (int pos) {
        if (pos >=1 && pos <= 5) {
            return itemObjs[pos - 1];
        }
        return null;
    }

    public boolean getItemEnable(int pos) {
        if (pos >=1 && pos <= 5) {
            return itemObjs[pos - 1].enable;
        }
        return false;
    }

    /**
     * Resets each slot's shown text to its label, undoing values set by setItemValue.
     */
    public void showDefName () {
        itemObjs[0].value = itemObjs[0].name;
        itemObjs[1].value = itemObjs[1].name;
        itemObjs[2].value = itemObjs[2].name;
        itemObjs[3].value = itemObjs[3].name;
        itemObjs[4].value = itemObjs[4].name;
    }


    public void setPicID (String id) {
        this.pic_id = id;
    }
    public String getPicId () {
        return pic_id;
    }

    /**
     * Besides storing the bitmap, this overwrites the static StyleConstant.Width and Height, so
     * every reader of those sees this bitmap's size. bmp must be non-null.
     */
    public void setBgBmp (Bitmap bmp) {
        bg_bmp = bmp;
        pic_w = bmp.getWidth();
        pic_h = bmp.getHeight();

        StyleConstant.Width = pic_w;
        StyleConstant.Height = pic_h;
    }

    public Bitmap getBmp() {
        return bg_bmp;
    }
    public int getStyleW(){
        return pic_w;
    }
    public int getStyleH() {
        return pic_h;
    }
    public void setStyleW(int w) {
        this.pic_w = w;
    }
    public void setStyleH(int h) {this.pic_h = h;}

    public String getId () {
        return id;
    }

    /**
     * The prefix depends on area_type at call time. With the default of 1, setId("12") stores
     * "B12"; otherwise it stores "12". String concatenation turns a null id into "null".
     */
    public void setId (String id) {
        if (area_type == 1) {
            this.id = "B" + id;
        }else {
            this.id = "" + id;
        }
    }

    public void setSavetime (String time) {
        savetime = time;
    }

    public String getSavetime () {
        return savetime;
    }

    public void setName (String name) {
        this.name = name;
    }

    public String getName () {
        return name;
    }

    public String getItemName (int pos) {
        if (pos >=1 && pos <= 5) {
            return itemObjs[pos - 1].name;
        }
        return "";
    }

    /**
     * Copies messages 1 to 5 from info into the slot values without redrawing, unlike the
     * three-argument overload.
     */
    public void setItemValue(InfoObj info) {
        itemObjs[0].value = info.getMsg(1);
        itemObjs[1].value = info.getMsg(2);
        itemObjs[2].value = info.getMsg(3);
        itemObjs[3].value = info.getMsg(4);
        itemObjs[4].value = info.getMsg(5);
    }

    public void setItemValue(int pos, String msg) {
        if (pos >=1 && pos <= 5) {
            itemObjs[pos - 1].value = msg;
        }
    }
    /**
     * When isDraw is true, updateArea runs after the value is set, so the slot reflects the new
     * text.
     */
    public void setItemValue(int pos, String msg, boolean isDraw) {
        if (pos >=1 && pos <= 5) {
            itemObjs[pos - 1].value = msg;
            if (isDraw) {
                itemObjs[pos - 1].updateArea();
            }
        }
    }

    /**
     * Writes the keys that setStyleValue reads, so the output can be loaded back. On a
     * JSONException it prints the stack trace and returns the keys put so far.
     */
    public String getJsonStr () {

        JSONObject jsonObject = new JSONObject ();
        try {
            jsonObject.put(StyleKey.ID, id);
            jsonObject.put(StyleKey.TEMP_AREA, area_type);
            jsonObject.put(StyleKey.ROOM_ID, room_id);
            jsonObject.put(StyleKey.TEMP_NAME, name);
            jsonObject.put(StyleKey.PIC_ID, pic_id);
            jsonObject.put(StyleKey.TEMP_TIME, savetime);
            jsonObject.put(StyleKey.PIC_H, pic_h);
            jsonObject.put(StyleKey.PIC_W,pic_w);
            jsonObject.put(StyleKey.Enable_Msg, enMark);

            jsonObject.put(StyleKey.MSG_1, itemObjs[0].getJson());
            jsonObject.put(StyleKey.MSG_2, itemObjs[1].getJson());
            jsonObject.put(StyleKey.MSG_3, itemObjs[2].getJson());
            jsonObject.put(StyleKey.MSG_4, itemObjs[3].getJson());
            jsonObject.put(StyleKey.MSG_5, itemObjs[4].getJson());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject.toString();
    }

}
