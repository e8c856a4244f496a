/*
 * Wraps one AddressItem fixed at construction; there is no setter, and null is accepted.
 */
package com.qihoo.mall.holder;

import com.qihoo.mall.model.AddressItem;

/**
 * Holds an {@link AddressItem} instance.
 * 
 */
public final class AddressHolder {

	private AddressItem address;

	public AddressHolder(AddressItem address) {
		this.address = address;
	}

	public final AddressItem getAddress() {
		return address;
	}

}
