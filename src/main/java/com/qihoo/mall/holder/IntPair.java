/*
 * Carries two ints fixed at construction, read through getFirst and getSecond, with no setters.
 */
package com.qihoo.mall.holder;

/**
 * Holds two int values.
 * 
 */
public final class IntPair {

	private int first;
	private int second;

	public IntPair(int first, int second) {
		this.first = first;
		this.second = second;
	}

	public final int getSecond() {
		return second;
	}

	public final int getFirst() {
		return first;
	}

}
