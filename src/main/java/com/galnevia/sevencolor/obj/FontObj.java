/*
 * Pairs a display name with an Android Typeface, both fixed in the constructor and only readable
 * afterwards.
 */
package com.galnevia.sevencolor.obj;

import android.graphics.Typeface;

public class FontObj {
    private String name = "";
    private Typeface ttf;
    public FontObj(String name, Typeface ttf){
        this.name = name;
        this.ttf = ttf;
    }
    public String getName(){
        return name;
    }
    public Typeface getFont(){
        return ttf;
    }
}
