/*
 * Sends any named API call with the given parameters and delivers the parsed BaseResponse, with
 * its request and response headers attached, to a RequestListener. request checks the network,
 * wraps name and params in a GenericRequest run by a CookieHttpRequest, and the callbacks post
 * what 0 or 1 messages. RequestHandler handles those messages on the constructor's looper and
 * calls the listener.
 */
package com.qihoo360.accounts.login;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.qihoo360.accounts.common.Constants;
import com.qihoo360.accounts.request.CookieHttpRequest;
import com.qihoo360.accounts.core.login.request.AccountApi;
import com.qihoo360.accounts.core.login.request.GenericRequest;
import com.qihoo360.accounts.core.login.api.response.BaseResponse;
import com.qihoo360.accounts.core.login.listener.RequestListener;
import com.qihoo360.accounts.net.NetworkUtils;

import java.util.ArrayList;
import java.util.Map;

import org.apache.http.NameValuePair;

/**
 * HTTP请求器
 */
public final class HttpRequester {

	private final Context context;
	private final AccountApi config;
	final RequestHandler handler;

	private final RequestListener listener;

	public HttpRequester(Context context, AccountApi config, Looper looper,
			RequestListener listener) {
		this.context = context;
		this.config = config;
		this.handler = new RequestHandler(looper);
		this.listener = listener;
	}


    /**
     * Passes a null type, so the response type label is not set.
     */
    public final void request(String methodName, ArrayList<NameValuePair> params) {
        request(methodName, params, null);
    }

    /**
     * 通用的HTTP请求接口
     */
	public final void request(final String name,
			final ArrayList<NameValuePair> params, final String type) {
		// 首先判定网络是否连接
		if (!NetworkUtils.isNetworkAvailable(context)) {
			// Network availability is the only local check; name and params are passed on
			// unchecked.
			handler.obtainMessage(1, 10001, 20100, "网络异常，连接服务器时出错")
					.sendToTarget();
			return;
		}

		// 未指定响应类型
		final Constants.ResponseType responseType = null;
		GenericRequest req = new GenericRequest(context, config, name, params, null);
		new CookieHttpRequest(req) {
            @Override
            protected void onSuccess(String response) {
                BaseResponse entity;
                if (responseType == null) {
                    entity = new BaseResponse();
                } else {
                    entity = new BaseResponse(responseType);
                }

                if (type != null) {
                    entity.setType(type);
                }

                // 获取请求和响应的Header
                Map<String, String> reqParams = getRequestHeaders();
                Map<String, String> respParams = getResponseHeaders();
                entity.setRequestHeaders(reqParams);
                entity.setResponseHeaders(respParams);

                // 解析失败，或者Code值不为0都视为失败
                if (!entity.parse(response) || entity.code != 0) {
                    int code = entity.code;
                    // The entity is posted so the handler can take its message as failure text;
                    // arg2 is the server code, or whatever parse left when parsing failed.
                    handler.obtainMessage(1, 10000, code,
                            entity).sendToTarget();
                    return;
                }

                handler.obtainMessage(0, entity).sendToTarget();
            }

            @Override
            public void onError(int httpCode) {
                handler.obtainMessage(1, 10001, httpCode,
                        "请求异常").sendToTarget();
            }
        }.execute();
	}

	final class RequestHandler extends Handler {

		RequestHandler(Looper looper) {
			super(looper);
		}

		@Override
		public final void handleMessage(Message msg) {
		    
			switch (msg.what) {
                case 0: {
                    listener.onSuccess((BaseResponse) msg.obj);
                    break;
                }
                case 1: {
                    // BaseResponse objects come from onSuccess; String objects come from the
                    // network check and onError.
                    if (msg.obj instanceof BaseResponse) {
                        BaseResponse response = (BaseResponse) msg.obj;
                        listener.onFailure(msg.arg1, msg.arg2, response.message);
                    } else {
                        listener.onFailure(msg.arg1, msg.arg2, (String) msg.obj);
                    }
                    break;
                }
                default:
                    break;
			}

			super.handleMessage(msg);
		}
	}
}
