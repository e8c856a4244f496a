/*
 * Posts user feedback text and a contact to "app/feed", with an MD5 signature computed over those
 * fields and the shared d and r values.
 */
package com.qihoo.mall.api;

import android.content.Context;
import android.text.TextUtils;

import com.qihoo360.accounts.common2.Md5Utils;

import java.util.Map;

public final class FeedbackRequest extends ApiRequest {
    private String content;
    private String contact;

    public FeedbackRequest(Context context, String content, String contact) {
        super(context, "请求中", "请稍后");

        this.content = content;
        this.contact = contact;
    }

    @Override
    public final String requestGet() {
        return "app/feed";
    }
    
    @Override
    public final Object parseResponse(String content) {
        return (TextUtils.isEmpty(content)) ? null : super.parseResponse(content);
    }

    @Override
    public final Map<String, String> getParams() {
        Map<String, String> params = super.getParams();
        params.put("content", content);
        params.put("contact", contact);
        // c is md5Hex of the fixed prefix followed by d, r, content and contact. A null or empty
        // content or contact adds nothing. d and r are read back from this map, so they match the
        // values sent.
        params.put("c", Md5Utils.md5Hex(new StringBuilder("YOUR_SIGN_KEY").append(params.get("d")).append(params.get("r"))
                .append(TextUtils.isEmpty(this.content) ? "" : this.content)
                .append(TextUtils.isEmpty(this.contact) ? "" : this.contact)
                .toString()));
        return params;
    }

}
