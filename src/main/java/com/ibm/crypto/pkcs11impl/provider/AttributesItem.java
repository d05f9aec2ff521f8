/*
 * Groups integer-keyed attribute values under an Integer name; getValue hands out the live map, so
 * later addItem calls show through it.
 */
package com.ibm.crypto.pkcs11impl.provider;

import java.util.HashMap;

class AttributesItem implements Item
{
	private HashMap<Integer,Object> itemMap;
	private Integer name;
	
	public AttributesItem(Integer name) {
		this.itemMap = new HashMap<Integer,Object>();
		this.name = name;
	}
	
	public void addItem(int key, Object value) {
		itemMap.put(new Integer(key),value);
	}
	
	public Object getValue() {
		return itemMap;
	}
	
	public Object getName() {
		return name;
	}
}
