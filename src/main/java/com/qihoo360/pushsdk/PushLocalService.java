/*
 * Wires the endpoint and the relay together for this app. Construction starts the local endpoint
 * and points the relay at this package, and onBind hands the endpoint's binder to clients that use
 * the local heartbeat action. When a new primary app is reported, the relay switches to it, or
 * back to this package when the primary is empty or is this app.
 */
package com.qihoo360.pushsdk;

import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.text.TextUtils;

public final class PushLocalService {

    private final TargetChangeListener targetListener = new TargetChangeListener();
    private final HeartBeatListener heartBeatListener = new HeartBeatListener();
    private final Context context;
    private final PushEndpoint endpoint;
    private final PushRelay pushRelay;
    private final String packageName;
    private LeaderElection localAgent;

    public PushLocalService(Context context, PushEndpoint endpoint, PushRelay pushRelay) {
        this.context = context;
        this.packageName = context.getPackageName();
        this.endpoint = endpoint;
        this.pushRelay = pushRelay;
        this.pushRelay.setListener(heartBeatListener);

        // The endpoint must be running before the relay targets this package, because heartbeats
        // then register directly on it.
        endpoint.start();

        switchTarget(packageName);
    }

    public final Binder onBind(Intent intent) {
        final String action = intent.getAction();
        // Any other action gets no binder.
        if ("com.qihoo360.pushsdk.ACTION_LOCAL_HEART_BEAT".equals(action)) {
            return endpoint.getBinder();
        }

        return null;
    }

    private void switchTarget(String target) {
        pushRelay.switchTarget(target);
    }

    private final class TargetChangeListener implements LeaderElection.PrimaryAppListener {

        @Override
        public final void onPrimaryAppChanged(String primaryApp) {
            // An empty primary means no app leads, so this app serves itself and the election
            // agent, if any, is stopped.
            if (TextUtils.isEmpty(primaryApp)) {
                endpoint.start();

                switchTarget(packageName);

                if (localAgent != null) {
                    localAgent.stop();
                    localAgent = null;
                }

            } else if (primaryApp.equals(packageName)) {
                // we become primary ourself.
                endpoint.start();

                switchTarget(packageName);

            } else {
                // The local endpoint is left as it is; only the relay moves to the other app.
                switchTarget(primaryApp);
            }
        }
    }

    private final class HeartBeatListener implements PushRelay.DisconnectListener {

        @Override
        public final void onDisconnected() {
            // A lost remote heartbeat connection restarts the election agent if one exists.
            if (localAgent != null) {
                localAgent.start();
            }
        }
    }

}
