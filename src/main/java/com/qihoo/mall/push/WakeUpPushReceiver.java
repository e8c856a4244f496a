package com.qihoo.mall.push;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.qihoo.mall.user.LoginSession;
import com.qihoo360.pushsdk.support.RegisterIdProvider;

public class WakeUpPushReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            Intent pushIntent = new Intent(context, PushReciver.class);
            String qid = null;
            // The register id is the logged-in account's qid. With no account or an empty qid it
            // falls back to RegisterIdProvider.get(context).
            if(LoginSession.loadAccount(context) != null){
                qid = LoginSession.loadAccount(context).qid;
            }
            if(TextUtils.isEmpty(qid)){
                qid = RegisterIdProvider.get(context);
            }
            pushIntent.putExtra("registerId", qid);
            context.startService(pushIntent);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }
}
