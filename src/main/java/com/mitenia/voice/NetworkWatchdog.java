/*
 * Watches the message connection and the SDK service once per second and tries to bring them back
 * when they drop. With no connection in GlobalState.messageStore, each tick asks PollingManager to
 * connect. With a connection and a running SDK, it reports message 70, refreshes polling every 180
 * ticks and initializes the SDK if needed. With a connection but no running SDK, it reports 80,
 * reconnects for three ticks, then resets the connection once. After that it probes a public host
 * every 8 ticks until the lookup succeeds and the cycle restarts. The counters live on the single
 * instance and persist across stop and start.
 */
package com.mitenia.voice;

import android.content.Context;
import android.os.Handler;

import com.mitenia.chatnet.PollingManager;
import com.mitenia.chatnet.ServerLoader;
import com.mitenia.service.XNSDKService;

import java.util.Timer;
import java.util.TimerTask;

public final class NetworkWatchdog {
    private static NetworkWatchdog instance = null;
    Handler handler = null;
    public Boolean enabled = true;
    public int lastState = -1;
    Timer timer = null;
    private int pendingState = -1;
    /**
     * Set whenever a tick finds no connection. It is cleared by the one-time reset at failCount 3,
     * so that reset runs at most once per lost connection.
     */
    private boolean reconnecting = false;
    /**
     * Counts consecutive ticks where a connection exists but XNSDKService.sdkRunning is false; it
     * is zeroed on any tick where the SDK is running.
     */
    private int failCount = 0;
    private int probeCount = 0;
    public boolean connected = true;
    public boolean wasConnected = false;
    public int counter = 0;
    public boolean running = true;
    public boolean sdkActive = false;
    public int ticks = 0;

    public static NetworkWatchdog getInstance() {
        if (instance == null) {
            instance = new NetworkWatchdog();
        }
        return instance;
    }

    /**
     * The given context is captured by the task and handed to PollingManager.connect on every tick
     * that finds no connection, so it stays referenced until stop cancels the timer.
     */
    public final void start(Context context) {
        if (this.timer == null) {
            this.timer = new Timer();
            this.timer.schedule(new TimerTask() {
                @Override
                public final void run() {
                    if (NetworkWatchdog.this.running) {
                        if (GlobalState.messageStore.getConnection() != null) {
                            if (XNSDKService.sdkRunning) {
                                // Messages are posted only after ServerLoader has created its
                                // handler, so early ticks can run without reporting.
                                if (ServerLoader.handler != null) {
                                    ServerLoader.handler.sendEmptyMessage(70);
                                }
                                NetworkWatchdog.this.failCount = 0;
                                if (NetworkWatchdog.this.sdkActive) {
                                    NetworkWatchdog.this.ticks++;
                                    // At one tick per second, polling is refreshed every 180
                                    // seconds, that is, about every three minutes, but only while
                                    // sdkActive is set.
                                    if (NetworkWatchdog.this.ticks % 180 == 0) {
                                        NetworkWatchdog.this.ticks = 0;
                                        PollingManager.getInstance().refresh();
                                    }
                                } else {
                                    NetworkWatchdog.this.lastState = 0;
                                }
                                if (!XNSDKService.sdkInitialized) {
                                    PollingManager.getInstance().initialize();
                                }
                            } else {
                                if (ServerLoader.handler != null) {
                                    ServerLoader.handler.sendEmptyMessage(80);
                                }
                                // Trace: failCount 0, 1 and 2 each call reconnect. At 3 the
                                // connection is reset only if reconnecting is still set. From 4
                                // on, ticks fall through to the reachability probe.
                                if (NetworkWatchdog.this.failCount <= 3) {
                                    if (NetworkWatchdog.this.failCount < 3) {
                                        PollingManager.getInstance().reconnect();
                                    } else if (NetworkWatchdog.this.failCount == 3 && NetworkWatchdog.this.reconnecting) {
                                        NetworkWatchdog.this.reconnecting = false;
                                        PollingManager.getInstance();
                                        PollingManager.resetConnection();
                                    }
                                } else {
                                    // once retries are used up, check reachability every 8 ticks
                                    if (NetworkWatchdog.this.probeCount % 8 == 0
                                            && HostLookup.lookup("www.baidu.com") != null) {
                                        // failCount is incremented right after this reset, so the
                                        // next tick sees 1. Only two more reconnect attempts
                                        // follow before the one-time reset point.
                                        NetworkWatchdog.this.failCount = 0;
                                        NetworkWatchdog.this.probeCount = 0;
                                    }
                                    NetworkWatchdog.this.probeCount++;
                                }
                                NetworkWatchdog.this.failCount++;
                            }
                        } else {
                            NetworkWatchdog.this.reconnecting = true;
                            if (ServerLoader.handler != null) {
                                ServerLoader.handler.sendEmptyMessage(80);
                            }
                            PollingManager.getInstance().connect(context);
                        }
                    }
                }
            }, 1000, 1000);
        }
    }

    /**
     * Only the timer is cancelled. failCount, probeCount, ticks and the other flags keep their
     * values into the next start.
     */
    public final void stop() {
        this.pendingState = -1;
        if (this.timer != null) {
            this.timer.cancel();
            this.timer = null;
        }
    }
}
