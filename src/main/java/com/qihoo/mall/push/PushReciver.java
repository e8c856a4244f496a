/*
 * Receives push payloads from the push service, decodes each one as JSON into a PushMessage, and
 * routes it by cmd to either a notification handler or a normal handler.
 */
package com.qihoo.mall.push;

import com.google.gson.GsonBuilder;
import com.qihoo360.pushsdk.QPushService;
import com.qihoo360.pushsdk.network.message.MessageData;
import com.qihoo360.pushsdk.support.RegisterIdProvider;

public class PushReciver extends QPushService {

    private static final String TAG = "PushReciver";
    private static final boolean DEBUG = true;

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onMessage(MessageData data) {
        // Bytes are decoded with the platform default charset; any parse or dispatch exception is
        // printed and the message is dropped.
        String rawData = new String(data.content);
        try {
            PushMessage message = new GsonBuilder().create().fromJson(rawData, PushMessage.class);
            message.setId(data.id + "");
            dispatchPushMessage(message);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public String registerId() {
        return RegisterIdProvider.get(getApplicationContext());
    }
    
    public void dispatchPushMessage(PushMessage message){
        int msgCmd = message.getCmd();
        // 通知消息
        if (msgCmd < 10000) {
            new ShowNotifyPushHandler(getApplicationContext(), message).handleMessage();
        }
        
        // 普通消息
        if (msgCmd >= 10000) {
            new NormalPushHandler(getApplicationContext(), message).handleMessage();
        }
    }
}
