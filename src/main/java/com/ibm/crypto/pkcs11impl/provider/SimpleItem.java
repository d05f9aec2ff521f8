package com.ibm.crypto.pkcs11impl.provider;

/**
 * This is used to represent info entry.
 * Currently we only get String info.
 */

class SimpleItem implements Item {

    private String itemValue;
    private String itemName;

    /**
     * The name comes first in the arguments although the value field is assigned first. Both are
     * stored as given, null included.
     */
    SimpleItem(String itemName, String itemValue) {
		this.itemValue = itemValue;
		this.itemName = itemName;
   	}

    /**
     * Gets the value of this entry.
     *
     * @return the value of this entry.
     */
    public Object getValue() {
		return itemValue;
    }

    /**
     * Gets the name of this entry.
     *
     * @return the name of this entry.
     */
    public Object getName() {
		return itemName;
    }
}
