/*
 * Holds one device's place in a group: the owner user, MAC, group name, a number, a checked flag
 * and an int screen type code. setValue fills these from JSON. user and group_name start as null,
 * whereas mac starts as "" and number, isChecked and screen_type start at zero or false.
 */
package com.galnevia.sevencolor.obj;

import org.json.JSONObject;

public class GroupDeviceObj {
    protected String user;
    protected String mac;
    protected String group_name;
    protected int number;
    protected boolean isChecked;
    protected int screen_type;
    public GroupDeviceObj(){
        mac = "";
        number = 0;
        isChecked = false;
        screen_type = 0;
    }
    public void setUser(String user){
        this.user = user;
    }
    public String getUser(){
        return this.user;
    }
    public void setDeviceGroupName(String group_name){
        this.group_name = group_name;
    }
    public String getDeviceGroupName(){
        return this.group_name;
    }
    public void setMac(String mac){
        this.mac = mac;
    }
    public String getMac(){
        return this.mac;
    }
    public void setNumber(int number){
        this.number = number;
    }
    public int getNumber(){
        return this.number;
    }
    public void setIsChecked(boolean isChecked){
        this.isChecked = isChecked;
    }
    public boolean getIsChecked(){
        return this.isChecked;
    }

    /**
     * The screen size is stored as the int code screen_type.
     */
    public void setScreenSize(int screen_type){
        this.screen_type = screen_type;
    }

    public int getScreenSize() {
        return this.screen_type;
    }

    /**
     * Reads only mac, user, number and group_name; isChecked and screen_type are never taken from
     * JSON. Present keys overwrite, and absent keys leave their fields untouched.
     */
    public void setValue(JSONObject json){
        if(json.has("mac")){
            this.mac = json.optString("mac");
        }
        if(json.has("user")){
            this.user = json.optString("user");
        }
        if(json.has("number")){
            this.number = json.optInt("number");
        }
        if(json.has("group_name")){
            this.group_name = json.optString("group_name");
        }
    }
}
