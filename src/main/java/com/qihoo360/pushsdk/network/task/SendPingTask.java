/*
 * Sends one empty type 0 frame, four bytes with no text, through the SocketConnector when it is
 * still reachable. Nothing is sent if the connector has been collected, and an IOException from
 * sending is ignored.
 */
package com.qihoo360.pushsdk.network.task;

import com.qihoo360.pushsdk.network.ConnectSession;
import com.qihoo360.pushsdk.network.SocketConnector;
import com.qihoo360.pushsdk.network.message.OutgoingMessage;
import com.qihoo360.pushsdk.support.Task;

import java.io.IOException;
import java.lang.ref.WeakReference;

public final class SendPingTask extends Task {
    private WeakReference<ConnectSession> connection;
    private WeakReference<SocketConnector> session;

    public SendPingTask(ConnectSession conn, SocketConnector manager) {
        this.connection = new WeakReference<>(conn);
        this.session = new WeakReference<>(manager);
    }

    @Override
    public final void run() {
        try {
            SocketConnector session = this.session.get();
            if (session != null) {
                OutgoingMessage msg = new OutgoingMessage();
                msg.setEmptyPacket();
                session.send(msg);
            }
        } catch (IOException unused) {
        }
    }
}
