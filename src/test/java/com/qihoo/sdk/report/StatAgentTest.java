package com.qihoo.sdk.report;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Environment;

import com.qihoo.mall.InputReturnExpressActivity;
import com.qihoo.mall.TestState;
import com.qihoo.mall.api.Requests;
import com.qihoo.mall.stub.ReportServer;
import com.qihoo.sdk.report.common.ReportConfig;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

@RunWith(RobolectricTestRunner.class)
public class StatAgentTest {
    private ReportServer server;

    @Before
    public void setUp() throws Exception {
        TestState.reset();
        server = new ReportServer();
        ReportConfig.reportUrl = server.url();
        // The cache writes only to mounted external storage with room to spare.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1 << 20, 1 << 19, 1 << 19);
        TestState.onWifi();
    }

    @After
    public void tearDown() {
        TestState.close();
        server.stop();
    }

    /** Runs the upload service as the SDK asks for it (Robolectric only records the start). */
    private static org.robolectric.android.controller.ServiceController<com.qihoo.sdk.report.network.NetworkService> upload() {
        org.robolectric.shadows.ShadowApplication app = org.robolectric.Shadows.shadowOf(RuntimeEnvironment.getApplication());
        Intent start;
        do {
            // The application starts the push service first.
            Requests.until(() -> app.peekNextStartedService() != null);
            start = app.getNextStartedService();
        } while (!com.qihoo.sdk.report.network.NetworkService.class.getName().equals(start.getComponent().getClassName()));
        return Robolectric.buildService(com.qihoo.sdk.report.network.NetworkService.class, start).create()
                .startCommand(0, 1).startCommand(0, 2);
    }

    private void openAndLeave() {
        StatAgent.init(RuntimeEnvironment.getApplication());
        ActivityController<InputReturnExpressActivity> screen = TestState.buildActivity(InputReturnExpressActivity.class,
                new Intent().putExtra("express_company_list", new String[] {"顺丰"})).setup();
        screen.pause().stop();
        // The session is written to the cache on the SDK's own thread; the upload takes what is there.
        Requests.until(() -> !com.qihoo.sdk.report.cache.ReportCacheProxy.loadPendingReports(RuntimeEnvironment.getApplication()).isEmpty());
    }

    /**
     * One test, as the SDK keeps its state in statics for the life of the process: a refused
     * upload keeps the session in the cache, and the timer's next upload sends it.
     */
    @Test
    public void sessionsAreRecordedKeptWhileRefusedAndUploaded() throws Exception {
        server.refusing = true;
        openAndLeave();
        upload();
        Requests.until(() -> server.tries.get() > 0);
        assertTrue(server.reports.isEmpty());

        java.util.List<String> kept = com.qihoo.sdk.report.cache.ReportCacheProxy.loadPendingReports(RuntimeEnvironment.getApplication());
        assertEquals(1, kept.size());
        assertTrue(com.qihoo.sdk.report.common.DeviceInfoUtils.decompress(kept.get(0)).contains("InputReturnExpressActivity"));

        // The timer's next tick uploads the backlog.
        server.refusing = false;
        com.qihoo.sdk.report.timer.ReportTimer.getInstance(RuntimeEnvironment.getApplication()).uploadAsync();
        Requests.until(() -> server.reports.size() >= 1);
        org.json.JSONObject report = new org.json.JSONObject(server.reports.get(0));
        org.json.JSONObject visit = report.getJSONObject("activity").getJSONArray("").getJSONObject(0);
        assertEquals("InputReturnExpressActivity", visit.getString("activities"));
        assertTrue(visit.getLong("duration") >= 0);
        assertEquals("YOUR_DC_APPKEY", report.getJSONObject("header").getString("k"));
        Requests.until(() -> com.qihoo.sdk.report.cache.ReportCacheProxy.loadPendingReports(RuntimeEnvironment.getApplication()).isEmpty());

        // A page, as the order detail reports its own, is recorded with its time and sent too.
        StatAgent.onPageStart(RuntimeEnvironment.getApplication(), "OrderDetailFragment");
        StatAgent.onPageEnd(RuntimeEnvironment.getApplication(), "OrderDetailFragment");
        // The SDK's own timer may upload it first.
        Requests.until(() -> !com.qihoo.sdk.report.cache.ReportCacheProxy.loadPendingReports(RuntimeEnvironment.getApplication()).isEmpty()
                || server.reports.stream().anyMatch(sent -> sent.contains("OrderDetailFragment")));
        com.qihoo.sdk.report.timer.ReportTimer.getInstance(RuntimeEnvironment.getApplication()).uploadAsync();
        Requests.until(() -> server.reports.stream().anyMatch(sent -> sent.contains("OrderDetailFragment")));

        // An error record goes the same way.
        StatAgent.recordEvent(RuntimeEnvironment.getApplication(), "java.lang.IllegalStateException: sample", "dcsdk");
        Requests.until(() -> !com.qihoo.sdk.report.cache.ReportCacheProxy.loadPendingReports(RuntimeEnvironment.getApplication()).isEmpty()
                || server.reports.stream().anyMatch(sent -> sent.contains("IllegalStateException")));
        com.qihoo.sdk.report.timer.ReportTimer.getInstance(RuntimeEnvironment.getApplication()).uploadAsync();
        Requests.until(() -> server.reports.stream().anyMatch(sent -> sent.contains("IllegalStateException")));
    }
}
