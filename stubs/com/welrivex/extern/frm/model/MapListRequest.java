package com.welrivex.extern.frm.model;

import java.util.ArrayList;
import java.util.Collection;

/**
 * Stand-in for the platform framework's MapListRequest: named string parameters and a list of
 * items.
 */
public class MapListRequest extends BasicRequest {

    private Collection<Item> items = new ArrayList<Item>();

    public Collection<Item> getItems() {
        return items;
    }

    public void addItem(Item item) {
        items.add(item);
    }
}
