package com.ibm.crypto.pkcs11impl.provider;

import java.util.ArrayList;

/**
 * The enabledMechanisms or disabledMechanisms list of a config file: the mechanism numbers in
 * the order they were written, under the list's name.
 */
class ListItem implements Item {

    private ArrayList<Integer> itemList = new ArrayList<Integer>();
    private String listName;

    ListItem(String listName) {
        this.listName = listName;
    }

    void addItem(Integer item) {
        itemList.add(item);
    }

    /**
     * Returns the live list, so callers may filter it in place.
     */
    public Object getValue() {
        return itemList;
    }

    public Object getName() {
        return listName;
    }
}
