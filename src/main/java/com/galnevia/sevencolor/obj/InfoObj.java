/*
 * Extends RoomObj with one info entry: an id, a user id, five message slots, a part count, a
 * serial and a status. Slots are 1-based everywhere outside the fields, so index i in setMsg and
 * getMsg and the JSON key "msg"+i all refer to field msg(i-1). Room data comes from RoomObj
 * through super(json) and super.getJson. clear resets the entry so the object can be reused.
 */
package com.galnevia.sevencolor.obj;

import org.json.JSONException;
import org.json.JSONObject;

public class InfoObj extends RoomObj {
    protected String Id = "";
    protected String info_userId = "";
    protected String msg0 = "";
    protected String msg1 = "";
    protected String msg2 = "";
    protected String msg3 = "";
    protected String msg4 = "";
    protected int part_count = 0;
    /**
     * -1 is both the start value and the one clear restores.
     */
    protected long serial = -1;
    protected int state = 0;

    public InfoObj(){

    }

    //取得所有信息
    public InfoObj(JSONObject json) {
        // RoomObj reads its own keys first; the keys below are added on top of them.
        super(json);
        if (json.has("id")) {
            this.Id = json.optString("id");
        }
        if (json.has("user_id")) {
            this.info_userId = json.optString("user_id");
        }
        // Key msg1 goes into msg0, and each later key shifts the same way, for example msg5 into
        // msg4.
        if (json.has("msg1")) {
            this.msg0 = json.optString("msg1");
        }
        if (json.has("msg2")) {
            this.msg1 = json.optString("msg2");
        }
        if (json.has("msg3")) {
            this.msg2 = json.optString("msg3");
        }
        if (json.has("msg4")) {
            this.msg3 = json.optString("msg4");
        }
        if (json.has("msg5")) {
            this.msg4 = json.optString("msg5");
        }
        if (json.has("Part_count")) {
            this.part_count = json.optInt("Part_count");
        }
        if (json.has("no")) {
            // optInt reads "no" as an int although serial is long; "no": 7 gives serial 7.
            this.serial = json.optInt("no");
        }
        if (json.has("status")) {
            this.state = json.optInt("status");
        }
    }

    @Override
    public String toString() {
        // Joins with "&" in the order room name, msg0 to msg4, serial. Room R1 with messages a and
        // b and serial 3 gives "R1&a&b&&&&3"; each empty message leaves two separators side by
        // side.
        return this.getRoom_name() + "&" + msg0 + "&" + msg1 + "&" + msg2 + "&" + msg3 + "&" + msg4 + "&" + serial;
    }

    /**
     * Copies only the room id, name and time from roomObj; the info fields stay as they are.
     */
    public void setRoomObj(RoomObj roomObj) {
        room_id = roomObj.getRoom_id();
        room_name = roomObj.getRoom_name();
        room_time = roomObj.getRoom_time();
    }

    /**
     * i is 1-based; any value outside 1..5 is ignored without error.
     */
    public void setMsg(int i, String msg) {
        switch (i) {
            case 1:
                msg0 = msg;
                break;
            case 2:
                msg1 = msg;
                break;
            case 3:
                msg2 = msg;
                break;
            case 4:
                msg3 = msg;
                break;
            case 5:
                msg4 = msg;
                break;
        }
    }

    public void setInfoUserId(String s) {
        info_userId = s;
    }

    public String getInfoUserId() {
        return this.info_userId;
    }

    public void setId(String id) {
        this.Id = id;
    }

    public String getId() {
        return this.Id;
    }

    /**
     * Returns "" for any i outside 1..5.
     */
    public String getMsg(int i) {
        String result = "";
        switch (i) {
            case 1:
                result = msg0;
                break;
            case 2:
                result = msg1;
                break;
            case 3:
                result = msg2;
                break;
            case 4:
                result = msg3;
                break;
            case 5:
                result = msg4;
                break;
        }
        return result;
    }

    public void setSerial(long serial) {
        this.serial = serial;
    }

    public long getSerial() {
        return serial;
    }

    public int getState() {
        return state;
    }

    @Override
    public JSONObject getJson() {
        // Starts from RoomObj's JSON, so room keys and info keys share one object; a JSONException
        // is printed, and the partial object is returned. user_id is read by the constructor but
        // is not written here.
        JSONObject json = super.getJson();
        try {
            json.put("id", Id);
            json.put("msg1", msg0);
            json.put("msg2", msg1);
            json.put("msg3", msg2);
            json.put("msg4", msg3);
            json.put("msg5", msg4);
            json.put("no", serial);
            json.put("Part_count", part_count);
            json.put("no", serial);
            json.put("status", state);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }

    /**
     * Resets only this class's fields; part_count and the room fields from RoomObj keep their
     * values.
     */
    public void clear(){
        Id = "";
        info_userId = "";
        msg0 = "";
        msg1 = "";
        msg2 = "";
        msg3 = "";
        msg4 = "";
        serial = -1;
        state = 0;
    }
}
