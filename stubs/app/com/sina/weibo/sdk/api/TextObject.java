// Stand-in for the Weibo share SDK (another app on the device, not to be had here): a text to share.
package com.sina.weibo.sdk.api;

public class TextObject extends MediaObject {
    public String text;
}
