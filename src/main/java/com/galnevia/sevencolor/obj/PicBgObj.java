package com.galnevia.sevencolor.obj;

import org.json.JSONObject;

/**
 * One background picture, a table_pic row. show is 0 hidden, 1 a server picture, 2 a built-in
 * default. Width and height are kept as text, as the rows store them.
 */
public class PicBgObj {
    private String id = "";
    private String name = "";
    private String type = "";
    private String time = "";
    private String desec = "";
    private String w = "";
    private String h = "";
    private String pic_url = "";
    private String save_url = "";
    private String owner = "";
    private int show = 0;

    public PicBgObj() {
    }

    /**
     * Reads one /picture/query item. The picture is listed on the server, so it is shown (1);
     * save_url is set by the caller.
     */
    public PicBgObj(JSONObject json) {
        id = json.optString("id");
        name = json.optString("name");
        pic_url = json.optString("url");
        w = json.optString("width");
        h = json.optString("height");
        type = json.optString("type");
        owner = json.optString("owner");
        time = json.optString("time");
        desec = json.optString("desc");
        show = 1;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public String getDesec() {
        return desec;
    }

    public void setDesec(String desec) {
        this.desec = desec;
    }

    public String getW() {
        return w;
    }

    public void setW(String w) {
        this.w = w;
    }

    public String getH() {
        return h;
    }

    public void setH(String h) {
        this.h = h;
    }

    public String getPic_url() {
        return pic_url;
    }

    public void setPic_url(String pic_url) {
        this.pic_url = pic_url;
    }

    public String getSave_url() {
        return save_url;
    }

    public void setSave_url(String save_url) {
        this.save_url = save_url;
    }

    public String getOwner() {
        return owner;
    }

    public void setOwner(String owner) {
        this.owner = owner;
    }

    public int getShow() {
        return show;
    }

    public void setShow(int show) {
        this.show = show;
    }
}
