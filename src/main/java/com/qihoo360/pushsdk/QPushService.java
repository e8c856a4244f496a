/*
 * Base service that apps extend to take part in push delivery, overriding the hooks for app id,
 * verification, message callback and vote level. Each start command settles the register id into
 * Config.registerId and builds, once each, the endpoint, relay, leader election and local service,
 * passing the endpoint and relay into the later ones. Binding is handed to the local service,
 * while primary app, connection state and outgoing messages go through the relay.
 */
package com.qihoo360.pushsdk;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.text.TextUtils;

import com.qihoo360.pushsdk.network.message.MessageData;
import com.qihoo360.pushsdk.support.Config;
import com.qihoo360.pushsdk.support.MetaDataReader;
import com.qihoo360.pushsdk.support.RegisterIdProvider;

/**
 * 使用者子类化这个Service
 *
 * 子类可以重载以下方法：
 * appId() 返回该应用的AppId
 * verifyApp() 验证App是否有效
 * onMessage(MessageData) 收到内部消息的回调
 * getVoteLevel() 返回参与主应用选举时的基础级别
 */
public class QPushService extends Service {

    private static final String TAG = "QPushService";
    private static final boolean DEBUG = false;

    private PushEndpoint mMonitorServer;
    private PushRelay mMonitorClient;
    private LeaderElection mLeaderElection;
    private PushLocalService mPushManager;

    /**
     * Base level added to each random vote score, so a higher value gives this app higher scores
     * in the election.
     */
    public int getVoteLevel() {
        return 0;
    }

    public String appId() {
        return MetaDataReader.read(getApplicationContext(), "QHPUSH_APPID");
    }

    /**
     * 用来验证APP是否有效
     */
    public boolean verifyApp() {
        return true;
    }

    /**
     * 收到MessageData的回调
     */
    public void onMessage(MessageData data) {
    }

    public String registerId() {
        return RegisterIdProvider.get(getApplicationContext());
    }

    /**
     * Null until the first start command has created the relay; isConnected likewise reports false
     * before then.
     */
    public final String getPrimaryApp() {
        return mMonitorClient != null ? mMonitorClient.getTarget() : null;
    }

    public final boolean isConnected() {
        return mMonitorClient != null ? mMonitorClient.isRegistered() : false;
    }

    public final void sendMessage(MessageData data) {
        if (mMonitorClient != null) {
            mMonitorClient.forward(data);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Register id precedence: a non-empty extra wins and is saved; otherwise the saved value;
        // otherwise the provider's value. A null intent skips the saved value and uses only the
        // provider. Example: a start with extra "abc" saves and uses "abc", and a later start
        // without the extra reuses "abc".
        String registerId = RegisterIdProvider.get(getApplicationContext());
        if (intent != null) {
            String tmp = intent.getStringExtra("registerId");
            if (!TextUtils.isEmpty(tmp)) {
                getSharedPreferences("push", 0).edit().putString("registerId",
                        tmp).commit();
            } else {
                tmp = getSharedPreferences("push", 0).getString(
                        "registerId", null);
            }

            if (tmp != null)
                registerId = tmp;
        }

        Config.registerId = registerId;

        // Each component is created only on the first start, so the relay receives the register id
        // as it was then. The order matters because the relay takes the endpoint and the local
        // service takes both.
        if (mMonitorServer == null)
            mMonitorServer = new PushEndpoint(this,
                    getApplicationContext());

        if (mMonitorClient == null)
            mMonitorClient = new PushRelay(this,
                    getApplicationContext(), mMonitorServer,
                    appId(), Config.registerId);

        if (mLeaderElection == null)
            mLeaderElection = new LeaderElection(
                    getApplicationContext(), getVoteLevel());

        if (mPushManager == null)
            mPushManager = new PushLocalService(
                    getApplicationContext(), mMonitorServer, mMonitorClient);

        // START_STICKY asks the system to restart the service after it is killed, which delivers a
        // null intent to this method.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        IBinder binder = null;
        try {
            // Yields null before the first start command, for an intent without an action, or when
            // the local service throws.
            if (intent != null && !TextUtils.isEmpty(intent.getAction()) && mPushManager != null)
                binder = mPushManager.onBind(intent);
        } catch (Throwable e) {
        }

        return binder;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Drops the local service reference; only the endpoint gets an explicit stop.
        if (mPushManager != null) {
            PushLocalService tmp = mPushManager;
            mPushManager = null;
        }
        if (mMonitorServer != null) {
            mMonitorServer.stop();
        }
    }

}
