/*
 * Owns one long-lived socket session: connecting, exchanging protocol messages and keeping the
 * link alive with pings. switchNetType is the entry point. It picks the keepalive period for the
 * network code and, when disconnected, connects. It then starts a three-thread task pool with a
 * read loop and an initial heartbeat, rebinds all nodes through the dispatcher and starts the
 * heartbeat handler. All outgoing work goes through submit, so it is silently dropped while no
 * pool exists. handleReceived updates lastPongTime, forwards data to the dispatcher and applies
 * bind results and server keepalive values. disconnect tears all of this down and resets the
 * dispatcher's bind state.
 */
package com.qihoo360.pushsdk.network;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.qihoo360.pushsdk.LocalNodeRegistry;
import com.qihoo360.pushsdk.PushEndpoint;
import com.qihoo360.pushsdk.network.message.InboundMessage;
import com.qihoo360.pushsdk.network.message.MessageData;
import com.qihoo360.pushsdk.network.task.ReadLoopTask;
import com.qihoo360.pushsdk.network.task.SendAckTask;
import com.qihoo360.pushsdk.network.task.SendHeartbeatTask;
import com.qihoo360.pushsdk.network.task.SendLoginTask;
import com.qihoo360.pushsdk.network.task.SendLogoutTask;
import com.qihoo360.pushsdk.network.task.SendPingTask;
import com.qihoo360.pushsdk.network.task.SendStringTask;
import com.qihoo360.pushsdk.support.Logger;
import com.qihoo360.pushsdk.support.Task;
import com.qihoo360.pushsdk.support.ThreadPool;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.List;

/**
 * Description: 长连接操作封装 <br>
 * 1.获取服务器地址并建立连接；连接成功后，启动长连接的读取线程；<br>
 * 2.心跳需要自己发送，收到服务器响应后更新本地的连接状态；心跳超时则断开连接 <br>
 */
public final class ConnectSession {
    /**
     * Created on each successful connect, then stopped and set to null by disconnect; while it is
     * null, submitted tasks are discarded.
     */
    private ThreadPool taskPool;

    /**
     * Held weakly so the session does not keep the endpoint alive.
     */
    private final WeakReference<PushEndpoint> pushListener;
    private final HeartbeatHandler heartbeatHandler;
    private final SocketConnector socketConnector;

    /**
     * Cleared after a successful connect and set by disconnect; exposed through isClosed.
     */
    private volatile boolean closed;
    /**
     * Volatile because check threads write it while the heartbeat handler and task threads read
     * it.
     */
    private volatile ConnectState state = ConnectState.DisConnected;
    private final LocalNodeRegistry dispatcher;

    private final Context context;

    /**
     * Wall-clock milliseconds; lastPongTime moves on each type 1 message and lastPingTime on each
     * ping sent, and the heartbeat handler compares both against keepaliveTimeout.
     */
    public volatile long lastPingTime;
    public volatile long lastPongTime;

    /**
     * Per-network keepalive periods in seconds, static and so shared by every session; a type 15
     * handshake can replace any of them with a server value above 30.
     */
    private static int wifiKeepalive = 240;
    private static int gprsKeepalive = 60;
    private static int threeGKeepalive = 60;
    private static int lteKeepalive = 60;
    private static int ethernetKeepalive = 60;
    private static int defaultKeepalive = 180;
    /**
     * Period in use, copied by switchNetType from one of the values above: ping after this many
     * seconds, and disconnect after this plus 60 seconds without a pong.
     */
    private static int keepaliveTimeout = 180;

    public ConnectSession(Context context, PushEndpoint pushListener, LocalNodeRegistry dispatcher) {
        this.context = context;
        this.heartbeatHandler = new HeartbeatHandler(new WeakReference<ConnectSession>(this));
        this.socketConnector = new SocketConnector(this.context);
        this.pushListener = new WeakReference<PushEndpoint>(pushListener);
        this.dispatcher = dispatcher;
        // Gives the dispatcher a reference to this session before any connect happens.
        this.dispatcher.setAgent(this);
    }

    /**
     * Runs the task on the task pool, if one has been started
     */
    private void submit(Task task) {
        // The field is read once into a local so that a disconnect nulling it between the check
        // and the call cannot cause a NullPointerException.
        ThreadPool pool = this.taskPool;
        if (pool != null) {
            pool.execute(task);
        }
    }

    /**
     * establish the long connection
     *
     * @return 0 on success, -1 on failure
     */
    private int connect() {
        // Closes any previous socket, then lets SocketConnector try up to three addresses. On
        // failure it sleeps 10 s before returning -1, which also delays the calling check thread's
        // next pass.
        int status = -1;
        if (Logger.isEnabled()) {
            Logger.log("ConnectSession:[connect] : connected begin");
        }
        // While the state is Connecting, concurrent switchNetType calls see a state other than
        // DisConnected and do not start a second connect.
        state = ConnectState.Connecting;
        try {
            try {
                socketConnector.close();
            } catch (IOException e1) {
            }
            socketConnector.connect();
            state = ConnectState.Connected;
            status = 0;
            if (Logger.isEnabled()) {
                Logger.log("ConnectSession:[connect] : connected successfully!");
            }
        } catch (Exception e) {
            try {
                Thread.sleep(10000);
            } catch (InterruptedException e1) {
            }
            state = ConnectState.DisConnected;
            if (Logger.isEnabled()) {
                Logger.log("ConnectSession:[connect] : connected failed!");
            }
            state = ConnectState.DisConnected;
        }
        return status;
    }

    /**
     * Send a message to the server
     */
    public final void sendData(int type, MessageData data) {
        submit(new SendAckTask(this, socketConnector, type, data));
    }

    public final void handleReceived(InboundMessage message) {
        if (message != null) {
            // Types handled: 1 pong, 3 data, 6 bind result, 7 unbind result, 14 send result, 15
            // handshake; null messages and other types are ignored.
            short tStatus = message.getType();
            if (tStatus == 1) {
                if (Logger.isEnabled()) {
                    Logger.log("ConnectSession:receive pong message");
                }
                lastPongTime = System.currentTimeMillis();
            } else if (tStatus == 3) {
                if (Logger.isEnabled()) {
                    Logger.log("ConnectSession:receive data message");
                }
                // A data message with an ack property is answered with the text "ack:" plus the
                // value, for example ack 42 sends "ack:42", before its items are queued to the
                // dispatcher.
                String ack = message.getProperty("ack");
                if (!TextUtils.isEmpty(ack)) {
                    submit(new SendStringTask(this, socketConnector, "ack:" + ack));
                }
                List<MessageData> messages = message.getDataList();
                if (messages != null) {
                    for (MessageData data : messages) {
                        dispatcher.enqueue(data);
                    }
                }
            } else if (tStatus == 6) {
                if (Logger.isEnabled()) {
                    Logger.log("ConnectSession:receive bind result message");
                }
                String comId = message.getProperty("id");
                String resp = message.getProperty("r");
                // Only an r value of exactly "0" counts as success; the id is passed on as read,
                // even if it is null.
                if (!TextUtils.isEmpty(resp) && resp.equals("0")) {
                    dispatcher.bind(comId);
                }
            } else if (tStatus == 7) {
                if (Logger.isEnabled()) {
                    Logger.log("ConnectSession:receive unbind result message");
                }
                String comId = message.getProperty("id");
                String resp = message.getProperty("r");
                if (!TextUtils.isEmpty(resp) && resp.equals("0")) {
                    dispatcher.unbind(comId);
                }
            } else if (tStatus == 14) {
                if (Logger.isEnabled()) {
                    Logger.log("ConnectSession:receive send result message");
                }
                String ack = message.getProperty("ack");
                if (!TextUtils.isEmpty(ack)) {
                }
            } else if (tStatus == 15) {
                if (Logger.isEnabled()) {
                    Logger.log("ConnectSession:receive shakehand result message");
                }
                // net and t must both be present and parse as integers, or nothing changes. t is
                // in seconds and is applied only above 30, to the field chosen by the wire code 1,
                // 2, 4, 8, 16 or 0. For example, net=1 with t=270 sets wifiKeepalive to 270, while
                // t=30 is ignored. The new value is used from the next switchNetType call.
                String timestamp = message.getProperty("ts");
                String net = message.getProperty("net");
                String t = message.getProperty("t");
                if (!TextUtils.isEmpty(net) && !TextUtils.isEmpty(t)) {
                    try {
                        int netType = Integer.valueOf(net);
                        int timeout = Integer.valueOf(t);
                        if (timeout > 30) {
                            switch (netType) {
                                case 1:
                                    wifiKeepalive = timeout;
                                    break;
                                case 2:
                                    gprsKeepalive = timeout;
                                    break;
                                case 4:
                                    threeGKeepalive = timeout;
                                    break;
                                case 8:
                                    lteKeepalive = timeout;
                                    break;
                                case 16:
                                    ethernetKeepalive = timeout;
                                    break;
                                case 0:
                                    defaultKeepalive = timeout;
                                    break;
                                default:
                                    break;
                            }
                        }
                    } catch (Exception e) {
                    }
                }
            }
        }
    }

    public final void bind(String comId, String resource) {
        submit(new SendLoginTask(this, socketConnector, comId, resource));
    }

    public final boolean isConnected() {
        return state == ConnectState.Connected;
    }

    /**
     * Maps the monitor code to a keepalive value and a wire code: 1 to 1, 2 to 2, 3 to 4, 4 to 8,
     * 0 to 16, and any other code to 0 with the default period. It returns false only when a
     * needed connect fails and true otherwise.
     */
    public final boolean switchNetType(byte netConnectType) {
        int netType = 0;
        switch (netConnectType) {
            case 1:
                keepaliveTimeout = wifiKeepalive;
                netType = 1;
                break;
            case 2:
                keepaliveTimeout = gprsKeepalive;
                netType = 2;
                break;
            case 3:
                keepaliveTimeout = threeGKeepalive;
                netType = 4;
                break;
            case 4:
                keepaliveTimeout = lteKeepalive;
                netType = 8;
                break;
            case 0:
                keepaliveTimeout = ethernetKeepalive;
                netType = 16;
                break;
            case 99:
                keepaliveTimeout = defaultKeepalive;
                netType = 0;
                break;
            default:
                keepaliveTimeout = defaultKeepalive;
                netType = 0;
                break;
        }
        if (Logger.isEnabled()) {
            Logger.log("ConnectSession:netType:" + netConnectType + " workNet:" + netType + " keepaliveTimeout:" + keepaliveTimeout);
            Logger.log("ConnectSession:Status:" + state);
        }
        if (state == ConnectState.DisConnected) {
            if (connect() == -1) {
                if (Logger.isEnabled()) {
                    Logger.log("ConnectSession:[asynStartLoop] : connected failed!");
                }
                return false;
            } else {
                if (Logger.isEnabled()) {
                    Logger.log("ConnectSession:connected");
                }
                // A fresh pool is made for each connection because disconnect stops and discards
                // the previous one.
                closed = false;
                /* create a thread pool: 3 threads */
                taskPool = new ThreadPool(3);
                taskPool.start();
                /* add the listening thread to the thread pool */
                submit(new ReadLoopTask(this, socketConnector));
                // The heartbeat carries the wire code and the current time in whole seconds since
                // the epoch.
                long timestamp = System.currentTimeMillis() / 1000L;
                /* send the net type and timestamp */
                submit(new SendHeartbeatTask(this, socketConnector, netType, timestamp));
                try {
                    // Gives the heartbeat task 300 ms to go out before bindAll queues login
                    // requests on the same pool, whose three threads could otherwise run them
                    // alongside it.
                    Thread.sleep(300);
                } catch (InterruptedException e) {
                }
                dispatcher.bindAll();
                /* start the heartbeat check */
                lastPongTime = System.currentTimeMillis();
                lastPingTime = System.currentTimeMillis();
                heartbeatHandler.sendEmptyMessage(0);
            }
        }
        return true;
    }

    /**
     * Checks the connection state and sends pings every 45 seconds
     */
    private static final class HeartbeatHandler extends Handler {
        /**
         * Weak, so queued messages do not keep a discarded session alive.
         */
        final WeakReference<ConnectSession> sessionRef;

        public HeartbeatHandler(WeakReference<ConnectSession> ref) {
            this.sessionRef = ref;
        }

        @Override
        public final void handleMessage(Message msg) {
            ConnectSession session = sessionRef.get();
            if (session != null) {
                switch (msg.what) {
                    case 0:
                        // Clears other queued checks, so calling sendEmptyMessage(0) again on each
                        // reconnect does not leave two 45-second chains running.
                        removeMessages(0);
                        if (session.isConnected()) {
                            if (Logger.isEnabled()) {
                                Logger.log("ConnectSession:checkState");
                            }
                            session.dispatcher.refresh();
                            long timestamp = System.currentTimeMillis();
                            if (Math.abs(timestamp - session.lastPongTime) > session.keepaliveTimeout * 1000 + 60 * 1000) {
                                if (Logger.isEnabled()) {
                                    Logger.log("ConnectSession:HB timeout disconnect");
                                }
                                session.disconnect();
                            }
                            if (Math.abs(timestamp - session.lastPingTime) >= session.keepaliveTimeout * 1000L) {
                                session.submit(new SendPingTask(session, session.socketConnector));
                                session.lastPingTime = timestamp;
                            }
                        }
                        sendEmptyMessageDelayed(0, 45000);
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Stops the heartbeat, marks the state, stops the pool, closes the socket and then resets the
     * dispatcher's bind state. Each step tolerates an already torn-down session: the pool is
     * null-checked and close errors are ignored.
     */
    public final void disconnect() {
        if (Logger.isEnabled()) {
            Logger.log("ConnectSession:setDisConnected");
        }
        heartbeatHandler.removeMessages(0);
        state = ConnectState.DisConnected;
        closed = true;
        if (taskPool != null) {
            taskPool.stop();
            taskPool = null;
        }
        try {
            socketConnector.close();
        } catch (IOException e) {
        }
        dispatcher.resetBindState();
    }

    public final void unbind(String comId, String resource) {
        submit(new SendLogoutTask(this, socketConnector, comId, resource));
    }

    private enum ConnectState {
        DisConnected, Connecting, Connected
    }

    public final boolean isClosed() {
        return closed;
    }

}
