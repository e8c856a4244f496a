package com.qihoo.mall.holder;

/**
 * Asks for the cart badge to be refreshed.
 * 
 */
public final class CartNumHolder {

	/**
	 * Has no state; instances differ only by identity.
	 */
	public CartNumHolder() {
	}

}
