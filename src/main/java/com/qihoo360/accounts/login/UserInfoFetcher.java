/*
 * After an email activation, asks the server for the account through ActiveEmailRequest and
 * reports only success or failure to an EmailActiveListener. fetchUserInfo checks the network and
 * the username, then runs a CookieHttpRequest whose callbacks post what 0 or 1 messages to
 * UserInfoHandler on the constructor's looper. The header map posted on success goes no further,
 * because the listener's onSuccess takes no arguments.
 */
package com.qihoo360.accounts.login;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.qihoo360.accounts.request.CookieHttpRequest;
import com.qihoo360.accounts.core.login.request.AccountApi;
import com.qihoo360.accounts.core.login.request.ActiveEmailRequest;
import com.qihoo360.accounts.core.login.api.response.LoginResponse;
import com.qihoo360.accounts.core.login.listener.EmailActiveListener;
import com.qihoo360.accounts.net.NetworkUtils;

import java.util.Map;

/**
 * 根据邮箱激活后获取用户信息
 */
public final class UserInfoFetcher {

    private final Context context;
    private final AccountApi config;
    private final UserInfoHandler handler;

    private final EmailActiveListener listener;

    public UserInfoFetcher(Context context, AccountApi config, Looper looper, EmailActiveListener listener) {
        this.context = context;
        this.config = config;
        this.handler = new UserInfoHandler(looper);
        this.listener = listener;
    }

    public final void fetchUserInfo(String username, String currentloginProxy) {
        // A null username throws NullPointerException here, before the network check.
        username = username.trim();
        if (!NetworkUtils.isNetworkAvailable(context)) {
            handler.obtainMessage(1, 10001, 20100).sendToTarget();
            return;
        }

        if (TextUtils.isEmpty(username)) {
            handler.obtainMessage(1, 10002, 20015).sendToTarget();
            return;
        }

        // The trimmed username is sent with an empty string in the fourth argument and
        // currentloginProxy passed through unchanged.
        ActiveEmailRequest req = new ActiveEmailRequest(context, config, username, "", currentloginProxy);

        new CookieHttpRequest(req) {
            @Override
            public void onError(int httpCode) {
                // HTTP errors post no message object, so onFailure receives null text.
                handler.obtainMessage(1, 10001, httpCode, null)
                        .sendToTarget();

            }

            @Override
            protected void onSuccess(String response) {
                LoginResponse baseResponse = new LoginResponse();
                // A parse failure or non-zero code reports 10000 with the server message, or null
                // when it is empty; after a parse failure arg2 is whatever code the parser left.
                if (!(baseResponse.parse(response) && baseResponse.code == 0)) {
                    int code = baseResponse.code;
                    String message = !TextUtils.isEmpty(baseResponse.message) ? baseResponse.message : null;
                    handler.obtainMessage(1, 10000, code,
                            message).sendToTarget();
                    return;
                }

                // The headers travel as the message object, but the handler does not read it.
                Map<String, String> params = getRequestHeaders();
                handler.obtainMessage(0, params).sendToTarget();
            }
        }.execute();
    }

    private final class UserInfoHandler extends Handler {

        UserInfoHandler(Looper looper) {
            super(looper);
        }

        @Override
        public final void handleMessage(Message msg) {

            switch (msg.what) {
                case 0: {
                    listener.onSuccess();
                    break;
                }
                case 1: {
                    // Only a String object becomes the failure text; the early checks and onError
                    // give null.
                    String message = (msg.obj != null && msg.obj instanceof String) ? (String) msg.obj : null;
                    listener.onFailure(msg.arg1, msg.arg2, message);
                    break;
                }
                default:
                    break;
            }

            super.handleMessage(msg);
        }
    }
}
