/*
 * Pairs an image with the URL it links to, read from the img and url keys.
 */
package com.qihoo.mall.model;

import org.json.JSONObject;

public final class ImageLink2 {

    public String image;
    public String linkUrl;

    public ImageLink2(JSONObject json) {
        image   = json.optString("img");
        linkUrl = json.optString("url");
    }
}
