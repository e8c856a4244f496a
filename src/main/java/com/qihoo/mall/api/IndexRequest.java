/*
 * Loads home screen data from "app/index": parseResponse hands off to parseIndexInfo, which runs
 * the base parser, takes the "data" object and wraps it in HomeData.
 */
package com.qihoo.mall.api;

import android.content.Context;
import android.text.TextUtils;

import com.qihoo.mall.model.HomeData;

import org.json.JSONObject;

public final class IndexRequest extends ApiRequest {
    public IndexRequest(Context context) {
        super(context);
    }

    @Override
    public final String requestGet() {
        return "app/index";
    }

    @Override
    public final Object parseResponse(String rawResult) {
        return parseIndexInfo(rawResult);
    }

    private HomeData parseIndexInfo(String rawResult) {
        if (TextUtils.isEmpty(rawResult)) { // 空
            return null;
        }
        JSONObject resultJson = (JSONObject) super.parseResponse(rawResult);
        if (resultJson == null) {
            return null;
        }
        try {
            // A missing or non-object "data" makes getJSONObject throw; the catch below turns
            // that, and any HomeData failure, into null.
            JSONObject dataJson = resultJson.getJSONObject("data");
            if (dataJson == null) {
                return null;
            }
            return new HomeData(dataJson);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
}
