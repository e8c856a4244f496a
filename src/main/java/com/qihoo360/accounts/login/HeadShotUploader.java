/*
 * Uploads a new head-shot image for a user identified by a Q/T pair and reports the resulting URL
 * and tokens through ErrorCallback. uploadHeadShot validates arguments and network, sends Q and T
 * as headers together with a head_type parameter, and hands the stream and dataInfo to a
 * NetworkTask. The task's callbacks post messages that HeadShotHandler turns into onNotify or
 * onFailure on the constructor's looper.
 */
package com.qihoo360.accounts.login;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.qihoo360.accounts.common.Constants;
import com.qihoo360.accounts.request.NetworkTask;
import com.qihoo360.accounts.core.login.request.AccountApi;
import com.qihoo360.accounts.core.login.request.GenericRequest;
import com.qihoo360.accounts.core.login.api.response.BaseResponse;
import com.qihoo360.accounts.core.login.listener.ErrorCallback;
import com.qihoo360.accounts.net.NetworkUtils;

import java.io.DataInputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * 头像修改
 */
public final class HeadShotUploader {

    // 标识符
    private final String headShotType = "head_shot";

    private final Context context;
    private final AccountApi config;
    private final HeadShotHandler handler;
    private final ErrorCallback listener;

    public HeadShotUploader(Context context, AccountApi config, Looper looper, ErrorCallback listener) {
        this.context = context;
        this.config = config;
        this.handler = new HeadShotHandler(looper);
        this.listener = listener;
    }

    /**
     * 修改头像
     */
    public final void uploadHeadShot(final String qid, final String t, final String imei,
            DataInputStream file, String dataInfo) {
        // 参数检查
        if (qid == null || t == null || imei == null || file == null || dataInfo == null) {
            // Only null is rejected; empty strings pass and are sent as they are.
            handler.obtainMessage(1, 10002, 20015, "无效的参数").sendToTarget();
            return;
        }

        // 检查网络
        if (!NetworkUtils.isNetworkAvailable(context)) {
            handler.obtainMessage(1, 10001, 20100, "网络异常，连接服务器时出错").sendToTarget();
            return;
        }

        // 以Header的形式传递Q/T
        final Map<String, String> headers = new HashMap<String, String>();
        // The same headers map is given to both GenericRequest and NetworkTask.
        headers.put("Q", qid);
        headers.put("T", t);

        ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
        // The imei argument is sent as the head_type value.
        params.add(new BasicNameValuePair("head_type", imei));
        GenericRequest req = new GenericRequest(context, config, "UserIntf.modifyUserHeadShot", params,
                headers);

        final NetworkTask task = new NetworkTask(headers, file, dataInfo, req) {

            @Override
            protected void onSuccess(String response) {
                // The response is tagged head_shot and given the task's response headers before
                // parsing, so the handler can later read Q, T and the URL from this object.
                BaseResponse resp = new BaseResponse(Constants.ResponseType.RESPONSE_STRING);
                resp.setType(headShotType);
                resp.setRequestHeaders(getResponseHeaders());

                // 解析失败或者结果失败
                if (!resp.parse(response) || resp.code != 0) {
                    int code = resp.code;
                    // The whole response is posted so the handler can use resp.message as the
                    // failure text; arg2 is the parsed code, or whatever parse left on failure.
                    handler.obtainMessage(1, 10000, code,
                            resp).sendToTarget();
                    return;
                }

                // 成功
                handler.obtainMessage(0, resp).sendToTarget();
            }

            @Override
            public void onError(int httpCode) {
                // HTTP failures carry a fixed String, which the handler's else branch forwards.
                handler.obtainMessage(1, 10001, httpCode,
                        "请求异常").sendToTarget();
            }
        };
        task.execute();
    }

    private final class HeadShotHandler extends Handler {

        HeadShotHandler(Looper looper) {
            super(looper);
        }

        @Override
        public final void handleMessage(Message msg) {

            switch (msg.what) {
                case 0: {
                    // 获取返回的Q/T
                    BaseResponse resp = (BaseResponse) msg.obj;
                    // Both values come from resp.getParams() and are cast to String; a missing key
                    // gives null.
                    String qid = (String) resp.getParams().get("Q");
                    String t = (String) resp.getParams().get("T");

                    listener.onNotify(resp.getUrl(), qid, t);
                    break;
                }
                case 1: {
                    // Failures from onSuccess carry a BaseResponse, while the local checks and
                    // onError carry a String.
                    if (msg.obj instanceof BaseResponse) {
                        BaseResponse resp = (BaseResponse) msg.obj;
                        listener.onFailure(msg.arg1, msg.arg2, resp.message);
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
