/*
 * Sends arbitrary text as a type 4 OutgoingMessage through the SocketConnector when it is still
 * reachable. Nothing is sent if the connector has been collected, and an IOException from sending
 * is ignored.
 */
package com.qihoo360.pushsdk.network.task;

import com.qihoo360.pushsdk.network.ConnectSession;
import com.qihoo360.pushsdk.network.SocketConnector;
import com.qihoo360.pushsdk.network.message.OutgoingMessage;
import com.qihoo360.pushsdk.support.Task;

import java.io.IOException;
import java.lang.ref.WeakReference;

public final class SendStringTask extends Task {
    private WeakReference<ConnectSession> connection;
    private WeakReference<SocketConnector> session;
    /**
     * Encoded with the platform default charset; an empty string gives a bare four-byte frame, and
     * the text's short length limits it to 32767 bytes.
     */
    private String payload;

    public SendStringTask(ConnectSession conn, SocketConnector manager, String payload) {
        this.connection = new WeakReference<>(conn);
        this.session = new WeakReference<>(manager);
        this.payload = payload;
    }

    @Override
    public final void run() {
        try {
            SocketConnector session = this.session.get();
            if (session != null) {
                OutgoingMessage msg = new OutgoingMessage();
                msg.setContent(this.payload);
                session.send(msg);
            }
        } catch (IOException unused) {
        }
    }
}
