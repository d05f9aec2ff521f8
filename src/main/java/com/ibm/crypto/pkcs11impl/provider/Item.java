package com.ibm.crypto.pkcs11impl.provider;

/**
 * One named entry of a config file: a setting (SimpleItem), the enabled or disabled mechanism
 * list (ListItem) or an attributes section (AttributesItem).
 */
interface Item {

    /**
     * Gets the value of this entry.
     */
    Object getValue();

    /**
     * Gets the name of this entry.
     */
    Object getName();
}
