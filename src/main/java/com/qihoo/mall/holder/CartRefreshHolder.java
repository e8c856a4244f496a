package com.qihoo.mall.holder;

/**
 * Asks for the cart list to be reloaded.
 * 
 */
public final class CartRefreshHolder {

	/**
	 * Has no state; instances differ only by identity.
	 */
	public CartRefreshHolder() {
	}

}
