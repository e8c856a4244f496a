/*
 * Checks the splash screen's routing: a first run creates a home-screen shortcut and goes to the
 * guide, while a later run goes to the main screen and caches the tab and entry image URLs from
 * the flash config. Each test resets the singletons and starts the stub server, and tearDown
 * destroys the screens and stops the server.
 */
package com.qihoo.mall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.qihoo.mall.api.Requests;
import com.qihoo.mall.helper.PrefsHelper;
import com.qihoo.mall.stub.MallServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    private MallServer server;

    @Before
    public void setUp() throws Exception {
        // reset() drops the settings singleton, so the shortcut and guide flags start from this
        // application's empty settings.
        TestState.reset();
        server = Requests.startServer();
    }

    @After
    public void tearDown() {
        TestState.close();
        server.stop();
    }

    private Intent launchSplash() {
        ActivityController<SplashActivity> splash = TestState.buildActivity(SplashActivity.class).setup();
        // Runs the main looper for 1600 ms of looper time, enough for the splash's delayed
        // hand-off; the splash must have finished and started its next screen.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1600));
        assertTrue(splash.get().isFinishing());
        return shadowOf(splash.get()).getNextStartedActivity();
    }

    @Test
    public void firstRunMakesTheShortcutAndGoesToTheGuide() {
        Context context = RuntimeEnvironment.getApplication();
        Intent next = launchSplash();
        assertEquals(GuideActivity.class.getName(), next.getComponent().getClassName());
        boolean shortcut = false;
        // The shortcut is made by broadcasting the launcher's INSTALL_SHORTCUT action, so any
        // matching broadcast counts.
        for (Intent broadcast : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            shortcut |= "com.android.launcher.action.INSTALL_SHORTCUT".equals(broadcast.getAction());
        }
        assertTrue(shortcut);
        // Once the shortcut is made, the flag is cleared so later runs skip it.
        assertFalse(PrefsHelper.getInstance(context, "qihoo_mall_settings").getBoolean("need_create_shortcut"));
    }

    @Test
    public void laterRunsGoToMainAndTheFlashConfigIsCached() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        PrefsHelper prefs = PrefsHelper.getInstance(context, "qihoo_mall_settings");
        prefs.putBoolean("need_show_guide", false);
        Intent next = launchSplash();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        // The flash config arrives off the main thread, so this polls for up to ten seconds of
        // real time and runs the main looper on each pass, until the last expected key is cached.
        long end = System.currentTimeMillis() + 10000;
        while (prefs.getString("home_entry2", null) == null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // Cached image URLs are the server's base URL plus the paths in its reply.
        assertEquals(server.baseUrl() + "/img/tab3.png", prefs.getString("main_tab_normal3", null));
        assertEquals(server.baseUrl() + "/img/tab0sel.png", prefs.getString("main_tab_checked0", null));
        assertEquals(server.baseUrl() + "/img/entry2.png", prefs.getString("home_entry2", null));
        // An error reply is read as one, with its errno, whatever its data holds.
        assertEquals(1, ((com.qihoo.mall.model.HomeTabResponse) new com.qihoo.mall.api.FlashRequest(context)
                .parseResponse("{\"errno\":1,\"errmsg\":\"busy\",\"data\":\"\"}")).errno);
    }
}
