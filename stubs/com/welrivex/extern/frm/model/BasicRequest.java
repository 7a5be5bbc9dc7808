package com.welrivex.extern.frm.model;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the platform framework's BasicRequest: named string parameters. As JSON:
 * {"params":{"name":"value",...}}.
 */
public class BasicRequest {

    private Map<String, String> params = new HashMap<String, String>();

    public Map<String, String> getParams() {
        return params;
    }

    public void setParams(Map<String, String> params) {
        this.params = params;
    }

    public void put(String key, String value) {
        params.put(key, value);
    }

    public String get(String key) {
        return params.get(key);
    }
}
