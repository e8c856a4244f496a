/*
 * Handles push messages with cmd 10000 or above: it passes the default gate and then does nothing.
 */
package com.qihoo.mall.push;

import android.content.Context;

//普通消息处理
public class NormalPushHandler extends PushMessageHandler {

    public NormalPushHandler(Context context, PushMessage message) {
        super(context, message);
    }

    @Override
    protected void doHandleMessage() {
    }

}
