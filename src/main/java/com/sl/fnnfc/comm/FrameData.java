/*
 * Holds a frame's byte payload, type byte and name behind plain getters and setters; setFlags
 * stores nothing.
 */
package com.sl.fnnfc.comm;

// 基建结构
public class FrameData {
    private byte[] data;
    private byte type;
    private String name;

    public byte[] getData() {
        return data;
    }

    public void setType(byte type) {
        this.type = type;
    }

    public byte getType() {
        return type;
    }

    /**
     * The caller's array is kept by reference, so later changes to it show through getData.
     */
    public void setData(byte[] data) {
        this.data = data;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    // 不做任何处理
    public void setFlags(byte flags) {}

}
