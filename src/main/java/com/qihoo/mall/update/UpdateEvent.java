/*
 * Carries the update type that UpdateManager posts over EventBus after each successful update
 * check.
 */
package com.qihoo.mall.update;

public final class UpdateEvent {

	public UpdateEvent(int type) {
		this.type = type;
	}

	private int type;

	public int getType() {
		return type;
	}
}
