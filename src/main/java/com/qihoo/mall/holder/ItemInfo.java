/*
 * Mutable code and name record whose setters return this, allowing new
 * ItemInfo().setCode(5).setName(n); code defaults to 0 and name to null.
 */
package com.qihoo.mall.holder;

/**
 * Holds a code and a name.
 * 
 */
public final class ItemInfo {

	private int code;
	private String name;

	public ItemInfo() {

	}

	public final ItemInfo setCode(int code) {
		this.code = code;
		return this;
	}

	public final ItemInfo setName(String name) {
		this.name = name;
		return this;
	}

	public final int getCode() {
		return code;
	}

	public final String getName() {
		return name;
	}

}
