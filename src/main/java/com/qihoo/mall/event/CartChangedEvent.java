package com.qihoo.mall.event;

/**
 * The cart changed: the cart list reloads, and the badge follows.
 * 
 */
public final class CartChangedEvent {

	/**
	 * Has no state; instances differ only by identity.
	 */
	public CartChangedEvent() {
	}

}
