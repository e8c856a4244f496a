/*
 * Holds one reported event: its name, page, numeric type, an extras map, an optional duration, and
 * a creation time taken from System.currentTimeMillis when the object is built. Fields are set
 * only in the constructor, and equals and hashCode use all six, so records with identical data
 * made in different milliseconds are unequal.
 */
package com.qihoo.sdk.report.event;

import java.util.HashMap;

public final class EventRecord {
	private long timestamp;
	private String name;
	private String page;
	private int type;
	private HashMap extras;
	private Long durationMs;

	public EventRecord(String name, String page, HashMap tmpdata, int type,
			Long duration) {
		// The private constructor never reads the byte argument. The duration may be null.
		this(name, page, tmpdata, type, duration, (byte) 0);
	}

	private EventRecord(String name, String page, HashMap tmpdata, int type,
			Long duration, byte b) {
		this.name = name;
		this.page = page;
		this.type = type;
		this.timestamp = System.currentTimeMillis();
		// The caller's map is kept by reference, so later changes to it show up in getExtras,
		// equals and hashCode.
		this.extras = tmpdata;
		this.durationMs = duration;
	}

	public final long getTimestamp() {
		return this.timestamp;
	}

	public final String getName() {
		return this.name;
	}

	public final String getPage() {
		return this.page;
	}

	public final int getType() {
		return this.type;
	}

	public final Long getDuration() {
		return this.durationMs;
	}

	@Override
	public final boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		EventRecord other = (EventRecord) obj;
		if (this.type != other.type)
			return false;
		// Nullable fields match only when both are null or when they are equal by equals.
		if (this.durationMs == null) {
			if (other.durationMs != null)
				return false;
		} else if (!this.durationMs.equals(other.durationMs))
			return false;
		if (this.extras == null) {
			if (other.extras != null)
				return false;
		} else if (!this.extras.equals(other.extras))
			return false;
		if (this.name == null) {
			if (other.name != null)
				return false;
		} else if (!this.name.equals(other.name))
			return false;
		if (this.page == null) {
			if (other.page != null)
				return false;
		} else if (!this.page.equals(other.page))
			return false;
		if (this.timestamp != other.timestamp)
			return false;
		return true;

	}

	public final HashMap getExtras() {
		return this.extras;
	}

	/**
	 * Combines the same six fields as equals with multiplier 31, so equal records hash alike. For
	 * type 0 with every other field null or 0, the steps give 31, 961, 29791, 923521, 28629151 and
	 * 887503681.
	 */
	@Override
	public final int hashCode() {
		int result = 1;
		Object localObject = Integer.valueOf(this.type);
		result = 31 * result + ((Integer) localObject).hashCode();
		result = 31 * result + (this.durationMs == null ? 0 : this.durationMs.hashCode());
		result = 31
				* result
				+ (this.name == null ? 0 : this.name.hashCode());
		result = 31
				* result
				+ (this.page == null ? 0 : this.page
						.hashCode());
		result = 31
				* result
				+ (this.extras == null ? 0 : this.extras
						.hashCode());
		Long localLong = Long.valueOf(this.timestamp);
		result = 31 * result + localLong.hashCode();
		return result;
	}
}
