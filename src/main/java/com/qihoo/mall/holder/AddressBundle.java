/*
 * Pairs an AddressItem array with an index into it. The chained setters return this, index starts
 * at 0, and setIndex stores any value as given.
 */
package com.qihoo.mall.holder;

import com.qihoo.mall.model.AddressItem;

/**
 * Holds an array of addresses and an index.
 * 
 */
public final class AddressBundle {

	AddressItem[] items;
	private int index = 0;

	public final int getIndex() {
		return index;
	}

	public final AddressBundle setIndex(int index) {
		this.index = index;
		return this;
	}

	public final AddressBundle setItems(AddressItem[] items) {
		this.items = items;
		return this;
	}

	public final AddressItem[] getItems() {
		return items;
	}

}
