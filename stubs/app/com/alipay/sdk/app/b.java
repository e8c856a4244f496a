// Stand-in for the Alipay payment SDK's pay task, under the name the app calls it by: no payment
// service is reachable from this host, so every payment is answered as not paid.
package com.alipay.sdk.app;

import android.app.Activity;

public class b {
    public b(Activity activity) {
    }

    /** Pays the order and gives the result as resultStatus={..};memo={..};result={..}. */
    public String a(String orderInfo) {
        return "resultStatus={unpaid};memo={payment service not available};result={}";
    }
}
