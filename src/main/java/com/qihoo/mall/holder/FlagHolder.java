package com.qihoo.mall.holder;

/**
 * Holds a boolean flag.
 * 
 */
public final class FlagHolder {

	/**
	 * Nothing in this class changes the flag after it starts false.
	 */
	private boolean flag = false;

	public FlagHolder() {

	}

}
