package com.qihoo.mall.holder;

/**
 * The orders changed (made, paid, cancelled or finished): order and coupon lists reload.
 * 
 */
public final class RefreshEvent {

	/**
	 * Has no state; instances differ only by identity.
	 */
	public RefreshEvent() {
	}

}
