package com.welrivex.extern.frm.model;

/**
 * Stand-in for the platform framework's BasicResponse: a result code, 0 for success. As JSON:
 * {"result":0}.
 */
public class BasicResponse {

    private int result = 0;

    public int getResult() {
        return result;
    }

    public void setResult(int result) {
        this.result = result;
    }
}
