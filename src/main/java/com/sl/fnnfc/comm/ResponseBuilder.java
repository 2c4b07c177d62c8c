/*
 * Collects a numeric code, a label and text appended piece by piece; getContent returns the
 * accumulated text as one string.
 */
package com.sl.fnnfc.comm;

// 基础回复基建类
public class ResponseBuilder {

    private int code;
    private String label;
    private StringBuffer content;

    /**
     * Defaults are code 0, an empty label and empty content, so nothing starts out null.
     */
    public ResponseBuilder() {
        this.code = 0;
        this.label = "";
        this.content = new StringBuffer();
    }

    public void setCode(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    public String getContent() {
        return this.content.toString();
    }

    public String getLabel() {
        return this.label;
    }

    public void appendContent(String frag) {
        this.content.append(frag);
    }

    public void setLabel(String label) {
        this.label = label;
    }
}
