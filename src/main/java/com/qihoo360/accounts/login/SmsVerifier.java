/*
 * Drives SMS-based registration: it sends an SMS from the device, then polls the server until the
 * server reports the number registered. sendRegisterSms makes a random session token and puts it
 * in the SMS body together with the password digest and the app key. It sends the message with a
 * sent-status PendingIntent. When SmsSentReceiver sees a successful send, it records lastSendTime
 * and posts retryTask after 5 seconds. retryTask sends a CheckMobileRegRequest that carries the
 * same token, and ResponseTask then reports the account, reports an error, or schedules another
 * poll.
 */
package com.qihoo360.accounts.login;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.qihoo360.accounts.common2.DualSimUtils;
import com.qihoo360.accounts.common2.Md5Utils;
import com.qihoo360.accounts.api.http.HttpRequest;
import com.qihoo360.accounts.request.CookieHttpRequest;
import com.qihoo360.accounts.core.login.listener.AccountRequestListener;
import com.qihoo360.accounts.core.login.model.AccountInfo;
import com.qihoo360.accounts.core.login.request.AccountApi;
import com.qihoo360.accounts.core.login.request.CheckMobileRegRequest;
import com.qihoo360.accounts.core.login.request.parser.ResponseParser;
import com.qihoo360.accounts.net.NetworkUtils;

import java.security.SecureRandom;

public final class SmsVerifier extends BaseTask {

    private SmsSentReceiver smsReceiver;

    private CheckMobileRegRequest checkRequest;

    private String sessionToken;

    private long lastSendTime;

    private final AccountRequestListener callback;

    private boolean hasSmsSupport;

    private AccountInfo accountInfo;

    public SmsVerifier(final Context context, final AccountApi session, final AccountRequestListener callback) {
        super(context, session);
        smsReceiver = null;
        checkRequest = null;
        sessionToken = null;
        lastSendTime = 0;
        hasSmsSupport = false;
        accountInfo = null;
        this.callback = callback;
        DualSimUtils.init(context);
        // DualSimUtils is initialised before it is asked about the SIM cards.
        hasSmsSupport = DualSimUtils.hasTwoSimCards(context);
    }

    /**
     * 注册时发送短信
     * 
     * @param password
     */
    public final void sendRegisterSms(final String password) {
        // A null or empty password throws ParamNotSetException, and neither case reaches the
        // callback.
        if (password == null) {
            throw new ParamNotSetException("Parameter 'Password' not set before call register");
        }

        if (TextUtils.isEmpty(password)) {
            throw new ParamNotSetException("password is empty");
        }
        // Without a network, the callback gets an error and nothing is sent or registered.
        if (!NetworkUtils.isNetworkAvailable(context)) {
            if (callback != null) {
                callback.onRequestError(10002, 20100, null, null);
            }
            return;
        }

        this.password = password;

        String imei = "";
        try {
            imei = ((TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
        } catch (Throwable t) {
            // The device id may be unavailable; an empty string is used then.
        }
        // The time, the device id and a SecureRandom long are concatenated and MD5-hashed, so each
        // send gets a new token.
        sessionToken = Md5Utils.md5Hex(Long.toString(System.currentTimeMillis()) + imei + new SecureRandom().nextLong());
        // Clearing the cached check request makes retryTask build a new one with the new token
        // instead of polling with the old one.
        checkRequest = null;
        final String pwm5 = this.password;
        final String token = this.sessionToken;
        final StringBuffer msgText = new StringBuffer();
        if (pwm5 != null && !"".equals(pwm5)) {
            // The SMS carries the MD5 hex digest of the password, not the password itself.
            msgText.append(Md5Utils.md5Hex(pwm5));
        } else {
            msgText.append("auto");
        }

        // Message body: password digest ## random code ## app key ## "no"
        msgText.append("##").append(token).append("##").append(session.appKey).append("##").append("no");

        // The receiver is registered at most once per pending send. It unregisters itself after
        // the first sent-status broadcast, and a send that throws unregisters it below.
        if (smsReceiver == null) {
            smsReceiver = new SmsSentReceiver();
            context.registerReceiver(smsReceiver, SmsSentReceiver.createFilter());
        }

        // This action must match SmsSentReceiver.createFilter for the sent-status broadcast to
        // reach the receiver.
        final Intent sentIntent = new Intent("SENT_SMS_ACTION");
        final PendingIntent sentPI = PendingIntent.getBroadcast(context, 0, sentIntent, 0);

        try {
            final SmsManager smsManager = SmsManager.getDefault();
            smsManager.sendTextMessage("10000000000", null, msgText.toString(), sentPI, null);
        } catch (final Exception e) {
            if (smsReceiver != null) {
                context.unregisterReceiver(smsReceiver);
                smsReceiver = null;
            }
            if (callback != null) {
                callback.onRequestError(10002, 20005, null, null);
            }
        }
    }

    /**
     * Runs one poll and picks the next step from the server's answer: success, another poll, or an
     * error.
     */
    private final class ResponseTask extends CookieHttpRequest {

        public ResponseTask(final HttpRequest request) {
            super(request);
        }

        // Polls again every 5 seconds until 35 seconds have passed since the SMS was sent.
        private void scheduleRetry() {
            // Elapsed time is counted from the sent broadcast. For example, a reply at 31 s posts
            // one more poll for about 36 s, while a reply after 35 s reports an error instead.
            if ((System.currentTimeMillis() - lastSendTime) < (35 * 1000)) {
                handler.postDelayed(retryTask, 5000);
            } else {
                callback.onRequestError(10002, 20006, null, null);
            }
        }

        @Override
        public void onError(final int code) {
            callback.onRequestError(10001, code, null, null);
        }

        @Override
        protected void onSuccess(final String responseText) {
            final ResponseParser p = new ResponseParser();
            // A reply that fails to parse or has no data is polled again, the same as a pending
            // result.
            if (p.parse(responseText) && p.data != null) {
                accountInfo = new AccountInfo();
                if (p.data != null) {
                    // uid is filled with the mobile number, the same value that secMobile gets.
                    accountInfo.uid = p.data.mobile;
                    accountInfo.qid = p.data.qid;
                    accountInfo.qToken = p.data.qToken;
                    accountInfo.tToken = p.data.tToken;
                    accountInfo.secMobile = p.data.mobile;
                }
                // Only registered "yes" counts as success. accountInfo is built even when polling
                // goes on.
                if ("yes".equals(p.data.registered)) {
                    if (callback != null) {
                        callback.onRequestSuccess(accountInfo);
                    }
                } else if (1020302 == p.data.errorCode) {
                    scheduleRetry();
                } else {
                    callback.onRequestError(10000, p.data.errorCode, p.data.errorMessage, p.data.mobile);
                }
            } else {
                scheduleRetry();
            }
        }
    }

    /**
     * Receives the SMS sent-status broadcast once, starts polling on success, and removes itself
     * either way.
     */
    private final class SmsSentReceiver extends BroadcastReceiver {
        public SmsSentReceiver() {
        }

        public static IntentFilter createFilter() {
            return new IntentFilter("SENT_SMS_ACTION");
        }

        @Override
        public void onReceive(final Context context, final Intent intent) {
            switch (this.getResultCode()) {
            case Activity.RESULT_OK:
                // lastSendTime opens the 35-second polling window, so it is set only when the send
                // succeeded.
                lastSendTime = System.currentTimeMillis();
                handler.postDelayed(retryTask, 5000);
                break;
            default:
                if (callback != null) {
                    callback.onRequestError(10002, 20005, null, null);
                }
                break;
            }
            // Unregistering here lets the next sendRegisterSms register a fresh receiver.
            if (smsReceiver != null) {
                context.unregisterReceiver(smsReceiver);
                smsReceiver = null;
            }
        }
    }

    /**
     * Reuses one CheckMobileRegRequest across polls, so every poll sends the same token. It is
     * rebuilt only after sendRegisterSms clears it.
     */
    private final Runnable retryTask = new Runnable() {
        @Override
        public void run() {
            if (checkRequest == null) {
                checkRequest = new CheckMobileRegRequest(context, session, sessionToken);
            }
            new ResponseTask(checkRequest).execute();
        }
    };
}
