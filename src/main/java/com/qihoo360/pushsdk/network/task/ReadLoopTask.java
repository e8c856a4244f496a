/*
 * Runs the receive loop for one connection. While the ConnectSession is open and connected, it
 * pulls messages from the SocketConnector and hands each one to handleReceived. Both objects are
 * held weakly, so run returns at once if the session is already gone when it starts. After an
 * empty receive, the loop waits a second before polling again.
 */
package com.qihoo360.pushsdk.network.task;

import com.qihoo360.pushsdk.network.ConnectSession;
import com.qihoo360.pushsdk.network.SocketConnector;
import com.qihoo360.pushsdk.network.message.InboundMessage;
import com.qihoo360.pushsdk.support.Task;

import java.lang.ref.WeakReference;

public final class ReadLoopTask extends Task {
    private WeakReference<ConnectSession> connection;
    private WeakReference<SocketConnector> session;

    public ReadLoopTask(ConnectSession conn, SocketConnector manager) {
        this.connection = new WeakReference<>(conn);
        this.session = new WeakReference<>(manager);
    }

    @Override
    public final void run() {
        ConnectSession conn = this.connection.get();
        if (conn != null) {
            while (!conn.isClosed() && conn.isConnected()) {
                try {
                    SocketConnector session = this.session.get();
                    if (session != null) {
                        InboundMessage msg = session.receive();
                        if (msg != null) {
                            try {
                                Thread.sleep(50L);
                            } catch (Exception unused) {
                            }
                            conn.handleReceived(msg);
                        } else {
                            // nothing received: wait before polling again
                            try {
                                Thread.sleep(1000L);
                            } catch (Exception unused2) {
                            }
                        }
                    }
                } catch (Exception unused3) {
                    // An exception from receive or handleReceived disconnects the session; the
                    // loop then rechecks isClosed and isConnected and ends once either reports the
                    // session down.
                    conn.disconnect();
                }
            }
        }
    }
}
