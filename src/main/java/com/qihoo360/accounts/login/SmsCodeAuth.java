/*
 * Logs in with a phone number, password and SMS code. requestCode checks its input, stores the
 * account and password, and sends a code request. When that request succeeds, SendCodeHandler
 * registers an SmsReceiver and schedules timeoutTask for 30 seconds. The receiver pulls a
 * six-digit code from a message sent by the expected sender, unregisters itself, cancels the
 * timeout and calls verifyCode. verifyCode sends the login request, and LoginResultHandler turns
 * the reply into a callback; timeoutTask instead unregisters the receiver and calls onClose. Every
 * callback call is skipped when callback is null.
 */
package com.qihoo360.accounts.login;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.telephony.SmsMessage;
import android.text.TextUtils;

import com.qihoo360.accounts.common2.StringUtils;
import com.qihoo360.accounts.api.http.HttpRequest;
import com.qihoo360.accounts.request.CookieHttpRequest;
import com.qihoo360.accounts.core.login.request.AccountApi;
import com.qihoo360.accounts.core.login.request.RegisterRequest;
import com.qihoo360.accounts.core.login.request.SendSmsCodeRequest;
import com.qihoo360.accounts.common.login.api.response.LoginResponse2;
import com.qihoo360.accounts.common.login.api.response.VerifyResponse;
import com.qihoo360.accounts.core.login.listener.ActionListener;
import com.qihoo360.accounts.core.login.model.AccountInfo;
import com.qihoo360.accounts.net.NetworkUtils;

import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class SmsCodeAuth extends BaseTask {

  private ActionListener callback;

  private SmsReceiver smsReceiver = null;

  /**
   * Set by requestCode and cleared once the receiver is registered, so one requestCode call
   * registers at most one receiver, even if a success reply arrives again.
   */
  private boolean awaitingCode = false;

  public SmsCodeAuth(Context context, AccountApi session, ActionListener callback) {
    super(context, session);
    this.callback = callback;
  }

  public void setCallback(ActionListener callback) {
    this.callback = callback;
  }

  public void verifyCode(final String code) {
    // account and password are set only by requestCode, so calling this first throws
    // ParamNotSetException.
    if (account == null || password == null) {
      throw new ParamNotSetException();
    }

    if (!NetworkUtils.isNetworkAvailable(context)) {
      if (callback != null) {
        callback.onError(10002, 20100, null);
      }
    } else if (StringUtils.isBlank(code)) {
      if (callback != null) {
        callback.onError(10002, 20015, null);
      }
    } else {
      // No client credentials are sent; the SMS code alone stands in for them with the stored
      // account and password.
      RegisterRequest registerInfo = new RegisterRequest(context, session, null);
      registerInfo.setSmsCodeCredentials(account, password, code);
      new LoginResultHandler(registerInfo).execute();
    }
  }

  /**
   * 请求发送短信验证码
   */
  public void requestCode(final String phoneNumber, String password) {
    // Each failed check is reported as an error and no state changes, so an earlier account and
    // password stay in place.
    if (!NetworkUtils.isNetworkAvailable(context)) {
      if (callback != null) {
        callback.onError(10002, 20100, null);
      }
    } else {
      if (StringUtils.isBlank(phoneNumber) || TextUtils.isEmpty(password)) {
        if (callback != null) {
          callback.onError(10002, 20015, null);
        }
      } else {
        // The trimmed number becomes the account that later verifyCode calls and the login
        // result's uid use.
        this.account = phoneNumber.trim();
        this.password = password;
        awaitingCode = true;
        SendSmsCodeRequest sendSmsCodeRequest = new SendSmsCodeRequest(context, session, account);
        new SendCodeHandler(sendSmsCodeRequest).execute();
      }
    }
  }

  private final class SmsReceiver extends BroadcastReceiver {

    private final static String ACTION_SMS_RECEIVED = "android.provider.Telephony.SMS_RECEIVED";

    /**
     * find takes the first run of six digits anywhere in the text; for "code 1234567" the group is
     * "123456".
     */
    private final Pattern codePattern = Pattern.compile("(\\d{6})");

    public static IntentFilter createIntentFilter() {
      IntentFilter filter = new IntentFilter(ACTION_SMS_RECEIVED);
      // Priority 10000 asks for this receiver to get the broadcast ahead of receivers with a lower
      // priority.
      filter.setPriority(10000);
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      return filter;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
      if (ACTION_SMS_RECEIVED.equals(intent.getAction())) {
        Bundle bundle = intent.getExtras();
        if (bundle != null) {
          Object[] _pdus = (Object[]) bundle.get("pdus");
          SmsMessage[] smses = new SmsMessage[_pdus.length];
          for (int i = 0; i < smses.length; i++) {
            smses[i] = SmsMessage.createFromPdu((byte[]) _pdus[i]);
          }

          for (SmsMessage sms : smses) {
            String content = sms.getMessageBody();
            // Messages from any other sender are ignored without a callback.
            if ("1069000000".equals(sms.getOriginatingAddress())) {
              /**
               * 根据正则表达式取短信中的六位验证码
               */
              Matcher matcher = codePattern.matcher(content);
              if (matcher.find()) {
                String code = matcher.group();
                // The receiver is unregistered and the timeout removed before verifyCode, so the
                // timeout can't call onClose while the login is running.
                if (code != null) {
                  if (smsReceiver != null) {
                    SmsCodeAuth.this.context.unregisterReceiver(smsReceiver);
                    smsReceiver = null;
                  }

                  handler.removeCallbacks(timeoutTask);
                  verifyCode(code);
                }
              } else {
                // A message from the expected sender without six digits reports 10002 with 20003,
                // but the receiver stays registered and the timeout still runs, so a later message
                // can still supply the code.
                if (callback != null) {
                  callback.onError(10002, 20003, null);
                }
              }
            }
          }
        }
      }
    }

  }

  /**
   * Runs 30 seconds after registration unless a code arrives first; it ends the wait with onClose,
   * not with an error.
   */
  private final Runnable timeoutTask = new Runnable() {

    public void run() {
      if (smsReceiver != null) {
        context.unregisterReceiver(smsReceiver);
        smsReceiver = null;
      }

      if (callback != null) {
        callback.onClose();
      }
    }

  };

  private final class LoginResultHandler extends CookieHttpRequest {

    public LoginResultHandler(HttpRequest request) {
      super(request);
    }

    @Override
    public void onError(int errorCode) {
      if (callback != null) {
        callback.onError(10001, errorCode, null);
      }
    }

    @Override
    protected void onSuccess(String result) {
      LoginResponse2 response = new LoginResponse2();
      // Unlike AccountOperator, success also copies the secure mobile and key from the reply's
      // secInfo, and fails with 10002 and 20002 when data is null.
      if (response.parse(result) && response.errno == 0) {
        if (response.data == null) {
          if (callback != null) {
            callback.onError(10002, 20002, null);
          }
        } else {
          AccountInfo accountInfo = new AccountInfo();
          accountInfo.uid = account;
          accountInfo.qid = response.data.qid;
          accountInfo.username = response.data.username;
          accountInfo.loginEmail = response.data.loginEmail;
          accountInfo.secMobile = response.data.secInfo.secMobile;
          accountInfo.jsonKey = response.data.secInfo.jsonKey;
          accountInfo.nickname = response.data.nickname;
          accountInfo.avatarFlag = response.data.avatarFlag != 0;
          accountInfo.avatarUrl = response.data.avatarUrl;
          accountInfo.extraJson = response.data.extraJson;

          Map<String, String> headers = this.getRequestHeaders();
          String Q = "";
          String T = "";
          if (headers != null && headers.containsKey("Q")) {
            Q = headers.get("Q");
          }
          if (headers != null && headers.containsKey("T")) {
            T = headers.get("T");
          }

          // Both the "Q" and "T" header values and the qid must be non-empty; tokens are stored
          // only after this check passes.
          if (TextUtils.isEmpty(Q) || TextUtils.isEmpty(T) || TextUtils.isEmpty(accountInfo.qid)) {
            if (callback != null) {
              callback.onError(10002, 20002, null);
            }
          } else {
            accountInfo.qToken = Q;
            accountInfo.tToken = T;
            if (callback != null) {
              callback.onSuccess(accountInfo);
            }
          }

        }
      } else if (response.errno == 5010 || response.errno == 5011) {
        // errno 5010 and 5011 both end with onFinish here, whereas AccountOperator turns 5011 into
        // a warning.
        if (callback != null) {
          callback.onFinish();
        }
      } else {
        int errorCode = response.errno;
        String errorMsg = !TextUtils.isEmpty(response.errmsg) ? response.errmsg : "";
        if (callback != null) {
          callback.onError(10000, errorCode, errorMsg);
        }
      }
    }

  }

  private final class SendCodeHandler extends CookieHttpRequest {

    public SendCodeHandler(HttpRequest request) {
      super(request);
    }

    @Override
    public void onError(int errorCode) {
      if (callback != null) {
        callback.onError(10001, errorCode, null);
      }
    }

    @Override
    protected void onSuccess(String result) {
      VerifyResponse verifyResponse = new VerifyResponse();
      // A reply that can't be parsed reports 10002 with 20001; a parsed non-zero errno is passed
      // on with category 10000 and the server's message.
      if (verifyResponse.parse(result)) {
        if (verifyResponse.errno == 0) {
          if (callback != null) {
            callback.onOpen();
          }
          // onOpen is called before the receiver is registered, so the listener is told the code
          // was sent even if registration then fails.
          if (awaitingCode) {
          /* 注册短信广播接受接受短信 */
            awaitingCode = false;
            smsReceiver = new SmsReceiver();
            context.registerReceiver(smsReceiver, SmsReceiver.createIntentFilter());
            handler.postDelayed(timeoutTask, 30 * 1000);
          }
        } else {
          if (callback != null) {
            callback.onError(10000, verifyResponse.errno, verifyResponse.errmsg);
          }
        }
      } else {
        if (callback != null) {
          callback.onError(10002, 20001, null);
        }
      }
    }

  }

}
