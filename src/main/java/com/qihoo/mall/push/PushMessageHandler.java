/*
 * Base for push message handlers that share a context and a message: handleMessage asks
 * preHandleMessage, which allows by default, and only then runs doHandleMessage followed by
 * afterHandleMessage.
 */
package com.qihoo.mall.push;

import android.content.Context;

public abstract class PushMessageHandler {

    protected Context context;
    protected PushMessage message;

    public PushMessageHandler(Context context, PushMessage message) {
        this.context = context;
        this.message = message;
    }

    public void handleMessage() {
        if (preHandleMessage()) {
            doHandleMessage();
            afterHandleMessage();
        }
    }

    protected void afterHandleMessage() {
    }

    public boolean preHandleMessage() {
        return true;
    }

    protected abstract void doHandleMessage();
}
