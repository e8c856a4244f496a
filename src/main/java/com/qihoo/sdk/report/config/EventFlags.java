/*
 * Wraps a 64-bit mask of report-control bits: only a mask of -1, with every bit set, counts as
 * enabled, and isFlagSet tests one bit position.
 */
package com.qihoo.sdk.report.config;

public final class EventFlags {
    private Boolean enabled = false;
    private long flags;

    public EventFlags() {
        this.enabled  = true;
    }

    public EventFlags(long flags) {
        this.flags = flags;
        // For example, 0b101 is not enabled here, so callers test its bits one by one.
        this.enabled = (flags == -1);
    }

    public final Boolean isEnabled() {
        return this.enabled;
    }

    public final boolean isFlagSet(int which) {
        boolean result = false;
        if (which <= 63) {
            long w = 1L << which;
            boolean set = (w & this.flags) > 0;
            result = set;
        }
        return result;
    }

    public final long getFlags() {
        return this.flags;
    }

    @Override
    public final String toString() {
        return Long.toBinaryString(this.flags);
    }
}
