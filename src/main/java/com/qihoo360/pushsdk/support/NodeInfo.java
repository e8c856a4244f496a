package com.qihoo360.pushsdk.support;

import com.qihoo360.pushsdk.LocalCallback;

/**
 * One app registered with the local push endpoint.
 */
public final class NodeInfo {
    public LocalCallback callback;
    public String packageName;
    public String registerId;
    public String appId;
    public long lastTouched;
    public boolean bound;
}
