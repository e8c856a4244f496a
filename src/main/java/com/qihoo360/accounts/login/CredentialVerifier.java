/*
 * Verifies a user's Q/T credentials by requesting the account's user info, and turns the reply
 * into an AccountInfo delivered through VerifyListener. verify runs local checks, then starts a
 * CookieHttpRequest whose onSuccess or onError posts a Message to VerifyHandler. The handler is
 * bound to the constructor's Looper and maps what 0, 1 and 2 to onSuccess, onFailure and
 * onNeedVerify on that Looper's thread. verify reads accountType when it builds the request, so
 * setAccountType must be called first for the type to be sent.
 */
package com.qihoo360.accounts.login;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.qihoo360.accounts.request.CookieHttpRequest;
import com.qihoo360.accounts.core.login.request.AccountApi;
import com.qihoo360.accounts.core.login.request.UserInfoRequest;
import com.qihoo360.accounts.core.login.api.response.AccountResponse;
import com.qihoo360.accounts.core.login.model.AccountInfo;
import com.qihoo360.accounts.core.login.listener.VerifyListener;
import com.qihoo360.accounts.net.NetworkUtils;

import java.util.Map;

/**
 * Token校验器
 */
public final class CredentialVerifier {

    // 账户类型
    private String accountType = null;

    private final Context context;
    private final AccountApi config;
    private final VerifyHandler handler;
    private final VerifyListener listener;

    /**
     * Every outcome, including the early failures inside verify, goes through the handler, so
     * listener callbacks arrive later on the given looper's thread, not inside the verify call.
     */
    public CredentialVerifier(Context context, AccountApi config, Looper looper, VerifyListener listener) {
        this.context = context;
        this.config = config;
        this.handler = new VerifyHandler(looper);
        this.listener = listener;
    }

    public final void setAccountType(String accountType) {
        this.accountType = accountType;
    }

    /**
     * 校验Token
     */
    public final void verify(String uid, final String qid, final String token) {
        // uid is only trimmed and copied into the result; the request itself is built from qid and
        // token. A null uid throws NullPointerException here, before any check.
        final String trimmedUid = uid.trim();

        // Network is checked before the uid, so with no network an empty uid still reports
        // 10001/20100.
        if (!NetworkUtils.isNetworkAvailable(context)) {
            handler.obtainMessage(1, 10001, 20100)
                    .sendToTarget();
            return;
        }

        if (TextUtils.isEmpty(trimmedUid)) {
            handler.obtainMessage(1, 10002, 20015).sendToTarget();
            return;
        }



        UserInfoRequest req = null;
        // A null or empty type selects the four-argument constructor, so no blank type is sent.
        if(!TextUtils.isEmpty(accountType)){
            req = new UserInfoRequest(context, config, qid, token, accountType);
        }else {
            req = new UserInfoRequest(context, config, qid, token);
        }

        new CookieHttpRequest(req) {

            @Override
            public void onError(int httpCode) {
                // HTTP failures post no message object, so onFailure receives null text.
                handler.obtainMessage(1, 10001, httpCode, null)
                        .sendToTarget();
            }

            @Override
            protected void onSuccess(String response) {
                AccountResponse baseResponse = new AccountResponse();
                // Any parse failure or non-zero code ends here; after a parse failure arg2 is
                // whatever code the parser left. Only code 1042 becomes what 2, with the server
                // message reused as the email (null when empty).
                if (!(baseResponse.parse(response) && baseResponse.code == 0)) {
                    if (baseResponse.code == 1042) {
                        String email = !TextUtils.isEmpty(baseResponse.message) ? baseResponse.message : null;
                        handler.obtainMessage(2, email).sendToTarget();
                    } else {
                        int code = baseResponse.code;
                        String message = !TextUtils.isEmpty(baseResponse.message) ? baseResponse.message : null;
                        handler.obtainMessage(1, 10000, code,
                                message).sendToTarget();
                    }
                    return;
                }
                // 从Header里获取Q/T值(如果不带，则用返回的或传入的Token)
                String finalQToken = "";
                String finalTToken = "";

                // Header values are kept only if both Q and T are non-empty. Otherwise, when info
                // exists, the body's pair replaces both, or, if either body token is empty, the
                // qid and token passed to verify do. Example: header Q set, T missing, body has
                // both: both come from the body and the header Q is dropped.
                Map<String, String> reponseHeaders = getRequestHeaders();
                if (reponseHeaders != null && reponseHeaders.containsKey("Q")) {
                    finalQToken = reponseHeaders.get("Q");
                }

                if (reponseHeaders != null && reponseHeaders.containsKey("T")) {
                    finalTToken = reponseHeaders.get("T");
                }

                if (baseResponse.info != null && (TextUtils.isEmpty(finalQToken) || TextUtils.isEmpty(finalTToken))) {
                    String lQid = baseResponse.info.qToken;
                    String lTid = baseResponse.info.tToken;

                    // Q/T都是有效的
                    if (!(TextUtils.isEmpty(lQid) || TextUtils.isEmpty(lTid))) {
                        finalQToken = lQid;
                        finalTToken = lTid;
                    } else {
                        finalQToken = qid;
                        finalTToken = token;
                    }
                }


                // 没有有效的qid
                if (baseResponse.info == null || TextUtils.isEmpty(baseResponse.info.qid)) {
                    handler.obtainMessage(1, 10002,
                            20002, null).sendToTarget();
                    return;
                }

                AccountInfo info = new AccountInfo();
                info.username = baseResponse.info.username;
                info.loginEmail = baseResponse.info.loginEmail;
                // qid here is the server's value and may differ from the qid that was sent.
                info.uid = trimmedUid;
                info.qid = baseResponse.info.qid;
                info.qToken = finalQToken;
                info.tToken = finalTToken;

                info.nickname = baseResponse.info.nickname;
                info.loginEmail = baseResponse.info.loginEmail;
                info.avatarFlag = baseResponse.info.avatarFlag != 0;
                info.avatarUrl = baseResponse.info.avatarUrl;

                info.jsonKey = baseResponse.info.secure.jsonKey;
                info.secMobile = baseResponse.info.secure.secMobile;
                info.secEmail = baseResponse.info.secEmail;
                info.extraJson = baseResponse.info.extraJson;

                handler.obtainMessage(0, info).sendToTarget();
            }
        }.execute();
    }

    private final class VerifyHandler extends Handler {
        VerifyHandler(Looper looper) {
            super(looper);
        }

        @Override
        public final void handleMessage(Message msg) {

            switch (msg.what) {
                case 0: {
                    listener.onSuccess((AccountInfo) msg.obj);
                    break;
                }
                case 1: {
                    // Only a String object is passed on as text; the early checks and onError give
                    // null.
                    String message = (msg.obj != null && msg.obj instanceof String) ? (String) msg.obj : null;
                    listener.onFailure(msg.arg1, msg.arg2, message);
                    break;
                }
                case 2: {
                    // Null when the server sent an empty message with code 1042.
                    String email = (String) msg.obj;
                    listener.onNeedVerify(email);
                    break;
                }
                default:
                    break;
            }

            super.handleMessage(msg);
        }
    }
}
