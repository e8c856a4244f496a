// Stand-in for the WeChat share SDK (another app on the device, not to be had here): a text to share.
package com.tencent.mm.sdk.modelmsg;

public class WXTextObject implements WXMediaMessage.IMediaObject {
    public String text;
}
