/*
 * Connects this app's registration to whichever package currently hosts the push endpoint: its own
 * PushEndpoint directly, or another app's heartbeat service through a bound binder. A Handler loop
 * re-registers every two minutes and rebinds when the remote binder is missing. forward and
 * isRegistered route to the same target, and the callback stub acknowledges each received message
 * to its source before passing it to QPushService. switchTarget suspends all of this while it
 * tears down the old binding, and disconnects are reported to the DisconnectListener.
 */
package com.qihoo360.pushsdk;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.text.TextUtils;

import com.qihoo360.pushsdk.network.message.MessageData;

import java.lang.ref.WeakReference;

public final class PushRelay {

    /**
     * Re-registration period of 120,000 ms, which stays inside the registry's three-minute binding
     * expiry.
     */
    private static final long HEART_BEAT_INTERVAL = 120 * 1000L;
    /**
     * Gives a new remote binding 3 seconds to connect before the first register attempt.
     */
    private static final long HEART_BEAT_DELAY = 3000L;
    private static final int MSG_HEART_BEAT = 0;

    private final MessageCallbackStub callbackStub = new MessageCallbackStub();
    private final Context context;
    private final PushEndpoint endpoint;
    private final WeakReference<QPushService> serviceRef;
    private final HeartBeatHandler heartBeatHandler;
    private final String ownPackage;
    private final String registerId;
    private final String appId;
    private final RemoteServiceConnection serviceConnection;
    private LocalHeartBeat remotePush;
    /**
     * Set only when bindService succeeded, so switchTarget unbinds only a connection that was
     * actually bound.
     */
    private boolean bound;
    private DisconnectListener listener;
    /**
     * Set while a target switch is in progress; forward, isRegistered and the heartbeat do nothing
     * while it is true.
     */
    private boolean suspended;
    private String targetPackage;

    public PushRelay(QPushService service, Context context, PushEndpoint endpoint, String registerId, String appId) {
        heartBeatHandler = new HeartBeatHandler(new WeakReference<PushRelay>(this));
        serviceConnection = new RemoteServiceConnection();
        serviceRef = new WeakReference<QPushService>(service);
        this.context = context;
        this.endpoint = endpoint;
        this.registerId = registerId;
        this.appId = appId;
        this.ownPackage = context.getPackageName();
    }

    private void bindHeartBeat() {
        Intent intent = new Intent("com.qihoo360.pushsdk.ACTION_LOCAL_HEART_BEAT");
        intent.setPackage(targetPackage);
        // The heartbeat is scheduled whether or not the bind succeeded, so a failed bind is tried
        // again when it fires and remotePush is still null.
        if (context.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE)) {
            bound = true;
        }

        heartBeatHandler.sendEmptyMessageDelayed(MSG_HEART_BEAT, HEART_BEAT_DELAY);
        suspended = false;
    }

    public final void setListener(DisconnectListener listener) {
        this.listener = listener;
    }

    public final void forward(MessageData message) {
        // Messages are dropped, not queued, while suspended or when there is no target.
        if (suspended || TextUtils.isEmpty(targetPackage)) {
            return;
        }

        if (ownPackage.equals(targetPackage)) {
            endpoint.dispatchMessage(message);
        } else {
            if (remotePush != null) {
                try {
                    remotePush.send(message);
                } catch (RemoteException e) {
                    // ignore
                }
            }
        }
    }

    /**
     * An empty target is ignored. Suspending and cancelling the heartbeat first keeps it from
     * firing against the old target; the old service is unbound if a bind to it was made.
     */
    public final void switchTarget(String targetPackage) {
        if (TextUtils.isEmpty(targetPackage)) {
            return;
        }

        suspended = true;
        heartBeatHandler.removeMessages(MSG_HEART_BEAT);
        if (bound) {
            context.unbindService(serviceConnection);
            bound = false;
        }
        remotePush = null;

        this.targetPackage = targetPackage;
        if (ownPackage.equals(targetPackage)) {
            // The own endpoint needs no binding, so registration happens at once.
            heartBeatHandler.sendEmptyMessage(MSG_HEART_BEAT);
            suspended = false;
        } else {
            bindHeartBeat();
        }
    }

    public final boolean isRegistered() {
        boolean registered = false;
        // Reports false while suspended, without a target, or when the remote is not connected or
        // throws.
        if (suspended || TextUtils.isEmpty(targetPackage)) {
            return registered;
        }

        if (ownPackage.equals(targetPackage)) {
            registered = endpoint.isBound(registerId);
        } else {
            if (remotePush != null) {
                try {
                    registered = remotePush.isAlive(registerId);
                } catch (RemoteException e) {
                    // ignore
                }
            }
        }

        return registered;
    }

    public final String getTarget() {
        return targetPackage;
    }

    private static final class HeartBeatHandler extends Handler {

        /**
         * Weak, so queued heartbeat messages do not keep the relay alive; once the relay is
         * collected nothing is rescheduled and the loop ends.
         */
        final WeakReference<PushRelay> owner;

        public HeartBeatHandler(WeakReference<PushRelay> owner) {
            this.owner = owner;
        }

        @Override
        public final void handleMessage(Message msg) {
            PushRelay pushRelay = owner.get();
            if (pushRelay == null) {
                return;
            }

            switch (msg.what) {
                case MSG_HEART_BEAT: {
                    // Clears any other queued heartbeat so only one loop runs. Example: a rebind
                    // queues a 3 s heartbeat and this run then queues a 120 s one; the 3 s run
                    // removes the 120 s message and schedules its own.
                    removeMessages(MSG_HEART_BEAT);
                    if (!pushRelay.suspended && !TextUtils.isEmpty(pushRelay.targetPackage)) {
                        if (pushRelay.ownPackage.equals(pushRelay.targetPackage)) {
                            pushRelay.endpoint.register(pushRelay.callbackStub, pushRelay.ownPackage, pushRelay.registerId, pushRelay.appId);
                        } else {
                            if (pushRelay.remotePush != null) {
                                try {
                                    pushRelay.remotePush.register(pushRelay.callbackStub, pushRelay.ownPackage, pushRelay.registerId, pushRelay.appId);
                                } catch (RemoteException e) {
                                    // ignore
                                }
                            } else {
                                // No remote binder yet, so bind again, which also schedules a
                                // retry in 3 seconds.
                                pushRelay.bindHeartBeat();
                            }
                        }
                    }
                    // Rescheduled even while suspended or without a target, so the loop keeps
                    // running across a target switch.
                    sendEmptyMessageDelayed(MSG_HEART_BEAT, HEART_BEAT_INTERVAL);
                }
                break;
            }
        }
    }

    public interface DisconnectListener {
        void onDisconnected();
    }

    private final class MessageCallbackStub extends LocalCallback.LocalCallbackStub {

        @Override
        public final void onMessage(MessageData msg) throws RemoteException {
            // Acknowledges to whichever endpoint queued the message so it is not redelivered, then
            // passes it to the service.
            if (ownPackage.equals(targetPackage)) {
                endpoint.removeMessage(msg);
            } else {
                if (remotePush != null) {
                    try {
                        remotePush.deliver(msg);
                    } catch (RemoteException e) {
                        // ignore
                    }
                }
            }

            final QPushService service = serviceRef.get();
            if (service != null) {
                service.onMessage(msg);
            }
        }
    }

    private final class RemoteServiceConnection implements ServiceConnection {

        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // Until this runs, remotePush stays null and each heartbeat rebinds instead of
            // registering.
            remotePush = LocalHeartBeat.LocalHeartBeatStub.asInterface(service);
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // With remotePush cleared, the next heartbeat rebinds.
            remotePush = null;
            if (listener != null) {
                listener.onDisconnected();
            }
        }
    }

}
