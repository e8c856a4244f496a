// Stand-in for the Alipay payment SDK's pay task, under the name the app calls it by: no payment
// service is reachable from this host, so every payment is answered as not paid, unless a test
// sets another answer.
package com.alipay.sdk.app;

import android.app.Activity;

public class b {
    public static final String UNPAID = "resultStatus={unpaid};memo={payment service not available};result={}";
    private static String answer = UNPAID;

    public b(Activity activity) {
    }

    /** For tests: the answer the next payments get. */
    public static void answerWith(String result) {
        answer = result;
    }

    /** Pays the order and gives the result as resultStatus={..};memo={..};result={..}. */
    public String a(String orderInfo) {
        return answer;
    }
}
