/*
 * Runs the app's API requests against the local stub server and checks the parsed results and the
 * server's stored state. The requests cover home data, cart changes, placing an order from the
 * cart, an errno 1 reply that logs the user out, and a retry after a malformed HTTP answer. A
 * plain Activity serves as each request's context and is destroyed in tearDown along with the
 * server.
 */
package com.qihoo.mall.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.util.Pair;

import com.qihoo.mall.TestState;
import com.qihoo.mall.model.AddressItem;
import com.qihoo.mall.model.CartItem2;
import com.qihoo.mall.model.CartRequest;
import com.qihoo.mall.model.HomeData;
import com.qihoo.mall.stub.MallServer;
import com.qihoo.mall.user.LoginSession;
import com.qihoo.mall.user.UCActivity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ApiTest {
    private MallServer server;
    private Activity activity;

    @Before
    public void setUp() throws Exception {
        server = Requests.startServer();
        // A bare Activity is enough as the request context, and the errno 1 test checks which
        // screen it starts.
        activity = TestState.buildActivity(Activity.class).setup().get();
    }

    @After
    public void tearDown() {
        TestState.close();
        server.stop();
    }

    /**
     * A complete delivery address with province, city and district codes, used to place the order.
     */
    private static AddressItem address() {
        AddressItem address = new AddressItem();
        address.name = "张三";
        address.mobile = "13800000000";
        address.postcode = "100000";
        address.address = "北京市 北京市 东城区 示例路1号";
        address.provinceCode = 110000;
        address.cityCode = 110100;
        address.districtCode = 110101;
        return address;
    }

    @Test
    public void homeDataIsReadFromTheServer() {
        // Requests.run performs the request and returns its parsed result; the counts match the
        // stub's home data.
        HomeData home = (HomeData) Requests.run(new IndexRequest(activity));
        assertEquals(3, home.loops.length);
        assertEquals(7, home.buys.length);
        assertEquals("示例T恤 白色", home.recommends[0].title);
    }

    @Test
    public void cartChangesAndTheOrderIsMadeFromTheCart() throws Exception {
        Requests.login("q1", "t1");
        // The first value of the pair is expected to be 0 after adding two of item 101.
        Pair<?, ?> added = (Pair<?, ?>) Requests.run(new AddToCartRequest(activity, "101", 2));
        assertEquals(0, ((Integer) added.first).intValue());
        // Adding -1 lowers the line from 2 to 1, so the cart holds one line with a count of 1.
        Requests.run(new AddToCartRequest(activity, "101", -1));
        Pair<?, ?> cart = (Pair<?, ?>) Requests.run(new CartRequest(activity));
        CartItem2[] lines = (CartItem2[]) cart.first;
        assertEquals(1, lines.length);
        assertEquals(1, lines[0].count);

        JSONObject saved = (JSONObject) Requests.run(new SaveOrderRequest(activity, address(), null, 0, ""));
        assertEquals(0, saved.getInt("errno"));
        assertEquals("20151", saved.getJSONObject("data").getString("id"));
        // The stub stores the order's address as JSON, with the province given separately, and it
        // empties the cart once the order is saved.
        assertEquals("北京市", server.user("q1").orders.get(0).address.getString("province"));
        assertTrue(server.user("q1").cart.isEmpty());
    }

    @Test
    public void errno1LogsOutAndOpensTheLogin() {
        // User q4 with an empty token gets errno 1 from the stub; the request then gives null,
        // clears the login and opens the login screen.
        Requests.login("q4", "");
        assertNull(Requests.run(new CartNumRequest(activity)));
        assertFalse(LoginSession.isLoggedIn(activity));
        assertEquals(UCActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aRetryThatSucceedsGivesItsAnswer() throws Exception {
        // Port 0 lets the system choose a free port; the socket listens only on loopback, with a
        // backlog of 5.
        final java.net.ServerSocket socket = new java.net.ServerSocket(0, 5, java.net.InetAddress.getLoopbackAddress());
        Thread flaky = new Thread(() -> {
            try {
                byte[] body = "{\"errno\":0,\"data\":{\"count_topay\":\"2\"}}".getBytes("UTF-8");
                // The first answer to the order count has no valid status; every other one is whole.
                boolean failed = false;
                while (!socket.isClosed()) {
                    try (java.net.Socket client = socket.accept()) {
                        java.io.BufferedReader in = new java.io.BufferedReader(new java.io.InputStreamReader(client.getInputStream()));
                        String request = in.readLine();
                        // Reads and discards the header lines up to the blank line, so that the
                        // reply is written only after the whole request has been read.
                        for (String line = in.readLine(); line != null && !line.isEmpty(); line = in.readLine()) {
                        }
                        // Only the first request whose line contains "ordernum" gets the status
                        // "abc", which is not a valid HTTP status. The failed flag makes every
                        // later request get 200 with the same body.
                        String status = !failed && request != null && request.contains("ordernum") ? "abc" : "200";
                        failed |= "abc".equals(status);
                        client.getOutputStream().write(("HTTP/1.1 " + status + " OK\r\nContent-Length: " + body.length
                                + "\r\nConnection: close\r\n\r\n").getBytes("UTF-8"));
                        client.getOutputStream().write(body);
                    }
                }
            } catch (java.io.IOException ignored) {
            }
        });
        flaky.start();
        // The "mall.api" property points the app's requests at this socket instead of the stub
        // server.
        System.setProperty("mall.api", "http://127.0.0.1:" + socket.getLocalPort());
        Requests.login("q5", "t5");
        // The count can only be "2" if the request was retried after the malformed first answer,
        // since every answer carries the same body.
        com.qihoo.mall.model.OrderCount count = (com.qihoo.mall.model.OrderCount) Requests.run(new OrderNumRequest(activity));
        assertEquals("2", count.countToPay);
        // Closing the socket makes accept() throw, which ends the server thread's loop through the
        // caught IOException.
        socket.close();
    }
}
