// Stand-in for the customer-service chat vendor's servers, not the real ones: on loopback it
// answers the discovery XML, the agent status call, the room connect (login), the long-poll
// (delivering what the agent side is given to say), message sending, the leave call, leave
// messages, and the file server's picture and voice uploads, serving the files it stored. Its
// addresses use the name "localhost", as the chat client derives its poll hosts from the part of
// the address before the first dot.
package com.qihoo.mall.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public final class ChatServer {
    private static final String CALLBACK = "__NTKF_TCHAT__cometd_onSuccess";
    private final HttpServer server;
    private final BlockingQueue<String> toVisitor = new LinkedBlockingQueue<String>();
    /** The logins received: their "params" fields. */
    public final List<String> logins = new CopyOnWriteArrayList<String>();
    /** The messages the visitor sent: their "msg" fields. */
    public final List<String> received = new CopyOnWriteArrayList<String>();
    /** The leave messages posted: their form fields. */
    public final List<Map<String, String>> leaveMessages = new CopyOnWriteArrayList<Map<String, String>>();
    /** The leave calls ("from=TCHAT") received. */
    public final List<Map<String, String>> leaves = new CopyOnWriteArrayList<Map<String, String>>();
    /** The files uploaded, by the name they are served under. */
    public final Map<String, byte[]> files = new java.util.concurrent.ConcurrentHashMap<String, byte[]>();
    private int nextMessage = 1;
    /** Set to answer every message sent with false, as a server refusing it does. */
    public volatile boolean refuseMessages;

    public ChatServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.setExecutor(java.util.concurrent.Executors.newCachedThreadPool());
        server.createContext("/", this::handle);
        server.start();
    }

    private String base() {
        return "http://localhost:" + server.getAddress().getPort();
    }

    /** The address to give the app as its setting "chat.config". */
    public String configUrl() {
        return base();
    }

    public void stop() {
        server.stop(0);
    }

    /** Has the agent say the text; the visitor's next poll receives it. */
    public synchronized void agentSays(String text) {
        agentSends("type=\\\"1\\\" msgid=\\\"agent" + nextMessage++ + "\\\" sellerid=\\\"\\\" emotion=\\\"0\\\"", text);
    }

    /** Has the agent send a voice clip, served like an upload; gives the clip's file name. */
    public synchronized String agentSendsVoice(byte[] clip) {
        String name = (nextMessage++) + ".amr";
        files.put(name, clip);
        String url = base() + "/files/" + name;
        agentSends("type=\\\"6\\\" msgid=\\\"agent" + nextMessage++ + "\\\" sellerid=\\\"\\\" url=\\\"" + url + "\\\" sourceurl=\\\""
                + url + "\\\" extension=\\\"amr\\\" length=\\\"1\\\" emotion=\\\"0\\\"", "");
        return name;
    }

    private void agentSends(String attributes, String text) {
        toVisitor.add("try{" + CALLBACK + "(\"remoteSendMessage\"," + System.currentTimeMillis() + ",\"\","
                + "{\"userid\":\"agent_T2D_1\",\"username\":\"客服小美\",\"usericon\":\"\"},\"<msg " + attributes + ">" + text
                + "</msg>\");}catch(e){}");
    }

    /** Keeps the uploaded file (the multipart body's "userfile" part) and answers where it is served. */
    private void upload(HttpExchange exchange) throws IOException {
        Map<String, String> p = MallServer.parse(exchange.getRequestURI().getRawQuery());
        byte[] body = exchange.getRequestBody().readAllBytes();
        byte[] file = MallServer.filePart(body, "name=\"userfile\"");
        boolean audio = "uploadaudio".equals(p.get("action"));
        String name = (nextMessage++) + (audio ? ".amr" : ".jpg");
        files.put(name, file);
        String url = base() + "/files/" + name;
        String answer = audio
                ? "{\"type\":3,\"msg\":\"\",\"url\":\"" + url + "\",\"mp3\":\"" + url + "\",\"oldfile\":\"" + name
                        + "\",\"size\":\"" + file.length + "\",\"extension\":\"amr\",\"length\":\"" + file.length + "\"}"
                : "{\"type\":2,\"url\":\"" + url + "\",\"oldfile\":\"" + name + "\",\"size\":\"" + file.length
                        + "\",\"extension\":\"jpg\",\"sourceurl\":\"" + url + "\"}";
        MallServer.reply(exchange, "application/json; charset=utf-8", answer.getBytes(StandardCharsets.UTF_8));
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        if (path.startsWith("/files/") && files.containsKey(path.substring(7))) {
            MallServer.reply(exchange, "application/octet-stream", files.get(path.substring(7)));
            return;
        }
        if (path.endsWith("imageupload.php")) {
            upload(exchange);
            return;
        }

        Map<String, String> p = MallServer.parse(exchange.getRequestURI().getRawQuery());
        p.putAll(MallServer.parse(MallServer.read(exchange.getRequestBody())));
        String answer;
        
        if (path.endsWith("getflashserver.php")) {
            answer = "<config><history><![CDATA[" + base() + "/history.php]]></history>"
                    + "<t2dstatus>" + base() + "/t2dstatus.php</t2dstatus>"
                    + "<tchatgourl>" + base() + "/flashgo.php</tchatgourl>"
                    + "<fileserver>" + base() + "</fileserver>"
                    + "<manageserver><![CDATA[" + base() + "/manage/]]></manageserver>"
                    + "<trailserver><![CDATA[" + base() + "/trail]]></trailserver>"
                    + "<agentserver><![CDATA[" + base() + "/agent]]></agentserver>"
                    + "<immqttserver><![CDATA[tcp://localhost:1883;]]></immqttserver>"
                    + "<t2dmqttserver><![CDATA[tcp://localhost:1883;]]></t2dmqttserver>"
                    + "<tchatmqttserver><![CDATA[tcp://localhost:1883;]]></tchatmqttserver></config>";
        } else if (path.endsWith("t2dstatus.php")) {
            answer = "t2dstatus({\"sex\":\"0\",\"status\":\"1\",\"usericon\":\"\",\"username\":\"客服小美\","
                    + "\"nickname\":\"客服小美\",\"age\":\"0\",\"userid\":\"agent_T2D_1\"});";
        } else if ("remoteSendMessage".equals(p.get("action"))) {
            received.add(p.get("msg"));
            answer = "try{" + CALLBACK + "(" + !refuseMessages + ");}catch(e){}";
        } else if ("roomconnect".equals(p.get("action")) && "conn".equals(p.get("ac"))) {
            logins.add(p.get("params"));
            answer = "try{" + CALLBACK + "(\"LoginResult\",true,\"client1\",{\"connectable\":\"true\"},\"session1\",0,"
                    + System.currentTimeMillis() + ");}catch(e){}";
        } else if ("roomconnect".equals(p.get("action"))) {
            String message;
            try {
                message = toVisitor.poll(1, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                message = null;
            }
            answer = message != null ? message
                    : "try{" + CALLBACK + "(\"remoteNotifyUserInformation\",\"\",{\"status\":\"1\"});}catch(e){}";
        } else if (path.contains("queryservice.php")) {
            leaveMessages.add(p);
            answer = "{\"result\":1}";
        } else if ("TCHAT".equals(p.get("from"))) {
            leaves.add(p);
            answer = "";
        } else {
            answer = "";
        }
        MallServer.reply(exchange, "text/plain; charset=utf-8", answer.getBytes(StandardCharsets.UTF_8));
    }
}
