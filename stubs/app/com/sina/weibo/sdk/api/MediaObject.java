// Stand-in for the Weibo share SDK (another app on the device, not to be had here): what a Weibo message carries.
package com.sina.weibo.sdk.api;

public class MediaObject {
}
