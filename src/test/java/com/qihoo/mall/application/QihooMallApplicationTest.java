/*
 * Checks what the application sets up when it starts under Robolectric. The image loader is
 * initialised with its disk cache under the app's image cache directory. A push service is started
 * with a register id. Posting a LimitHolder on the default EventBus makes the app stop that
 * service and start it again. The ShadowApplication keeps started and stopped services in queues
 * that are read in order, so each getNext call consumes one entry.
 */
package com.qihoo.mall.application;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.qihoo.mall.holder.LimitHolder;
import com.qihoo.mall.push.PushReciver;
import com.qihoo.mall.helper.CacheDirs;

import de.greenrobot.event.EventBus;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class QihooMallApplicationTest {

    @Test
    public void startSetsUpCachesImagesAndPushAndRestartsPushOnLimit() {
        QihooMallApplication app = (QihooMallApplication) RuntimeEnvironment.getApplication();
        ShadowApplication shadow = shadowOf(app);
        assertTrue(ImageLoader.getInstance().isInited());
        // The image loader is set up once a process, so an earlier test's app may have done it.
        assertTrue(ImageLoader.getInstance().getDiskCache().getDirectory().getPath().endsWith("/360mall/imageCache"));
        // CacheDirs must report the same trailing path as the loader's disk cache, so the loader
        // and the app's own cache lookups point at one directory.
        assertTrue(new File(CacheDirs.getInstance().getImageCacheDir()).getPath().endsWith("/360mall/imageCache"));

        Intent push = shadow.getNextStartedService();
        assertEquals(PushReciver.class.getName(), push.getComponent().getClassName());
        assertNotNull(push.getStringExtra("registerId"));

        // Idling the main looper lets work queued to the main thread run before the stopped and
        // started service queues are read.
        EventBus.getDefault().post(new LimitHolder());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(PushReciver.class.getName(), shadow.getNextStoppedService().getComponent().getClassName());
        assertEquals(PushReciver.class.getName(), shadow.getNextStartedService().getComponent().getClassName());
    }
}
