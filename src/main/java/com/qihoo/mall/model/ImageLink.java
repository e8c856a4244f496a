/*
 * Pairs an image URL and a link URL read from "360mx_img" and "360mx_url", each "" when missing.
 */
package com.qihoo.mall.model;

import org.json.JSONObject;

/**
 * 图片链接
 */
public final class ImageLink {

    public String imageUrl;
    public String linkUrl;

    public ImageLink(JSONObject json) {
        imageUrl = json.optString("360mx_img");
        linkUrl = json.optString("360mx_url");
    }


}
