package com.qihoo.mall.holder;

/**
 * An empty marker class.
 * 
 */
public final class EmptyHolderH {

	/**
	 * Has no state; instances differ only by identity.
	 */
	public EmptyHolderH() {
	}

}
