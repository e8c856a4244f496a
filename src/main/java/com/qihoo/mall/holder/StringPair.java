/*
 * Key and value strings set together in the constructor and read through getters. Neither is
 * checked, so either may be null.
 */
package com.qihoo.mall.holder;

/**
 * Holds a pair of strings.
 * 
 */
public final class StringPair {

	private String key;
	private String value;
	
	public StringPair(String key, String value) {
		this.key = key;
		this.value = value;
	}
	
	public final String getKey() {
		return key;
	}
	
	public final String getValue() {
		return value;
	}
}
