/*
 * Mutable holder for one browser row, with setters storing values as given. The fields start as 0,
 * "" and false.
 */
package com.galnevia.sevencolor.utils;

/**
 * One row of the file browser. An empty path marks the "..." row that goes up a level.
 */
public class FolderInfo {
    private int folderIcon = 0;
    private String folderName = "";
    /**
     * Since an empty path marks the up row, a new object counts as that row until setFolderPath is
     * called.
     */
    private String folderPath = "";
    private String folderTime = "";
    private String folderToTal = "";
    /**
     * Selection state of the row, read and written only through getIsChecked and setIsChecked.
     */
    private boolean isChecked = false;

    public int getFolderIcon() {
        return folderIcon;
    }

    public void setFolderIcon(int folderIcon) {
        this.folderIcon = folderIcon;
    }

    public String getFolderName() {
        return folderName;
    }

    public void setFolderName(String folderName) {
        this.folderName = folderName;
    }

    public String getFolderPath() {
        return folderPath;
    }

    public void setFolderPath(String folderPath) {
        this.folderPath = folderPath;
    }

    public String getFolderTime() {
        return folderTime;
    }

    public void setFolderTime(String folderTime) {
        this.folderTime = folderTime;
    }

    public String getFolderToTal() {
        return folderToTal;
    }

    public void setFolderToTal(String folderToTal) {
        this.folderToTal = folderToTal;
    }

    public boolean getIsChecked() {
        return isChecked;
    }

    public void setIsChecked(boolean isChecked) {
        this.isChecked = isChecked;
    }
}
