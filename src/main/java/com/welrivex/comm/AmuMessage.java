package com.welrivex.comm;

/**
 * Reply of a managed host, as AmuMessageParseUtil reads it: the result code and the content.
 */
public class AmuMessage {

    private String content = null;

    private int result = 0;

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public int getResult() {
        return result;
    }

    public void setResult(int result) {
        this.result = result;
    }
}
