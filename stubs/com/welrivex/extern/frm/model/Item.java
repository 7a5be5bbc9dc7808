package com.welrivex.extern.frm.model;

import java.util.HashMap;

/**
 * Stand-in for the platform framework's Item: one record as a map of string fields.
 */
public class Item extends HashMap<String, String> {

    private static final long serialVersionUID = 1L;
}
