/*
 * Runs the push receiver service against a local PushServer and checks what it does with pushed
 * messages. Each test starts from the service start the application requested, run by hand, and
 * waits until the server has seen a login. Tests then push through the server or hand a message to
 * the service directly, and read back notifications, acks and connection counts. Teardown destroys
 * the service before it stops the server.
 */
package com.qihoo.mall.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.widget.CompoundButton;

import com.qihoo.mall.ProductDetailHotActivity;
import com.qihoo.mall.R;
import com.qihoo.mall.SettingActivity;
import com.qihoo.mall.TestState;
import com.qihoo.mall.api.Requests;
import com.qihoo.mall.stub.PushServer;
import com.qihoo360.pushsdk.support.Config;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class PushTest {
    private PushServer server;
    private ServiceController<PushReciver> service;

    @Before
    public void setUp() throws Exception {
        TestState.reset();
        server = new PushServer();
        // Points the client's lookup at the local server before the service is built.
        System.setProperty("push.lookup", server.lookupUrl());
        Config.checkInterval = 100;
        // The application asks for this start; Robolectric only records it, so the test runs it.
        Intent start = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(PushReciver.class.getName(), start.getComponent().getClassName());
        // create and then startCommand with start id 1 run the service's lifecycle, and the wait
        // after it makes every test begin logged in.
        service = Robolectric.buildService(PushReciver.class, start).create().startCommand(0, 1);
        Requests.until(() -> !server.logins.isEmpty());
    }

    @After
    public void tearDown() throws Exception {
        TestState.close();
        service.destroy();
        server.stop();
    }

    private NotificationManager notifications() {
        return (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @Test
    public void theServiceLogsInForTheAppAndAPushedProductBecomesANotification() throws Exception {
        // The login text has the form u:<id>@<app>, here for app 1001, the same layout FramesTest
        // checks for the login frame.
        assertTrue(server.logins.get(0), server.logins.get(0).startsWith("u:") && server.logins.get(0).contains("@1001"));
        server.push(7, 1001, "{\"cmd\":101,\"msgId\":7,\"title\":\"上新\",\"text\":\"示例T恤\",\"ticker\":\"上新\",\"data\":{\"url\":\"101\"}}");
        // The notification is posted under the pushed msgId, 7, and its content intent holds
        // several intents, the second of which opens the product named by data.url.
        Requests.until(() -> shadowOf(notifications()).size() == 1);
        Notification shown = shadowOf(notifications()).getNotification(7);
        Intent[] opens = shadowOf(shown.contentIntent).getSavedIntents();
        assertEquals(ProductDetailHotActivity.class.getName(), opens[1].getComponent().getClassName());
        assertEquals("101", opens[1].getStringExtra("id"));
        Requests.until(() -> server.acks.contains("ack:1"));

        // A second product's notification opens that product, not the first one's.
        server.push(9, 1001, "{\"cmd\":101,\"msgId\":9,\"title\":\"上新\",\"text\":\"示例杯\",\"data\":{\"url\":\"301\"}}");
        Requests.until(() -> shadowOf(notifications()).size() == 2);
        assertEquals("301", shadowOf(shadowOf(notifications()).getNotification(9).contentIntent).getSavedIntents()[1].getStringExtra("id"));
    }

    @Test
    public void withTheSwitchOffNothingIsShown() throws Exception {
        // Turning the switch on and then off makes both calls change its state, so the off setting
        // is a real change rather than a repeat of the default.
        SettingActivity settings = TestState.setupActivity(SettingActivity.class);
        ((CompoundButton) settings.findViewById(R.id.sbRecivePush)).setChecked(true);
        ((CompoundButton) settings.findViewById(R.id.sbRecivePush)).setChecked(false);
        // The message as the connection hands it to the service, here on the test's own thread.
        com.qihoo360.pushsdk.network.message.MessageData data = new com.qihoo360.pushsdk.network.message.MessageData();
        data.id = 8;
        data.content = "{\"cmd\":100,\"msgId\":8,\"title\":\"t\",\"text\":\"x\"}".getBytes("UTF-8");
        // Calling onMessage directly skips the network, so an empty notification list shows that
        // the switch alone kept the message from being shown.
        service.get().onMessage(data);
        assertEquals(0, shadowOf(notifications()).size());
    }

    @Test
    public void stoppingTheServiceClosesItsConnection() {
        Requests.until(() -> server.connectionCount() == 1);
        // Destroying the service must drop its one connection; a fresh service started with an
        // empty intent then logs in a second time and holds one connection again.
        service.destroy();
        Requests.until(() -> server.connectionCount() == 0);
        service = Robolectric.buildService(PushReciver.class, new Intent()).create().startCommand(0, 1);
        Requests.until(() -> server.logins.size() >= 2 && server.connectionCount() == 1);
    }
}
