// Stand-in for the statistics report server, not the real one: it accepts the upload POST
// (p=sdk&content=Base64(GZIP(JSON))) on loopback, decodes it and keeps each report's JSON text so
// a run can read what arrived. While refusing, it answers 500 and keeps nothing.
package com.qihoo.mall.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.GZIPInputStream;

public final class ReportServer {
    private final HttpServer server;
    /** The JSON of each report received, in order. */
    public final List<String> reports = new CopyOnWriteArrayList<String>();
    /** The uploads tried, refused ones included. */
    public final java.util.concurrent.atomic.AtomicInteger tries = new java.util.concurrent.atomic.AtomicInteger();
    /** When set, every upload is answered with an error. */
    public volatile boolean refusing;

    public ReportServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** The address to give the app as its setting "report.url". */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/pstat/plog.php";
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String body = MallServer.read(exchange.getRequestBody());
        tries.incrementAndGet();
        int content = body.indexOf("content=");
        if (refusing || content < 0) {
            exchange.sendResponseHeaders(500, -1);
            exchange.close();
            return;
        }
        byte[] zipped = Base64.getMimeDecoder().decode(body.substring(content + 8).trim());
        try (GZIPInputStream in = new GZIPInputStream(new ByteArrayInputStream(zipped))) {
            reports.add(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        MallServer.reply(exchange, "text/plain", "ok".getBytes(StandardCharsets.UTF_8));
    }
}
