// Stand-in for the sign-in service, not the real one: a small in-memory account server on
// loopback answering the methods the account SDK calls at its one address, in the answer shape
// its parsers read ({errno, errmsg, extra, data}). Accounts registered through it can log in; the
// Q and T cookies it gives name the user to the mall stand-in. Answers are plain JSON, so the
// SDK's decryption passes them through.
package com.qihoo.mall.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;

/**
 * Holds accounts, SMS codes, captchas and avatars in memory only for as long as the server runs,
 * and sends no SMS or e-mail. sendSmsCode only stores the code in smsCodes, and sendActiveEmail
 * only counts the request in activationMails. So a caller reads a code from those maps, where a
 * real service would deliver it to a phone or a mailbox.
 */
public final class AccountServer {

    /** One account: its name, the MD5 of its password, and whether its e-mail is confirmed. */
    public static final class Account {
        public final String qid;
        public final String name;
        public String passwordMd5;
        public boolean active = true;
        public String avatarUrl = "";

        Account(String qid, String name, String passwordMd5) {
            this.qid = qid;
            this.name = name;
            this.passwordMd5 = passwordMd5;
        }
    }

    /** Wrong passwords allowed before a captcha is asked for. */
    public static final int TRIES = 3;

    public final Map<String, Account> accounts = new HashMap<String, Account>();
    /** The code last sent by SMS to each mobile number. */
    public final Map<String, String> smsCodes = new HashMap<String, String>();
    /** The text of each captcha by its sc cookie. */
    public final Map<String, String> captchas = new HashMap<String, String>();
    /** The e-mail addresses an activation mail went to. */
    public final Map<String, Integer> activationMails = new HashMap<String, Integer>();
    /** The picture each account uploaded as its avatar, by the path it is served at. */
    public final Map<String, byte[]> avatars = new HashMap<String, byte[]>();
    private final Map<String, Integer> failures = new HashMap<String, Integer>();
    private final SecureRandom random = new SecureRandom();
    private final HttpServer server;
    private int nextQid = 1001;

    public AccountServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** The address to give the app as its setting "accounts.server". */
    public String address() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/intf";
    }

    public void stop() {
        server.stop(0);
    }

    /** Adds an account with this name and password, as registering does. */
    public synchronized Account add(String name, String password) {
        Account account = new Account(String.valueOf(nextQid++), name, md5(password));
        accounts.put(name, account);
        return account;
    }

    static String md5(String text) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        synchronized (this) {
            if (avatars.containsKey(path)) {
                MallServer.reply(exchange, "image/png", avatars.get(path));
                return;
            }
        }
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        byte[] raw = exchange.getRequestBody().readAllBytes();
        String body = new String(raw, StandardCharsets.UTF_8);
        Map<String, String> p = type != null && type.startsWith("multipart/") ? fields(body, type) : MallServer.parse(body);
        p.putAll(MallServer.parse(exchange.getRequestURI().getRawQuery()));
        String cookie = exchange.getRequestHeaders().getFirst("Cookie");
        if (cookie != null) {
            for (String part : cookie.split(";")) {
                String[] pair = part.trim().split("=", 2);
                if (pair.length == 2) {
                    p.put("cookie." + pair[0], pair[1]);
                }
            }
        }
        if ("UserIntf.getCaptcha".equals(p.get("method"))) {
            String sc = "sc" + random.nextInt(1000000);
            synchronized (this) {
                // The captcha's text is kept only here. The picture answered below is the same
                // fixed PNG for every captcha, so unlike a real captcha it does not show the code;
                // a caller reads the code from captchas by its sc cookie.
                captchas.put(sc, String.valueOf(1000 + random.nextInt(9000)));
            }
            exchange.getResponseHeaders().add("Set-Cookie", "sc=" + sc + "; Path=/");
            MallServer.reply(exchange, "image/png", MallServer.PNG);
            return;
        }
        JSONObject answer;
        try {
            synchronized (this) {
                answer = answer(p, exchange, raw);
            }
        } catch (JSONException e) {
            answer = new JSONObject();
        }
        MallServer.reply(exchange, "application/json; charset=utf-8", answer.toString().getBytes(StandardCharsets.UTF_8));
    }

    /** The plain fields of a multipart body. */
    private static Map<String, String> fields(String body, String type) {
        Map<String, String> fields = new HashMap<String, String>();
        String boundary = "--" + type.substring(type.indexOf("boundary=") + 9);
        for (String part : body.split(java.util.regex.Pattern.quote(boundary))) {
            int name = part.indexOf("name=\"");
            int gap = part.indexOf("\r\n\r\n");
            if (name < 0 || gap < 0 || part.substring(0, gap).contains("filename=")) {
                continue;
            }
            String value = part.substring(gap + 4);
            fields.put(part.substring(name + 6, part.indexOf('"', name + 6)),
                    value.endsWith("\r\n") ? value.substring(0, value.length() - 2) : value);
        }
        return fields;
    }

    private static JSONObject envelope(int errno, String errmsg, JSONObject extra, JSONObject data) throws JSONException {
        return new JSONObject().put("errno", errno).put("errmsg", errmsg).putOpt("extra", extra).putOpt("data", data);
    }

    private JSONObject answer(Map<String, String> p, HttpExchange exchange, byte[] raw) throws JSONException {
        String method = String.valueOf(p.get("method"));
        switch (method) {
            case "UserIntf.login":
                return login(p, exchange);
            case "CommonAccount.sendSmsCode": {
                boolean known = accounts.containsKey(p.get("account"));
                if ("2".equals(p.get("condition")) && known) {
                    return envelope(1106, "该手机号已注册", null, null);
                } else if (!"2".equals(p.get("condition")) && !known) {
                    return envelope(1105, "该手机号未注册", null, null);
                }
                String code = String.valueOf(100000 + random.nextInt(900000));
                smsCodes.put(p.get("account"), code);
                return envelope(0, "", null, new JSONObject().put("vt", "1"));
            }
            case "CommonAccount.register":
                return register(p, exchange);
            case "CommonAccount.findAccountPwd": {
                Account account = accounts.get(p.get("account"));
                if (account == null || !p.get("smscode").equals(smsCodes.get(p.get("account")))) {
                    return envelope(1020302, "短信验证码错误", null, null);
                }
                account.passwordMd5 = md5(p.get("newpwd"));
                return envelope(0, "", null, null);
            }
            case "CommonAccount.checkMobileSmsReg":
                // This check always answers 1106, as if no message had arrived; no other outcome
                // is ever given here.
                return envelope(1106, "未收到短信", null, null);
            case "CommonAccount.sendActiveEmail": {
                Integer sent = activationMails.get(p.get("account"));
                activationMails.put(p.get("account"), sent == null ? 1 : sent + 1);
                return envelope(0, "", null, null);
            }
            case "CommonAccount.getUserInfo":
            case "UserIntf.modifyUserHeadShot": {
                Account account = byCookie(p);
                if (account == null) {
                    return envelope(1037, "登录状态已失效", null, null);
                }
                if (method.startsWith("UserIntf")) {
                    account.avatarUrl = address().replace("/intf", "/img/avatar" + account.qid + ".png");
                    avatars.put("/img/avatar" + account.qid + ".png", MallServer.filePart(raw, "filename="));
                    return envelope(0, "", null, new JSONObject().put("url", account.avatarUrl));
                }
                return envelope(0, "", null, info(account));
            }
            default:
                return envelope(-1, "未知方法 " + method, null, null);
        }
    }

    private Account byCookie(Map<String, String> p) {
        String q = p.containsKey("cookie.Q") ? p.get("cookie.Q") : p.get("Q");
        for (Account account : accounts.values()) {
            if (("q" + account.qid).equals(q)) {
                return account;
            }
        }
        return null;
    }

    private JSONObject info(Account account) throws JSONException {
        return new JSONObject().put("qid", account.qid).put("username", account.name).put("q", "q" + account.qid)
                .put("t", "t" + account.qid).put("nickname", account.name).put("avatar_url", account.avatarUrl)
                .put("avatar_flag", account.avatarUrl.isEmpty() ? 1 : 0).put("login_email", account.name.contains("@") ? account.name : "");
    }

    /** Answers with the account, its Q and T also set as cookies. */
    private JSONObject signedIn(Account account, HttpExchange exchange) throws JSONException {
        exchange.getResponseHeaders().add("Set-Cookie", "Q=q" + account.qid + "; Path=/");
        exchange.getResponseHeaders().add("Set-Cookie", "T=t" + account.qid + "; Path=/");
        return envelope(0, "", null, info(account));
    }

    private JSONObject login(Map<String, String> p, HttpExchange exchange) throws JSONException {
        String name = p.get("username");
        Integer failed = failures.get(name);
        failed = failed == null ? 0 : failed;
        if (failed >= TRIES) {
            String sc = p.containsKey("cookie.sc") ? p.get("cookie.sc") : p.get("sc");
            if (p.get("uc") == null || p.get("uc").isEmpty()) {
                return envelope(5010, "请输入验证码", null, null);
            }
            if (!p.get("uc").equals(captchas.remove(sc))) {
                return envelope(5011, "验证码错误", null, null);
            }
        }
        Account account = accounts.get(name);
        if (account == null || !account.passwordMd5.equals(p.get("password"))) {
            failures.put(name, failed + 1);
            return envelope(5009, "账号或密码错误", new JSONObject().put("restTimes", Math.max(0, TRIES - failed - 1)), null);
        }
        failures.remove(name);
        if (!account.active) {
            return envelope(20000, "邮箱未激活", new JSONObject().put("loginEmail", name)
                    .put("mailHostUrl", "http://mail." + name.substring(name.indexOf('@') + 1)), null);
        }
        return signedIn(account, exchange);
    }

    private JSONObject register(Map<String, String> p, HttpExchange exchange) throws JSONException {
        String name = p.get("account");
        if (accounts.containsKey(name)) {
            return envelope(1037, "该账号已注册", null, null);
        }
        if ("2".equals(p.get("type")) && (p.get("smscode") == null || !p.get("smscode").equals(smsCodes.get(name)))) {
            return envelope(1020302, "短信验证码错误", null, null);
        }
        Account account = new Account(String.valueOf(nextQid++), name, p.get("password"));
        account.active = !"1".equals(p.get("is_need_active"));
        accounts.put(name, account);
        return signedIn(account, exchange);
    }
}
