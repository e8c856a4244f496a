/*
 * Builds an Alipay SDK object from the activity, passes the order info to its a method, and sends
 * the returned string to the Handler when run.
 */
package com.qihoo.mall.pay;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;

import com.alipay.sdk.app.b;

public final class AlipayPayTask implements Runnable {
    private Activity activity;
    private String orderInfo;
    private Handler handler;

    public AlipayPayTask(Activity activity, String orderInfo, Handler alipayHandler) {
        this.activity = activity;
        this.orderInfo = orderInfo;
        this.handler = alipayHandler;
    }

    @Override
    public final void run() {
        b alipay = new b(activity);
        String result = alipay.a(orderInfo);
        // The Handler gets a Message with what set to 1 and the result string in obj, delivered on
        // the thread of its looper.
        Message msg = new Message();
        msg.what = 1;
        msg.obj = result;
        handler.sendMessage(msg);
    }
}
