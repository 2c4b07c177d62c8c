/*
 * Holds a name string paired with a mutable checked flag, set at construction and later toggled
 * through setChecked, for list items that can be selected.
 */
package com.galnevia.sevencolor.utils;

public class TtfManagerBean {
    private String ttfName;
    private boolean isChecked = false;
    public TtfManagerBean(String ttfName, boolean isChecked) {
        this.ttfName = ttfName;
        this.isChecked = isChecked;
    }

    public String getTTfName() {
        return ttfName;
    }

    public boolean isChecked() {
        return isChecked;
    }

    public void setChecked(boolean checked) {
        isChecked = checked;
    }
}
