/*
 * Sends one acknowledgement: it builds an OutgoingMessage with setAck from the stored net id and
 * the app and content of a MessageData. The message is sent through the SocketConnector if that is
 * still reachable. An IOException from sending is ignored, so a failed ack is simply lost.
 */
package com.qihoo360.pushsdk.network.task;

import com.qihoo360.pushsdk.network.ConnectSession;
import com.qihoo360.pushsdk.network.SocketConnector;
import com.qihoo360.pushsdk.network.message.MessageData;
import com.qihoo360.pushsdk.network.message.OutgoingMessage;
import com.qihoo360.pushsdk.support.Task;

import java.io.IOException;
import java.lang.ref.WeakReference;

public final class SendAckTask extends Task {
    private final WeakReference<SocketConnector> session;
    private final WeakReference<ConnectSession> connection;
    private final int netId;
    private final MessageData data;

    public SendAckTask(ConnectSession conn, SocketConnector manager, int netId, MessageData data) {
        this.connection = new WeakReference<>(conn);
        this.session = new WeakReference<>(manager);
        this.netId = netId;
        this.data = data;
    }

    @Override
    public final void run() {
        try {
            SocketConnector session = this.session.get();
            if (session != null) {
                OutgoingMessage msg = new OutgoingMessage();
                // data and its content must be non-null; a NullPointerException from encoding is
                // not caught here.
                msg.setAck(this.netId, this.data.app, this.data.content);
                session.send(msg);
            }
        } catch (IOException unused) {
        }
    }
}
