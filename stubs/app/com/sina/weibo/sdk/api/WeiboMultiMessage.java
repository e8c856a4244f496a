// Stand-in for the Weibo share SDK (another app on the device, not to be had here): a text, image and page message.
package com.sina.weibo.sdk.api;

public class WeiboMultiMessage {
    public TextObject textObject;
    public ImageObject imageObject;
    public MediaObject mediaObject;
}
