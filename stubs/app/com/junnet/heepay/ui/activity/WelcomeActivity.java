// Stand-in for the Heepay payment SDK's screen: no payment service is reachable from this host, so it
// answers at once with a failed payment (result_code "01") and closes, unless a test sets another
// answer.
package com.junnet.heepay.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class WelcomeActivity extends Activity {
    public static final int RESULT_PAY = 458753;
    private static String answer = "01";

    /** For tests: the result_code the next payments get. */
    public static void answerWith(String resultCode) {
        answer = resultCode;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setResult(RESULT_PAY, new Intent().putExtra("result_code", answer));
        finish();
    }
}
