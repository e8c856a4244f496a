/*
 * Sends one login request: when the SocketConnector is still reachable, it builds a type 2
 * OutgoingMessage from the stored user and domain and sends it. A collected connector and an
 * IOException during sending both end the task silently, so callers get no failure signal.
 */
package com.qihoo360.pushsdk.network.task;

import com.qihoo360.pushsdk.network.ConnectSession;
import com.qihoo360.pushsdk.network.SocketConnector;
import com.qihoo360.pushsdk.network.message.OutgoingMessage;
import com.qihoo360.pushsdk.support.Task;

import java.io.IOException;
import java.lang.ref.WeakReference;

public final class SendLoginTask extends Task {
    private final WeakReference<SocketConnector> session;
    private final WeakReference<ConnectSession> connection;
    private final String domain;
    private final String user;

    /**
     * Arguments arrive as domain then user, while setLogin takes user then domain.
     */
    public SendLoginTask(ConnectSession conn, SocketConnector manager, String domain, String user) {
        this.connection = new WeakReference<>(conn);
        this.session = new WeakReference<>(manager);
        this.domain = domain;
        this.user = user;
    }

    @Override
    public final void run() {
        try {
            SocketConnector session = this.session.get();
            if (session != null) {
                OutgoingMessage msg = new OutgoingMessage();
                msg.setLogin(this.user, this.domain);
                session.send(msg);
            }
        } catch (IOException unused) {
        }
    }
}
