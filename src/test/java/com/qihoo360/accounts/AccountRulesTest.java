/*
 * Checks two account-client rules: the code PasswordChecker gives each password, phone number and
 * email, and that DecryptingRequest sends its request again when the first answer is an RSA
 * decrypt error.
 */
package com.qihoo360.accounts;

import static org.junit.Assert.assertEquals;

import com.qihoo360.accounts.api.http.HttpRequest;
import com.qihoo360.accounts.common2.PasswordChecker;
import com.qihoo360.accounts.request.DecryptingRequest;
import com.sun.net.httpserver.HttpServer;

import org.apache.http.NameValuePair;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class AccountRulesTest {

    @Test
    public void passwordsPhonesAndEmailsAreCheckedInOrder() {
        // Each rejected password gives its own nonzero code, from 2 for the empty one up to 6,
        // while an eight-character mix of letters and digits gives 0.
        assertEquals(2, PasswordChecker.checkPassword(""));
        assertEquals(3, PasswordChecker.checkPassword("a1b2"));
        assertEquals(4, PasswordChecker.checkPassword("a1d4c5k7r7r3q6c7t2t8m"));
        assertEquals(5, PasswordChecker.checkPassword("密码abc123"));
        assertEquals(6, PasswordChecker.checkPassword("aaaaaaa"));
        assertEquals(0, PasswordChecker.checkPassword("k3q9z8x1"));
        // Spaces around a phone number are accepted, while a seven-digit number gives 3.
        assertEquals(0, PasswordChecker.checkPhoneNumber(" 13812345678 "));
        assertEquals(3, PasswordChecker.checkPhoneNumber("1381234"));
        assertEquals(0, PasswordChecker.checkEmail("user@example.com"));
    }

    @Test
    public void anRsaDecryptErrorIsAskedOnceMore() throws Exception {
        final AtomicInteger calls = new AtomicInteger();
        // Port 0 on the loopback address lets the system pick a free port, which is read back
        // below to build the request URI.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            // The first call answers with errno 1021001 and every later call with errno 0, so the
            // request must call twice and return the second body.
            byte[] body = (calls.incrementAndGet() == 1 ? "{\"errno\":\"1021001\",\"errmsg\":\"RSA解密错误\"}"
                    : "{\"errno\":0}").getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        final URI uri = new URI("http://127.0.0.1:" + server.getAddress().getPort() + "/intf");
        try {
            String answer = new DecryptingRequest(new HttpRequest() {
                @Override public URI getUri() { return uri; }
                @Override public String getCookie() { return "Q=; T="; }
                @Override public List<NameValuePair> getParams() { return Collections.emptyList(); }
                @Override public String sign(String url) { return url; }
            }).execute();
            assertEquals("{\"errno\":0}", answer);
            assertEquals(2, calls.get());
        } finally {
            // Stopping with delay 0 closes the server at once, even when an assertion has failed.
            server.stop(0);
        }
    }
}
