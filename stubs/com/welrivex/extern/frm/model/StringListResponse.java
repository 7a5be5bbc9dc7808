package com.welrivex.extern.frm.model;

import java.util.List;

/**
 * Stand-in for the platform framework's StringListResponse: a result code and a list of strings.
 */
public class StringListResponse extends BasicResponse {

    private List<String> items = null;

    public List<String> getItems() {
        return items;
    }

    public void setItems(List<String> items) {
        this.items = items;
    }
}
