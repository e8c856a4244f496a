package com.qihoo.mall.holder;

/**
 * Holds an int value, 2 by default.
 * 
 */
public final class LimitHolder {

	/**
	 * Nothing here changes the value, so getLimit always returns 2.
	 */
	private int limit = 2;

	public LimitHolder() {

	}

	public final int getLimit() {
		return limit;
	}

}
