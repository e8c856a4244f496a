package com.qihoo360.pushsdk.support;

/**
 * The push SDK's settings.
 */
public final class Config {
    /** The register id this device logs in with. */
    public static String registerId;
    /** The user sent to the address lookup. */
    public static String userId;
    /** Milliseconds between two connection checks. */
    public static int checkInterval = 20 * 1000;
}
