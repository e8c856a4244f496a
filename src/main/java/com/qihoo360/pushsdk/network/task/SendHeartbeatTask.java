/*
 * Sends one heartbeat: when the SocketConnector is still reachable, it builds a type 15
 * OutgoingMessage from the stored net id and timestamp and sends it. If the connector has been
 * collected, nothing is sent. An IOException from sending is ignored, so a failed heartbeat leaves
 * no trace.
 */
package com.qihoo360.pushsdk.network.task;

import com.qihoo360.pushsdk.network.ConnectSession;
import com.qihoo360.pushsdk.network.SocketConnector;
import com.qihoo360.pushsdk.network.message.OutgoingMessage;
import com.qihoo360.pushsdk.support.Task;

import java.io.IOException;
import java.lang.ref.WeakReference;

public final class SendHeartbeatTask extends Task {
    private WeakReference<ConnectSession> connection;
    private WeakReference<SocketConnector> session;
    private final int netId;
    private final long timestamp;

    public SendHeartbeatTask(ConnectSession conn, SocketConnector manager, int netId, long timestamp) {
        this.connection = new WeakReference<>(conn);
        this.session = new WeakReference<>(manager);
        this.netId = netId;
        this.timestamp = timestamp;
    }

    @Override
    public final void run() {
        try {
            SocketConnector session = this.session.get();
            if (session != null) {
                OutgoingMessage msg = new OutgoingMessage();
                msg.setHeartbeat(this.netId, this.timestamp);
                session.send(msg);
            }
        } catch (IOException unused) {
        }
    }
}
