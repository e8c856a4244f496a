// Stand-in for the iAppPay payment SDK: no payment service is reachable from this host, so every
// payment is answered as not paid, unless a test sets another answer.
package com.iapppay.sdk.main;

import android.app.Activity;

import com.iapppay.interfaces.callback.IPayResultCallback;

public final class IAppPay {
    /** The answer of an attempted payment that did not happen. */
    public static final int RESULT_UNPAID = 3;
    private static int answer = RESULT_UNPAID;

    /** For tests: the result code the next payments get. */
    public static void answerWith(int respCode) {
        answer = respCode;
    }

    public static void init(Activity activity, int orientation, String appId) {
    }

    public static void startPay(Activity activity, String params, IPayResultCallback callback, int requestCode) {
        callback.onPayResult(answer, null, answer == RESULT_UNPAID ? "payment service not available" : "");
    }
}
