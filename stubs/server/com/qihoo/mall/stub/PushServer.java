// Stand-in for the push service's servers, not the real ones: the address lookup over HTTP
// (answering "127.0.0.1:port") and the push connection's framed TCP protocol on loopback. It
// answers handshakes, logins (binding the app), logouts and pings, and sends a message given to it
// to every bound connection as a data frame, reading the client's ack.
package com.qihoo.mall.stub;

import com.sun.net.httpserver.HttpServer;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class PushServer {
    private final HttpServer lookup;
    private final ServerSocket socket;
    private final List<Connection> connections = new CopyOnWriteArrayList<Connection>();
    /** The login texts received ("u:<register id>@<app id>..."), in order. */
    public final List<String> logins = new CopyOnWriteArrayList<String>();
    /** The ack texts received for data frames. */
    public final List<String> acks = new CopyOnWriteArrayList<String>();
    /** The logout texts received. */
    public final List<String> logouts = new CopyOnWriteArrayList<String>();
    private int nextAck = 1;

    public PushServer() throws IOException {
        socket = new ServerSocket(0, 10, InetAddress.getLoopbackAddress());
        lookup = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        lookup.createContext("/", exchange -> MallServer.reply(exchange, "text/plain",
                ("127.0.0.1:" + socket.getLocalPort() + "\n").getBytes(StandardCharsets.UTF_8)));
        lookup.start();
        Thread acceptor = new Thread(this::accept, "push-stand-in");
        acceptor.setDaemon(true);
        acceptor.start();
    }

    /** The address to give the app as its setting "push.lookup". */
    public String lookupUrl() {
        return "http://127.0.0.1:" + lookup.getAddress().getPort() + "/";
    }

    /** The connections open now. */
    public int connectionCount() {
        int open = 0;
        for (Connection connection : connections) {
            open += connection.closed ? 0 : 1;
        }
        return open;
    }

    public void stop() throws IOException {
        lookup.stop(0);
        socket.close();
        for (Connection connection : connections) {
            connection.close();
        }
    }

    /** Sends the JSON payload, as message id, to the app on every connection that bound it. */
    public void push(long messageId, int appId, String json) throws IOException {
        for (Connection connection : connections) {
            if (connection.bound.contains(String.valueOf(appId))) {
                connection.sendData(nextAck++, messageId, appId, json.getBytes(StandardCharsets.UTF_8));
            }
        }
    }

    private void accept() {
        while (!socket.isClosed()) {
            try {
                Connection connection = new Connection(socket.accept());
                connections.add(connection);
                Thread reader = new Thread(connection::read, "push-stand-in-connection");
                reader.setDaemon(true);
                reader.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    private final class Connection {
        private final Socket client;
        private final DataInputStream in;
        private final DataOutputStream out;
        private final List<String> bound = new CopyOnWriteArrayList<String>();
        private volatile boolean closed;

        Connection(Socket client) throws IOException {
            this.client = client;
            this.in = new DataInputStream(client.getInputStream());
            this.out = new DataOutputStream(client.getOutputStream());
        }

        void close() throws IOException {
            closed = true;
            client.close();
        }

        private String text() throws IOException {
            byte[] text = new byte[in.readUnsignedShort()];
            in.readFully(text);
            return new String(text, StandardCharsets.UTF_8);
        }

        private synchronized void send(int type, String text) throws IOException {
            out.writeShort(5);
            out.writeShort(type);
            if (text != null) {
                byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
                out.writeShort(bytes.length);
                out.write(bytes);
            }
            out.flush();
        }

        synchronized void sendData(int ack, long messageId, int appId, byte[] payload) throws IOException {
            out.writeShort(5);
            out.writeShort(3);
            byte[] property = ("ack:" + ack).getBytes(StandardCharsets.UTF_8);
            out.writeShort(property.length);
            out.write(property);
            out.writeInt(16 + payload.length);
            out.writeLong(messageId);
            out.writeInt(appId);
            out.writeInt(payload.length);
            out.write(payload);
            out.flush();
        }

        /** The value of "key:value" for the key, among the text's lines. */
        private String value(String text, String key) {
            for (String line : text.split("\n")) {
                if (line.startsWith(key + ":")) {
                    return line.substring(key.length() + 1);
                }
            }
            return "";
        }

        void read() {
            try {
                while (!closed) {
                    in.readUnsignedShort();
                    int type = in.readUnsignedShort();
                    if (type == 0) {
                        send(1, null);
                        continue;
                    }
                    String text = text();
                    String user = value(text, "u");
                    String app = user.substring(user.indexOf('@') + 1).split("[\\n]")[0];
                    switch (type) {
                        case 15:
                            send(15, "ts:" + System.currentTimeMillis() / 1000 + "\nnet:" + value(text, "net") + "\nt:240");
                            break;
                        case 2:
                            logins.add(text);
                            bound.add(app);
                            send(6, "id:" + app + "\nr:0");
                            break;
                        case 5:
                            logouts.add(text);
                            bound.remove(app);
                            send(7, "id:" + app + "\nr:0");
                            break;
                        case 4:
                            acks.add(text);
                            break;
                        case 13:
                            int size = in.readInt();
                            in.skipBytes(size);
                            send(14, "ack:" + value(text, "ack"));
                            break;
                        default:
                            break;
                    }
                }
            } catch (IOException e) {
                closed = true;
            }
        }
    }
}
