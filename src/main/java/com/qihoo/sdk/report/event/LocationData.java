package com.qihoo.sdk.report.event;

/**
 * The last known position, as text; null where there is none.
 */
public final class LocationData {
    public String latitude;
    public String longitude;
}
