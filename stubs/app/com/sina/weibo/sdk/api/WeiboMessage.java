// Stand-in for the Weibo share SDK (another app on the device, not to be had here): a one-object message.
package com.sina.weibo.sdk.api;

public class WeiboMessage {
    public MediaObject mediaObject;
}
