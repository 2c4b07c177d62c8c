/*
 * Pairs an id with a JSON string and an update state. The state is NEED_Update (1) or Updateing
 * (2), and its default of 0 means neither.
 */
package com.galnevia.sevencolor.obj;

public class UpObj {
    public static final int NEED_Update = 1;
    public static final int Updateing = 2;

    private String id = "";
    private String json_str = "";

    public int state = 0;              //1为需要更新，2为正在更新

    public void setId(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    public void setJson_str(String json_str) {
        this.json_str = json_str;
    }

    public String getJson_str() {
        return json_str;
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }
}
