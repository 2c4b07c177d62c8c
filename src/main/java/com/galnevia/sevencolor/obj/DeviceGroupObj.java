/*
 * Holds one device group's user, name, group id, creation time and device count. setValue fills
 * these from a JSON object, and getJson writes them back under the same five keys. A group built
 * with the no-argument constructor and never set gives empty strings and 0 rather than nulls.
 */
package com.galnevia.sevencolor.obj;

import org.json.JSONException;
import org.json.JSONObject;

public class DeviceGroupObj {
    protected String user;
    protected String name, create_time;
    protected String group_id;
    protected long count;
    public DeviceGroupObj(){
        user="";
        name="";
        create_time="";
        group_id = "";
        count = 0;
    }
    public void setUser(String user){
        this.user = user;
    }
    public String getUser(){
        return this.user;
    }
    public void setName(String name){
        this.name = name;
    }
    public String getName(){
        return this.name;
    }
    public void setCreateTime(String time){
        this.create_time = time;
    }
    public String getCreateTime(){
        return this.create_time;
    }
    public void setGroupId(String group_id){
        this.group_id = group_id;
    }
    public String getGroupId(){
        return this.group_id;
    }
    public void setCount(long count){
        this.count = count;
    }
    public long getCount(){
        return count;
    }

    /**
     * Only keys present in json overwrite a field, so any absent key leaves the earlier value in
     * place.
     */
    public void setValue(JSONObject json){
        if(json.has("user")){
            this.user = json.optString("user");
        }
        if(json.has("name")){
            this.name = json.optString("name");
        }
        if(json.has("group_id")){
            this.group_id = json.optString("group_id");
        }
        if(json.has("create_time")){
            this.create_time = json.optString("create_time");
        }
        // optInt reads the count as an int although the field is long, so a count above
        // Integer.MAX_VALUE does not come back intact; a non-numeric value becomes 0.
        if(json.has("count")){
            this.count = json.optInt("count");
        }
    }
    /**
     * Writes all five fields on every call; a JSONException from put is printed, and the partly
     * filled object is still returned.
     */
    public JSONObject getJson(){
        JSONObject json = new JSONObject();
        try {
            json.put("user", this.user);
            json.put("name", this.name);
            json.put("group_id",this.group_id);
            json.put("create_time",this.create_time);
            json.put("count",this.count);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }
    public String toJsonString(){
        return getJson().toString();
    }
}
