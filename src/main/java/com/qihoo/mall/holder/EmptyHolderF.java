package com.qihoo.mall.holder;

/**
 * An empty marker class.
 * 
 */
public final class EmptyHolderF {

	/**
	 * Has no state; instances differ only by identity.
	 */
	public EmptyHolderF() {
	}

}
