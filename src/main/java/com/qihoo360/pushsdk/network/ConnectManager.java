/*
 * Keeps the push connection alive by pairing a network monitor with background check threads that
 * poll the session. start registers the network listener and launches one check thread. Each
 * reported network code from 0 to 4 flags all running check threads to stop, records the code and
 * starts a fresh thread. A check thread waits, then calls session.switchNetType with the last
 * recorded code, which connects only when the session is down. stop reverses start: it halts the
 * monitor, flags and interrupts every check thread, and disconnects the session.
 */
package com.qihoo360.pushsdk.network;

import android.content.Context;

import com.qihoo360.pushsdk.LocalNodeRegistry;
import com.qihoo360.pushsdk.PushEndpoint;
import com.qihoo360.pushsdk.support.Config;
import com.qihoo360.pushsdk.support.Logger;

import java.util.LinkedList;

/**
 * Description: connect management
 */
public final class ConnectManager {
    private final ConnectSession session;
    private final Context context;

    private final NetworkMonitor netMonitor;

    /**
     * Copy of session.isConnected(), refreshed at the start of each check pass and used to pick
     * the wait length.
     */
    private boolean connected;

    /**
     * Threads started by this manager and not yet superseded; when a thread is replaced it is only
     * flagged, so it exits after its current sleep rather than at once.
     */
    private LinkedList<CheckThread> checkThreads = new LinkedList<CheckThread>();

    /**
     * Last code reported by the monitor, handed to switchNetType on every check pass; it starts at
     * 0 until the first report.
     */
    private byte netType;
    /**
     * True after a code from 0 to 4, false after any other code; while disconnected it selects the
     * short Config.checkInterval wait instead of five minutes.
     */
    private boolean active;

    private final class NetTypeListener implements NetworkMonitor.NetChangeListener {

        @Override
        public final void onNetTypeChanged(byte paramByte) {
            netType = paramByte;
            switch (paramByte) {
                case 1:
                case 2:
                case 3:
                case 4:
                case 0:
                    // Old threads are flagged but not interrupted, and the new thread checks the
                    // state first and connects only after its own wait.
                    active = true;
                    for (CheckThread checkThread : checkThreads) {
                        checkThread.stopped = true;
                    }
                    checkThreads.clear();
                    startCheckThread();
                    break;
                case 99:
                default:
                    // Code 99 and any unknown code only clear active, so the running thread keeps
                    // going with five-minute waits and no new thread starts.
                    active = false;
            }
        }

    }

    private final NetTypeListener netTypeListener = new NetTypeListener();

    private void startCheckThread() {
        CheckThread checkThread = new CheckThread();
        checkThread.start();
        // The thread is started before it is listed, so a stop running at the same moment on
        // another thread could miss it.
        checkThreads.addLast(checkThread);
    }

    public final class CheckThread extends Thread {
        private boolean stopped;
        private int seqNumber;

        private int interval = Config.checkInterval;

        /**
         * Each pass reads the state, waits Config.checkInterval ms if disconnected on an active
         * network, otherwise five one-minute sleeps, then calls switchNetType. For example, a
         * dropped session on code 1 is retried every checkInterval ms, and a live one is rechecked
         * every 5 minutes. The InterruptedException raised by stop is caught outside the loop and
         * ends the thread.
         */
        public final void run() {
            try {
                while (!stopped) {
                    connected = session.isConnected();
                    if (!connected) {
                        if (active) {
                            Thread.sleep(interval);
                        } else {
                            for (int i = 5; i > 0; i--) {
                                Thread.sleep(60 * 1000);
                            }
                        }
                    } else {
                        for (int i = 5; i > 0; i--) {
                            Thread.sleep(60 * 1000);
                        }
                    }
                    // Checked again after the sleep so a thread stopped or replaced while sleeping
                    // does not start another connect.
                    if (stopped) {
                        break;
                    }
                    if (Logger.isEnabled()) {
                        Logger.log("ConnectManagerCheckThread === run === seqNumber:" + seqNumber);
                    }
                    // On a session that is connected or connecting this only updates the keepalive
                    // timeout; a connect happens only in the disconnected state.
                    session.switchNetType(netType);
                }
            } catch (Exception e) {
            }
        }

    }

    public ConnectManager(Context context, PushEndpoint pushAdapter, LocalNodeRegistry nodeAccess) {
        this.context = context;
        this.netMonitor = new NetworkMonitor(this.context);
        this.session = new ConnectSession(this.context, pushAdapter, nodeAccess);
    }

    /**
     * setListener also queues an immediate network check; if that check reports a code from 0 to
     * 4, the thread started here is replaced by a new one.
     */
    public final void start() {
        netMonitor.setListener(netTypeListener);
        startCheckThread();
    }

    /** Undoes start: the monitor, the check threads and the connection. */
    public final void stop() {
        netMonitor.stop();
        for (CheckThread checkThread : checkThreads) {
            checkThread.stopped = true;
            checkThread.interrupt();
        }
        checkThreads.clear();
        session.disconnect();
    }

}
