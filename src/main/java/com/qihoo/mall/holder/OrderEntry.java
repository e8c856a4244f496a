/*
 * Record of an int type, a CouponListResponse.CouponDetail and a double amount, all set by the
 * constructor and exposed only through getters. The constructor always overwrites type's -1
 * initializer, so getType returns whatever value was passed in.
 */
package com.qihoo.mall.holder;

import com.qihoo.mall.model.CouponListResponse;

/**
 * Holds a type, a coupon detail and an amount.
 * 
 */
public final class OrderEntry {

	private int type = -1;
	private CouponListResponse.CouponDetail method;
	private double amount;

	public OrderEntry(int type, CouponListResponse.CouponDetail method, double amount) {
		this.type = type;
		this.method = method;
		this.amount = amount;
	}

	public final int getType() {
		return type;
	}

	public final CouponListResponse.CouponDetail getMethod() {
		return method;
	}

	public final double getAmount() {
		return amount;
	}

}
