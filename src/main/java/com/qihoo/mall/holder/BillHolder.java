/*
 * Carries one BillInfo, set in the constructor and read back through getBill.
 */
package com.qihoo.mall.holder;

import com.qihoo.mall.model.BillInfo;

/**
 * Holds a bill.
 * 
 */
public final class BillHolder {

	private BillInfo bill;

	public BillHolder(BillInfo bill) {
		this.bill = bill;
	}
	
	public final BillInfo getBill() {
		return bill;
	}
}
