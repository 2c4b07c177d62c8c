/*
 * Holds one room's id, name, time, removable flag, up to five mark names and a part count, and
 * converts them to and from JSON using the same keys in both directions. The JSON constructor also
 * builds enable_marks, a bit set that holds one bit per mark that has a non-empty name.
 * getMarksName and getMarksCount read only that bit set. setMarkName does not change the bit set,
 * so after renaming marks a caller must also call setEnable_marks if those two methods should
 * follow the new names.
 */
package com.galnevia.sevencolor.obj;

import android.text.TextUtils;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class RoomObj implements Serializable {
    protected String room_id = "";
    protected String room_name = "";
    protected String room_time = "";
    protected boolean room_removeable = false;
    /**
     * Bit 0x01 stands for mark1, and each later mark uses the next bit, up to 0x10 for mark5; it
     * changes only in the JSON constructor and in setEnable_marks.
     */
    protected int enable_marks = 0;
    protected String mark1_name = "";
    protected String mark2_name = "";
    protected String mark3_name = "";
    protected String mark4_name = "";
    protected String mark5_name = "";

    /**
     * Read from the "Part_count" key; it stays 0 when that key is absent.
     */
    protected int count = 0;

    public RoomObj(){}

    /**
     * Each field keeps its default when its key is absent, so a partial object still yields usable
     * empty strings, false and 0.
     */
    public RoomObj(JSONObject jsonObject) {
        if(jsonObject.has("room_id"))
            room_id = jsonObject.optString("room_id");
        if(jsonObject.has("name"))
            room_name = jsonObject.optString("name");
        if(jsonObject.has("time"))
            room_time = jsonObject.optString("time");
        if(jsonObject.has("removable"))
            room_removeable = jsonObject.optBoolean("removable");
        if(jsonObject.has("msg1_name"))
            mark1_name = jsonObject.optString("msg1_name");
        if(jsonObject.has("msg2_name"))
            mark2_name = jsonObject.optString("msg2_name");
        if(jsonObject.has("msg3_name"))
            mark3_name = jsonObject.optString("msg3_name");
        if(jsonObject.has("msg4_name"))
            mark4_name = jsonObject.optString("msg4_name");
        if(jsonObject.has("msg5_name"))
            mark5_name = jsonObject.optString("msg5_name");
        if(jsonObject.has("Part_count"))
            count = jsonObject.optInt("Part_count");

        // The mask is built only after all five names are read; for example, names "A", "", "C",
        // "", "" give 0x01 | 0x04 = 5.
        if(!TextUtils.isEmpty(mark1_name))
            enable_marks |= 0x01;
        if(!TextUtils.isEmpty(mark2_name))
            enable_marks |= 0x02;
        if(!TextUtils.isEmpty(mark3_name))
            enable_marks |= 0x04;
        if(!TextUtils.isEmpty(mark4_name))
            enable_marks |= 0x08;
        if(!TextUtils.isEmpty(mark5_name))
            enable_marks |= 0x10;
    }

    /**
     * Writes every field under the key the constructor reads, so parsing the result gives the same
     * values back. enable_marks is not written and is rebuilt from the names on parsing. A
     * JSONException is only logged, and whatever was put before it is still returned.
     */
    public JSONObject getJson(){
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("room_id",room_id);
            jsonObject.put("name",room_name);
            jsonObject.put("time",room_time);
            jsonObject.put("removable",room_removeable);
            jsonObject.put("msg1_name",mark1_name);
            jsonObject.put("msg2_name",mark2_name);
            jsonObject.put("msg3_name",mark3_name);
            jsonObject.put("msg4_name",mark4_name);
            jsonObject.put("msg5_name",mark5_name);
            jsonObject.put("Part_count",count);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public int getCount() {
        return count;
    }

    public String getRoom_id() {
        return room_id;
    }

    public void setRoom_id(String room_id) {
        this.room_id = room_id;
    }

    public String getRoom_time() {
        return room_time;
    }

    public void setRoom_time(String room_time) {
        this.room_time = room_time;
    }

    public String getRoom_name() {
        return room_name;
    }

    public void setRoom_name(String room_name) {
        this.room_name = room_name;
    }

    public boolean getRoom_RemoveEnable() {
        return room_removeable;
    }

    public void setRoom_removeable(boolean room_removeable) {
        this.room_removeable = room_removeable;
    }

    public int getEnable_marks() {
        return enable_marks;
    }

    public void setEnable_marks(int enable_marks) {
        this.enable_marks = enable_marks;
    }

    /**
     * Valid indexes run from 1 to 5; any other index returns "".
     */
    public String getMarkName(int i) {
        if(i==1){
            return mark1_name;
        }
        if(i==2){
            return mark2_name;
        }
        if(i==3){
            return mark3_name;
        }
        if(i==4){
            return mark4_name;
        }
        if(i==5){
            return mark5_name;
        }
        return "";
    }
    /**
     * Indexes outside 1 to 5 are ignored, and enable_marks is left as it was.
     */
    public void setMarkName(int i, String name) {
        if(i==1){
            mark1_name = name;
        }
        if(i==2) {
            mark2_name = name;
        }
        if(i==3){
            mark3_name = name;
        }
        if(i==4){
            mark4_name = name;
        }
        if(i==5){
            mark5_name = name;
        }
    }

    /**
     * Joins the enabled names with single spaces, and every name after mark1 carries its own
     * leading space; for example, mask 0x06 with mark2 "B" and mark3 "C" gives " B C".
     */
    public String getMarksName() {
        String ret="";
        if((enable_marks&0x01)==0x01)
            ret += mark1_name;
        if((enable_marks&0x02)==0x02)
            ret += " "+mark2_name;
        if((enable_marks&0x04)==0x04)
            ret += " "+mark3_name;
        if((enable_marks&0x08)==0x08)
            ret += " "+mark4_name;
        if((enable_marks&0x10)==0x10)
            ret += " "+mark5_name;
        return ret;
    }
    /**
     * Counts only the five low bits, so any higher bits are ignored; for example, 0x15 has bits
     * 0x01, 0x04 and 0x10 set and gives 3.
     */
    public int getMarksCount(){
        int c = 0;
        if((enable_marks&0x01)==0x01)
            c++;
        if((enable_marks&0x02)==0x02)
            c++;
        if((enable_marks&0x04)==0x04)
            c++;
        if((enable_marks&0x08)==0x08)
            c++;
        if((enable_marks&0x10)==0x10)
            c++;
        return c;
    }
}
