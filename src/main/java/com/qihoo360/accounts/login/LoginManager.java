/*
 * Logs a user in with username, password, head type and an optional captcha, and reports the
 * account, a required follow-up step or a failure to a LoginListener. login validates input on the
 * calling thread, then starts a new Thread that runs a blocking DecryptingRequest, parses an
 * AccountResponse and posts one Message to LoginHandler. The handler runs on the constructor's
 * Looper and maps each what code to one listener callback. The worker thread also stores the
 * header map of the request in responseParams, the only state kept across calls.
 */
package com.qihoo360.accounts.login;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.qihoo360.accounts.api.http.NetworkException;
import com.qihoo360.accounts.request.DecryptingRequest;
import com.qihoo360.accounts.core.login.request.AccountApi;
import com.qihoo360.accounts.core.login.request.ClientCredentials;
import com.qihoo360.accounts.core.login.request.LoginRequest;
import com.qihoo360.accounts.core.login.api.response.AccountResponse;
import com.qihoo360.accounts.core.login.api.response.LoginResponse;
import com.qihoo360.accounts.core.login.model.AccountInfo;
import com.qihoo360.accounts.core.login.listener.LoginListener;
import com.qihoo360.accounts.net.NetworkUtils;

import java.util.Map;

import javax.net.ssl.SSLException;

import org.json.JSONObject;

/**
 * 登录管理器
 */
public final class LoginManager {

	final Context context;
	final AccountApi config;
	final LoginHandler handler;
	private final LoginListener listener;

	/**
	 * Written by the worker thread on each login that reaches the token step and left in place
	 * afterwards; concurrent logins overwrite each other's value.
	 */
	Map<String, String> responseParams;

	public LoginManager(Context context, AccountApi config, Looper looper, LoginListener listener) {
		this.context = context;
		this.config = config;
		this.handler = new LoginHandler(looper);
		this.listener = listener;
		
		// A null listener fails at construction instead of later on the looper thread, where every
		// handler case calls it.
		if (this.listener == null) {
			throw new NullPointerException("listener is Null!");
		}
	}


	/**
     * 登录
     */
    public final void login(String username, final String password, final String captchaId,
            final String captchaText, final String headType) {
        // username must not be null, since trim would throw before any check; the trimmed value
        // becomes account.uid.
        final String uid = username.trim();
        // Checks run in order: network, required fields, then the captcha pair. The first failure
        // posts one message and no thread starts.
        if (!NetworkUtils.isNetworkAvailable(context)) {
            handler.obtainMessage(1, 10001, 20100).sendToTarget();
            return;
        }

        // headType is required like the password; an empty one fails with 10002/20015.
        if (TextUtils.isEmpty(uid) || TextUtils.isEmpty(password)
                || TextUtils.isEmpty(headType)) {
            handler.obtainMessage(1, 10002, 20015).sendToTarget();
            return;
        }

        // Captcha text without an id is rejected. An id without text is accepted and simply sends
        // no captcha.
        if ((captchaId == null || "".equals(captchaId)) && (captchaText != null && !captchaText.equals(""))) {
            // This failure posts arg1 20016 with arg2 0 and no text.
            handler.obtainMessage(1, 20016, 0).sendToTarget();
            return;
        }

        // Each call starts its own thread, because httpRequest.execute returns the body
        // synchronously; nothing here limits or cancels concurrent logins.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    ClientCredentials captcha = null;
                    // The captcha is sent only when both id and text are non-empty; otherwise
                    // null is passed.
                    if ((!TextUtils.isEmpty(captchaId) && !TextUtils.isEmpty(captchaText))) {
                        captcha = new ClientCredentials(captchaId, captchaText);
                    }
                    LoginRequest loginRequest = new LoginRequest(context, config, captcha, uid, password,
                            false, headType);
                    DecryptingRequest httpRequest = new DecryptingRequest(loginRequest);
                    String response = httpRequest.execute();


                    // An empty body and an unparsable body both report 10002/20001.
                    if (TextUtils.isEmpty(response)) {
                        handler
                                .obtainMessage(1, 10002, 20001, null).sendToTarget();
                    } else {
                        AccountResponse baseResponse = new AccountResponse();
                        if (!baseResponse.parse(response)) {
                            handler
                                    .obtainMessage(1, 10002, 20001, null).sendToTarget();
                        } else {
                            // The special codes are tested before the generic non-zero case: 5010
                            // posts what 11, 5011 posts what 12, and 20000 or 20005 post what 13
                            // carrying baseResponse.extra, which the handler reads as a
                            // JSONObject.
                            if (baseResponse.code == 5010) {
                                // 需要验证
                                handler.obtainMessage(11).sendToTarget();
                            } else {
                                if (baseResponse.code == 5011) {
                                    // 需要验证码
                                    handler.obtainMessage(12).sendToTarget();
                                } else if (baseResponse.code == 20000
                                        || baseResponse.code == 20005) {
                                    // 需要激活邮箱
                                    handler.obtainMessage(13, baseResponse.extra).sendToTarget();
                                } else if (baseResponse.code != 0) {
                                    // The whole response is posted so the handler can forward its
                                    // message and extra.
                                    handler
                                            .obtainMessage(1, 10000, baseResponse.code, 
                                                    baseResponse).sendToTarget();
                                } else {
                                    // A zero code without info is treated like an unparsable
                                    // reply.
                                    if (baseResponse.info == null) {
                                        handler.obtainMessage(1, 10002, 20001, 
                                                null).sendToTarget();
                                    } else {
                                        // 从Header里获取Q/T值
                                        responseParams = httpRequest.getRequestHeaders();

                                        if (responseParams == null) {
                                            handler.obtainMessage(1, 10002, 20002, 
                                                    null).sendToTarget();
                                        } else {
                                            // Header tokens are used only when both are non-empty;
                                            // otherwise both are replaced together from the body,
                                            // so a header value and a body value are never mixed.
                                            // Example: header Q set, T empty, body has both: the
                                            // account gets the body pair.
                                            String qid = "";
                                            if (responseParams != null && responseParams.containsKey("Q")) {
                                                qid = responseParams.get("Q");
                                            }
                                            String tid = "";
                                            if (responseParams != null && responseParams.containsKey("T")) {
                                                tid = responseParams.get("T");
                                            }
                                            // Login fails with 20002 only when both the headers
                                            // and the body lack a Q or T. The account below takes
                                            // its tokens from the headers, or else from the body.
                                            if (TextUtils.isEmpty(qid) || TextUtils.isEmpty(tid)) {
                                                String lQid = baseResponse.info.qToken;
                                                String lTid = baseResponse.info.tToken;
                                                if (TextUtils.isEmpty(lQid) || TextUtils.isEmpty(lTid)) {
                                                    // Header和返回内容里都没有Q/T
                                                    handler.obtainMessage(1, 10002, 20002, 
                                                            null).sendToTarget();
                                                    // Returning ends run after this single failure
                                                    // message.
                                                    return;
                                                }
                                                qid = lQid;
                                                tid = lTid;
                                            }


                                            AccountInfo account = new AccountInfo();
                                            account.uid = uid;
                                            // qid is the server's account id, while uid is the
                                            // trimmed username given to login.
                                            account.qid = baseResponse.info.qid;
                                            account.username = baseResponse.info.username;
                                            account.qToken = qid;
                                            account.tToken = tid;
                                            account.loginEmail = baseResponse.info.loginEmail;

                                            account.nickname = baseResponse.info.nickname;
                                            account.avatarFlag = baseResponse.info.avatarFlag != 0;
                                            account.avatarUrl = baseResponse.info.avatarUrl;

                                            // If info.secure is null, the resulting exception is
                                            // caught below and reported as 10001/20106.
                                            account.jsonKey = baseResponse.info.secure.jsonKey;
                                            account.secMobile = baseResponse.info.secure.secMobile;
                                            account.secEmail = baseResponse.info.secEmail;
                                            account.extraJson = baseResponse.info.extraJson;
                                            handler.obtainMessage(0, account)
                                                    .sendToTarget();
                                        }
                                    }
                                }
                            }
                        }
                    }
                } catch (Throwable e) {
                    // Throwables from the request, the parsing or the account building are all
                    // turned into what 1 messages, so a failing thread still reports to the
                    // listener.
                    if (e instanceof NetworkException) {
                        NetworkException ne = (NetworkException) e;
                        int code = ne.getCode();
                        Throwable cause = ne.getCause();

                        // An SSLException cause is reported as 20017 whatever the exception's own
                        // code; other network errors use getCode() with the cause's message, or
                        // null when there is no cause.
                        if (cause instanceof SSLException) {
                            // 证书校验失败
                            handler.obtainMessage(1, 10001,
                                    20017, cause.getMessage()).sendToTarget();
                        } else {
                            handler.obtainMessage(1, 10001,
                                    code, cause != null ? cause.getMessage() : null).sendToTarget();
                        }
                    } else {
                        // Any other throwable, runtime exceptions included, reports 10001/20106
                        // with its own message.
                        handler.obtainMessage(1, 10001,
                                20106, e.getMessage()).sendToTarget();
                    }
                }
            }

        }).start();
    }

    /**
     * The annotation only silences the lint warning; as an inner class the handler keeps a
     * reference to its LoginManager.
     */
    @SuppressLint("HandlerLeak")
    final class LoginHandler extends Handler {

		LoginHandler(Looper looper) {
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
			            // Server failures post the response object; local checks post no object
			            // and the exception paths post a String or null, which reach onFailure
			            // with a null extra.
			            if (msg.obj instanceof LoginResponse) {
			                LoginResponse response = (LoginResponse) msg.obj;
			                listener.onFailure(msg.arg1, msg.arg2, response.message, response.extra);
			            } else {
			                listener.onFailure(msg.arg1, msg.arg2, (String) msg.obj, null);
			            }
			            break;
			        }
			        case 11: {
			            listener.onNeedVerify();
			            break;
			        }
			        case 12: {
			            listener.onNeedCaptcha();
			            break;
			        }
			        case 13: {
			            JSONObject info = (JSONObject) msg.obj;
			            // optString returns an empty string for a missing key, so
			            // onNeedEmailActive gets empty strings rather than null.
			            String loginEmail = info.optString("loginEmail");
                        String mailHostUrl = info.optString("mailHostUrl");
			            listener.onNeedEmailActive(loginEmail, mailHostUrl);
			            break;
			        }
			        default:
			            break;
			}
			super.handleMessage(msg);
		}
    }
}
