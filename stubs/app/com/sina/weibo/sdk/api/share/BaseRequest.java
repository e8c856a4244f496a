// Stand-in for the Weibo share SDK (another app on the device, not to be had here): a share request.
package com.sina.weibo.sdk.api.share;

public class BaseRequest {
    public String transaction;
}
