/*
 * Plain data holder with no checks: each setter stores its value as given, and each getter returns
 * it unchanged. The strings start as "" and bmp starts as null, so an entry used only for a
 * background keeps a null bitmap.
 */
package com.galnevia.sevencolor.obj;

import android.graphics.Bitmap;

/**
 * One list entry: a background (pic_id, pic_saveurl, pic_name) or a style preview (bmp, name,
 * style_id).
 */
public class StylePicObj {
    private String pic_id = "";
    private String pic_saveurl = "";
    private String pic_name = "";
    /**
     * Stays null until setBmp is called, so code drawing a background entry must not rely on it.
     */
    private Bitmap bmp = null;
    private String name = "";
    private String style_id = "";

    public StylePicObj() {
    }

    public String getPic_id() {
        return pic_id;
    }

    public void setPic_id(String pic_id) {
        this.pic_id = pic_id;
    }

    public String getPic_saveurl() {
        return pic_saveurl;
    }

    public void setPic_saveurl(String pic_saveurl) {
        this.pic_saveurl = pic_saveurl;
    }

    public String getPic_name() {
        return pic_name;
    }

    public void setPic_name(String pic_name) {
        this.pic_name = pic_name;
    }

    public Bitmap getBmp() {
        return bmp;
    }

    public void setBmp(Bitmap bmp) {
        this.bmp = bmp;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getStyle_id() {
        return style_id;
    }

    public void setStyle_id(String style_id) {
        this.style_id = style_id;
    }
}
