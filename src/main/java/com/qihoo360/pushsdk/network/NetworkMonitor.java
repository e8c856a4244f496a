/*
 * Turns connectivity-change broadcasts into network-code callbacks, spaced out through a handler.
 * Each broadcast schedules a check 5 s later, and that check chains two more 3 s apart as messages
 * 0, 1 and 2, so a burst of network switches is sampled several times as it settles. A check reads
 * NetUtil.getNetType and calls the listener only if more than 3 s have passed since the last
 * reported check. setListener registers the receiver once and queues an immediate check; stop
 * removes all pending checks and unregisters.
 */
package com.qihoo360.pushsdk.network;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Message;

import com.qihoo360.pushsdk.support.Logger;
import com.qihoo360.pushsdk.support.NetUtil;

import java.lang.ref.WeakReference;

/**
 * Description: Broadcast monitoring network switching; <br>
 * The network may switch several times in a row, so after a change the state
 * is checked again at 3s intervals;<br>
 * The implementation uses a handler rather than a separate polling thread; <br>
 */
public final class NetworkMonitor {
    /**
     * The handler holds the monitor weakly, so queued checks do not keep it alive.
     */
    private final MonitorHandler handler = new MonitorHandler(new WeakReference<NetworkMonitor>(this));
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public final void onReceive(Context context, Intent intent) {
            if (Logger.isEnabled()) {
                Logger.log("NetWorkMonitor=== onNetworkChange ===");
            }
            // No network code is read here; the 5 s delay lets the state settle, and several
            // broadcasts simply queue several chains.
            handler.sendEmptyMessageDelayed(0, 5 * 1000);
        }
    };

    private final Context context;
    private NetChangeListener listener;

    /**
     * Milliseconds of the last reported check; it starts at 0, so the first check always reports.
     */
    private long lastCheckTime;

    private final static class MonitorHandler extends Handler {
        final WeakReference<NetworkMonitor> sessionRef;

        public MonitorHandler(WeakReference<NetworkMonitor> ref) {
            this.sessionRef = ref;
        }

        @Override
        public final void handleMessage(Message msg) {
            NetworkMonitor session = sessionRef.get();
            if (session != null) {
                switch (msg.what) {
                    case 0:
                        if (Logger.isEnabled()) {
                            Logger.log("NetWorkMonitor=== checkNetState0 ===");
                        }
                        long now = System.currentTimeMillis();
                        // A check within 3 s of the last reported one is skipped, but it still
                        // schedules its successor.
                        if (Math.abs(now - session.lastCheckTime) > 3 * 1000) {
                            byte netType = NetUtil.getNetType(session.context);
                            if (Logger.isEnabled()) {
                                Logger.log("NetWorkMonitor=== real onNetworkChange === netType:" + netType);
                            }
                            if (session.listener != null) {
                                session.listener.onNetTypeChanged(netType);
                            }
                            session.lastCheckTime = now;
                        }
                        // Messages 1 and 2 repeat the same check 3 s apart; message 2 schedules
                        // nothing, ending the chain.
                        session.handler.sendEmptyMessageDelayed(1, 3000);
                        break;
                    case 1:
                        if (Logger.isEnabled()) {
                            Logger.log("NetWorkMonitor=== checkNetState1 ===");
                        }
                        now = System.currentTimeMillis();
                        if (Math.abs(now - session.lastCheckTime) > 3 * 1000) {
                            byte netType = NetUtil.getNetType(session.context);
                            if (Logger.isEnabled()) {
                                Logger.log("NetWorkMonitor=== real onNetworkChange === netType:" + netType);
                            }
                            if (session.listener != null) {
                                session.listener.onNetTypeChanged(netType);
                            }
                            session.lastCheckTime = now;
                        }
                        session.handler.sendEmptyMessageDelayed(2, 3000);
                        break;
                    case 2:
                        if (Logger.isEnabled()) {
                            Logger.log("NetWorkMonitor=== checkNetState2 ===");
                        }
                        now = System.currentTimeMillis();
                        if (Math.abs(now - session.lastCheckTime) > 3 * 1000) {
                            byte netType = NetUtil.getNetType(session.context);
                            if (Logger.isEnabled()) {
                                Logger.log("NetWorkMonitor=== real onNetworkChange === netType:" + netType);
                            }
                            if (session.listener != null) {
                                session.listener.onNetTypeChanged(netType);
                            }
                            session.lastCheckTime = now;
                        }
                        break;
                    default:
                        break;
                }
            }
        }
    }

    private boolean registered;

    public NetworkMonitor(Context context) {
        this.context = context;
    }

    /**
     * Replaces the listener on every call, but registers the receiver and queues the first check
     * only once until stop is called.
     */
    public final void setListener(NetChangeListener listener) {
        this.listener = listener;
        if (!registered) {
            IntentFilter filter = new IntentFilter();
            filter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            // Asks to be delivered first among receivers of ordered broadcasts for this action.
            filter.setPriority(Integer.MAX_VALUE);
            context.registerReceiver(receiver, filter);
            registered = true;
            // The first check runs at once, as no broadcast may come before the first connect.
            handler.sendEmptyMessage(0);
        }
    }

    /** Stops listening and drops the pending checks. */
    public final void stop() {
        // The null token removes every queued message 0, 1 and 2, so no queued check runs after
        // stop.
        handler.removeCallbacksAndMessages(null);
        if (registered) {
            context.unregisterReceiver(receiver);
            registered = false;
        }
    }

    /**
     * Receives the code from NetUtil.getNetType on the handler's thread.
     */
    public interface NetChangeListener {
        void onNetTypeChanged(byte paramByte);
    }

}
