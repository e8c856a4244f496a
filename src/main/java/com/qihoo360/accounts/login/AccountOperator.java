/*
 * Runs password login and token requests and reports each outcome to a ResultCallback through
 * messages posted to a handler on the given looper. login and requestAuthToken both build a
 * RegisterRequest through createRequest, run it with a CookieHttpRequest, parse the reply and post
 * one message code per outcome. Checks that fail before any network call post an error at once,
 * and then no request is made. handleMessage maps each message code back to one listener method,
 * so the listener is only called on the looper's thread.
 */
package com.qihoo360.accounts.login;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.qihoo360.accounts.request.CookieHttpRequest;
import com.qihoo360.accounts.core.login.request.AccountApi;
import com.qihoo360.accounts.core.login.request.ClientCredentials;
import com.qihoo360.accounts.core.login.request.RegisterRequest;
import com.qihoo360.accounts.common.login.api.response.LoginResponse2;
import com.qihoo360.accounts.common.login.api.response.TokenResponse;
import com.qihoo360.accounts.core.login.listener.RegisterListener;
import com.qihoo360.accounts.core.login.listener.ResultCallback;
import com.qihoo360.accounts.core.login.model.AccountInfo;
import com.qihoo360.accounts.net.NetworkUtils;

import java.util.Map;

public final class AccountOperator {

  private final Context context;

  private final AccountApi session;

  /**
   * Bound to the looper passed in, so handleMessage and every listener call run on that looper's
   * thread, not on the thread that delivers the HTTP result.
   */
  private final OperationHandler handler;

  private ResultCallback resultListener;

  public AccountOperator(Context context, AccountApi session,
                         Looper looper, ResultCallback resultListener) {

    this.context = context;
    this.session = session;
    this.handler = new OperationHandler(looper);
    this.resultListener = resultListener;
  }

  private final class OperationHandler extends Handler {

    OperationHandler(Looper looper) {
      super(looper);
    }

    @Override
    public final void handleMessage(Message msg) {
      // Message codes: 0 carries an AccountInfo, 1 an error with its category in arg1, its code in
      // arg2 and an optional text in obj, 2 a token, 11 a finish and 12 a warning laid out like an
      // error.
      switch (msg.what) {
        case 0:
          resultListener.onSuccess((AccountInfo) msg.obj);
          break;
        case 1:
          resultListener.onError(msg.arg1, msg.arg2,
              msg.obj != null && (msg.obj instanceof String) ? (String) msg.obj : null);
          break;
        // The listener must be a RegisterListener here or the cast fails; only requestAuthToken
        // posts code 2.
        case 2:
          ((RegisterListener) resultListener).onAuthToken(
              msg.obj != null && (msg.obj instanceof String) ? (String) msg.obj : null);
          break;
        case 11:
          resultListener.onFinish();
          break;
        case 12:
          resultListener.onWarning(msg.arg1, msg.arg2,
              msg.obj != null && (msg.obj instanceof String) ? (String) msg.obj : null);
          break;
      }

      super.handleMessage(msg);
    }

  }

  /**
   * Returns null after posting an error message when the request can't be built, so callers must
   * check for null before executing. No network gives category 10001 with code 20100, and an empty
   * user name or password gives 10002 with 20015.
   */
  private final RegisterRequest createRequest(String userName, String password, String clientId,
      String clientSecret, boolean isAuthTokenWoPhone) {
    RegisterRequest request = null;

    if (!NetworkUtils.isNetworkAvailable(context)) {
      this.handler.obtainMessage(
          1, 10001, 20100)
          .sendToTarget();
    } else {
      if (TextUtils.isEmpty(userName) || TextUtils.isEmpty(password)) {
        this.handler.obtainMessage(
            1, 10002, 20015)
            .sendToTarget();
      } else {
        ClientCredentials credentials = null;

        // Client credentials are attached only when both the id and the secret are non-empty; if
        // either is missing the request is built with null credentials.
        if (!TextUtils.isEmpty(clientId) && !TextUtils.isEmpty(clientSecret)) {
          credentials = new ClientCredentials(clientId, clientSecret);
        }

        request = new RegisterRequest(context, session, credentials);
        request.setPasswordCredentials(userName, password, isAuthTokenWoPhone, "");
      }
    }

    return request;
  }

  /**
   * 执行登录操作
   */
  public final void login(final String userName, String password, String clientId,
      String clientSecret) {
    // trim requires a non-null userName; because account is then never null, each account == null
    // test below is always false.
    final String account = userName.trim();
    RegisterRequest request = createRequest(account, password, clientId, clientSecret, false);
    if (request != null) {
      new CookieHttpRequest(request) {

        @Override
        public void onError(int errorCode) {
          handler.obtainMessage(
              1, 10001, errorCode, null)
              .sendToTarget();
        }

        @Override
        protected void onSuccess(String result) {
          LoginResponse2 response = new LoginResponse2();
          // Success needs a parsed reply with errno 0 and also both "Q" and "T" values in the
          // header map and a non-empty qid; any of these missing posts error 10002 with 20002.
          if (response.parse(result) && response.errno == 0) {
            Map<String, String> headers = getRequestHeaders();
            String Q = "";
            String T = "";
            if (headers != null && headers.containsKey("Q")) {
              Q = headers.get("Q");
            }
            if (headers != null && headers.containsKey("T")) {
              T = headers.get("T");
            }

            if (TextUtils.isEmpty(Q) || TextUtils.isEmpty(T)) {
              handler.obtainMessage(
                  1, 10002, 20002, null)
                  .sendToTarget();
            } else {
              if (response.data == null || TextUtils.isEmpty(response.data.qid)) {
                handler.obtainMessage(
                    1, 10002, 20002, null)
                    .sendToTarget();

                return;
              }

              String qid = response.data.qid;

              AccountInfo accountInfo = new AccountInfo();
              accountInfo.uid = account;
              accountInfo.username = response.data.username;
              accountInfo.loginEmail = response.data.loginEmail;
              accountInfo.qid = qid;
              accountInfo.qToken = Q;
              accountInfo.tToken = T;
              accountInfo.nickname = response.data.nickname;
              accountInfo.avatarFlag = response.data.avatarFlag != 0;
              accountInfo.avatarUrl = response.data.avatarUrl;
              accountInfo.extraJson = response.data.extraJson;

              // The Q and T header values are stored as the account's tokens, and uid is the
              // trimmed name that was typed, not a value from the reply.
              handler.obtainMessage(0, accountInfo)
                  .sendToTarget();
            }
          } else if (account == null || response.errno != 5010) {
            if (account == null || response.errno != 5011) {
              int errorCode = account != null ? response.errno : 0;
              // An empty or null errmsg is sent as "", so the listener gets a non-null text on
              // this path.
              String errorMsg = account != null && !TextUtils.isEmpty(response.errmsg) ? response.errmsg : "";

              handler.obtainMessage(
                  1, 10000, errorCode, errorMsg)
                  .sendToTarget();
            } else {
              handler.obtainMessage(
                  12, 10000, response.errno, response.errmsg)
                  .sendToTarget();
            }
          } else {
            handler.obtainMessage(11).sendToTarget();
          }
        }
      }.execute();
    }
  }

  /**
   * 请求unityAuthToken
   */
  public final void requestAuthToken(final String userName,
                                     String password, String clientId, String clientSecret) {

    final String account = userName.trim();
    // The final flag is true here and false in login; otherwise both send the same password
    // request.
    RegisterRequest request= createRequest(account, password, clientId, clientSecret, true);
    if (request != null) {
      new CookieHttpRequest(request) {

        @Override
        public void onError(int errorCode) {
          handler.obtainMessage(
              1, 10001, errorCode, null)
              .sendToTarget();
        }

        @Override
        protected void onSuccess(String result) {
          TokenResponse response = new TokenResponse();
          if (response.parse(result) && response.errno == 0) {

            String unityAuthToken = response.token;

            // The token is sent as it came from the reply, even if it is null or empty.
            handler.obtainMessage(2, unityAuthToken).sendToTarget();
          } else if (account == null || response.errno != 5010) {
            if (account == null || response.errno != 5011) {
              int errorCode = account != null ? response.errno : 0;
              String errorMsg = account != null && !TextUtils.isEmpty(response.errmsg) ? response.errmsg : "";

              handler.obtainMessage(
                  1, 10000, errorCode, errorMsg)
                  .sendToTarget();
            } else {
              handler.obtainMessage(
                  12, 10000, response.errno, response.errmsg)
                  .sendToTarget();
            }
          } else {
            // errno 5010 ends with onFinish and no result, exactly as in login.
            handler.obtainMessage(11).sendToTarget();
          }
        }

      }.execute();
    }

  }

}
