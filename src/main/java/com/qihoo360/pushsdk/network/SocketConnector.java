/*
 * Holds the single socket to the push server, with the message reader and writer built on its
 * streams. connect tries up to three addresses from a ServerAddressPool. It reports each failure
 * to the pool, pauses 5 s, and throws if no socket ends up connected. send does nothing without a
 * writer, receive returns null without a socket and reader, and close releases all three while
 * ignoring errors.
 */
package com.qihoo360.pushsdk.network;

import android.content.Context;

import com.qihoo360.pushsdk.network.message.InboundMessage;
import com.qihoo360.pushsdk.network.message.MessageReader;
import com.qihoo360.pushsdk.network.message.MessageWriter;
import com.qihoo360.pushsdk.network.message.OutgoingMessage;
import com.qihoo360.pushsdk.support.Logger;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * Description: Connection tool class <br>
 * Checking jobs, including the creation of sockets, close;<br>
 */
public final class SocketConnector {
    private final Context context;
    private final ServerAddressPool hosts;

    private MessageReader reader;
    private MessageWriter writer;
    private Socket socket;

    public SocketConnector(Context context) {
        this.context = context;
        hosts = new ServerAddressPool(this.context);
    }

    /**
     * get IP addresses, set up a socket connection
     */
    public final void connect() throws Exception {
        // Three attempts in all; when the pool returns null an attempt passes without any wait.
        for (int i = 0; i < 3; i++) {
            ServerAddressPool.ServerAddress addr = hosts.nextAddress();
            if (addr != null) {
                try {
                    String host = addr.host;
                    String port = addr.port;
                    if (Logger.isEnabled()) {
                        Logger.log("HBConnecttry to connect:" + host + ":" + port);
                    }
                    try {
                        // The old streams are dropped first so a failed attempt leaves no reader
                        // or writer tied to a previous socket.
                        reader = null;
                        writer = null;
                        if (socket != null) {
                            socket.close();
                            socket = null;
                        }
                    } catch (Exception e) {
                    }
                    socket = new Socket();
                    // Connect waits up to 60 s; a port that is not a number throws here and goes
                    // to the same failure path.
                    socket.connect(new InetSocketAddress(host, Integer.parseInt(port)), 60 * 1000);
                    InputStream inputStream = socket.getInputStream();
                    reader = new MessageReader(inputStream);
                    OutputStream outputStream = socket.getOutputStream();
                    writer = new MessageWriter(outputStream);
                    break;
                } catch (Exception e) {
                    // markFailed may move this address to the tail, so the next nextAddress call
                    // can return a different server.
                    hosts.markFailed(addr);
                    try {
                        Thread.sleep(5000);
                    } catch (Exception e1) {
                    }
                }
            }
        }
        // A failed attempt leaves an unconnected Socket in the field, so the null test alone would
        // not detect failure.
        if (socket == null || !socket.isConnected()) {
            throw new IOException("unable to connect to any server");
        }
    }

    /**
     * send message to server
     *
     * @param message OutgoingMessage
     * @throws IOException
     */
    public final void send(OutgoingMessage message) throws IOException {
        if (writer != null) {
            writer.writeMessage(message);
        }
    }

    /**
     * close the socket connection
     *
     * @throws IOException
     */
    public final void close() throws IOException {
        try {
            if (socket != null) {
                // Closing the socket also closes the streams the reader and writer wrap.
                socket.close();
                socket = null;
            }
            if (reader != null) {
                reader.close();
                reader = null;
            }
            if (writer != null) {
                writer.close();
                writer = null;
            }
        } catch (Exception e) {
        }
    }

    /**
     * read from the socket connection,
     *
     * @return InboundMessage, nulllable
     * @throws IOException
     */
    public final InboundMessage receive() throws IOException {
        InboundMessage inboundMessage = null;
        if (socket != null && reader != null) {
            // One-hour read timeout: a socket that stays silent that long makes the blocking read
            // throw SocketTimeoutException.
            socket.setSoTimeout(60 * 60 * 1000);
            inboundMessage = reader.readMessage();
        }
        return inboundMessage;
    }
}
