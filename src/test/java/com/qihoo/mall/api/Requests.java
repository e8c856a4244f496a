package com.qihoo.mall.api;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.qihoo.mall.TestState;
import com.qihoo.mall.config.RequestParams;
import com.qihoo.mall.stub.MallServer;
import com.qihoo.mall.user.LoginSession;
import com.qihoo360.accounts.QihooAccount;

import org.robolectric.RuntimeEnvironment;

import java.io.IOException;

/**
 * Test support: the stand-in mall server as the app's API, a login, and running a request to its
 * answer.
 */
public final class Requests {

    /** Starts the stand-in and points the app's setting "mall.api" at it. */
    public static MallServer startServer() throws IOException {
        MallServer server = new MallServer();
        System.setProperty("mall.api", server.baseUrl());
        return server;
    }

    /** Saves a logged-in account with these cookies, as the login screen does. */
    public static void login(String q, String t) {
        LoginSession.saveAccount(RuntimeEnvironment.getApplication(), new QihooAccount("user@example.com", "1" + q, q, t, null));
        RequestParams.getInstance().loadAccount(RuntimeEnvironment.getApplication());
    }

    /**
     * Has the logged-in user q buy that many of the stand-in's cup through the app's own order
     * request, and gives the order the stand-in saved, set to the status.
     */
    public static MallServer.Order saveOrder(MallServer server, String q, int cups, int status) {
        server.user(q).cart.put("301", cups);
        run(new SaveOrderRequest(TestState.setupActivity(android.app.Activity.class),
                new com.qihoo.mall.model.AddressItem(), null, 0, ""));
        MallServer.Order order = server.user(q).orders.get(0);
        order.status = status;
        return order;
    }

    /** Runs the main looper until the condition holds, the app's background work going on meanwhile. */
    public static void until(java.util.function.BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    /** Runs the request and gives what its listener receives. */
    public static Object run(HttpRequestTask request) {
        final Object[] result = new Object[1];
        final boolean[] done = new boolean[1];
        request.setListener(new HttpRequestTask.ResultListener() {
            @Override
            public void onResult(HttpRequestTask task, Object answer) {
                result[0] = answer;
                done[0] = true;
            }
        }).execute();
        long end = System.currentTimeMillis() + 20000;
        while (!done[0] && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
        if (!done[0]) {
            throw new AssertionError("no answer");
        }
        return result[0];
    }

    /**
     * Takes the steps while the app's requests wait behind a held task, then lets them run and
     * hands their answers to the main looper.
     */
    public static void whileRequestsWait(Runnable steps) throws InterruptedException {
        java.util.concurrent.CountDownLatch held = new java.util.concurrent.CountDownLatch(1);
        android.os.AsyncTask.SERIAL_EXECUTOR.execute(() -> {
            try {
                held.await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        });
        try {
            steps.run();
        } finally {
            held.countDown();
        }
        java.util.concurrent.CountDownLatch drained = new java.util.concurrent.CountDownLatch(1);
        android.os.AsyncTask.SERIAL_EXECUTOR.execute(drained::countDown);
        drained.await(20, java.util.concurrent.TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
    }
}
