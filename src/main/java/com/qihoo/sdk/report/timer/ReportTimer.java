/*
 * Process-wide report timer. start schedules TimerTick on a single-thread scheduler at an interval
 * taken from the network-dependent delay. Each tick re-checks that delay, refreshes the remote
 * config, queues an upload through TimerUploadTask when the cache allows it, and stops the timer
 * after maxCount ticks. stop cancels the schedule, shuts down both executors and notifies the
 * listener once per run.
 */
package com.qihoo.sdk.report.timer;

import android.content.Context;

import com.qihoo.sdk.report.StatAgent;
import com.qihoo.sdk.report.cache.ReportCacheProxy;
import com.qihoo.sdk.report.common.DeviceInfoUtils;
import com.qihoo.sdk.report.common.NetworkMonitor;
import com.qihoo.sdk.report.config.RemoteConfig;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public final class ReportTimer {
    private static ReportTimer instance;
    final Context context;
    /**
     * True from construction until the first TimerUploadTask finishes, so the first upload flushes
     * even when no network is detected.
     */
    boolean pending;

    private ScheduledExecutorService scheduler;
    private ExecutorService executor;

    private ScheduledFuture timerFuture;
    private Future uploadFuture;

    private long intervalSeconds;
    /**
     * maxCount and tickCount bound one run: start resets both, and onTick increments the count and
     * stops once it reaches maxCount. A maxCount of 0 or less stops on the first tick.
     */
    private long maxCount = 0;
    private long tickCount = 0;
    /**
     * Used by setInterval to keep the phase of the previous ticks when the interval changes.
     */
    private long lastTickTime;

    /**
     * Starts true so the first start call takes effect. start does nothing while a run is active.
     */
    private boolean stopped = true;
    private TimerListener listener;

    private ReportTimer(Context context) {
        this.pending = true;
        this.context = context.getApplicationContext();
        // Registers its own connectivity listener once, when the singleton is created.
        NetworkMonitor.register(this.context, new ConnectionListener(this));
    }

    public static synchronized ReportTimer getInstance(Context context) {
        if (instance == null) {
            instance = new ReportTimer(context);
        }
        return instance;
    }

    /**
     * Reschedules relative to the last tick. The first delay is the new interval minus the seconds
     * since the last tick, floored at 0: an interval of 600 with the last tick 200 s ago gives
     * 400, and 700 s ago gives 0. Before any tick lastTickTime is 0, so the first tick fires at
     * once. A first delay over 1800 s stops the timer instead. A non-positive interval shuts down
     * both executors.
     */
    private void setInterval(long seconds) {
        long firstTime = seconds;

        String log = "上报间隔已由" + intervalSeconds + "变更为：" + seconds + "秒";
        DeviceInfoUtils.logDebug("Timer");
        intervalSeconds = seconds;
        // cancel(false) lets a reschedule issued from inside onTick finish the tick that is
        // running it instead of interrupting it.
        if (null != this.timerFuture && !this.timerFuture.isCancelled()) {
            this.timerFuture.cancel(false);
        }

        if (seconds > 0) {
            long now = System.currentTimeMillis();
            long span = (now - lastTickTime) / 1000;
            firstTime = seconds > span ? (seconds - span) : 0;

            String timerLog = "ConnectionTimer interval:" + seconds + ",FirstTime:" + firstTime
                    + ",span:" + span + ",last:" + lastTickTime;
            DeviceInfoUtils.logDebug("Timer");

            if(firstTime > 1800){
                stop();
            } else {
                timerFuture = scheduler.scheduleAtFixedRate(
                        new TimerTick(this), firstTime, seconds, TimeUnit.SECONDS);
            }
        } else {
            if (scheduler != null)
                scheduler.shutdown();
            if (executor != null)
                executor.shutdown();
        }
    }

    public final void resetTickCount() {
        this.tickCount = 0;
    }

    public final synchronized void start(long maxCount) {

        if (this.stopped) {

            this.stopped = false;
            this.tickCount = 0;
            // 上报 maxCount 次后定时器自动停止
            this.maxCount = maxCount;
            // A scheduler shut down by stop or by a zero interval is replaced, because a shut-down
            // executor rejects new tasks.
            if (scheduler == null || scheduler.isShutdown()) {
                scheduler = Executors.newSingleThreadScheduledExecutor();
            }
            // The initial interval, in seconds, is the network-dependent delay for level L5.
            long initInterval = DeviceInfoUtils.getNetworkDelay(this.context, StatAgent.UploadLevel.L5);
            setInterval(initInterval);
        }
    }

    public final void setListener(TimerListener listener) {
        this.listener = listener;
    }

    /**
     * Synchronized with start. cancel(true) may interrupt a tick that is in progress. onIdle fires
     * only when this call ends an active run, so repeated stops notify the listener once.
     */
    public final synchronized void stop() {
        if (this.timerFuture != null && !this.timerFuture.isCancelled()) {
            this.timerFuture.cancel(true);
        }
        if (scheduler != null)
            scheduler.shutdown();
        if (executor != null)
            executor.shutdown();

        if (listener != null && !stopped) {
            listener.onIdle();
        }

        stopped = true;
        DeviceInfoUtils.logDebug("Timer");
    }

    /**
     * Recreates the executor after stop has shut it down. Its single thread runs queued uploads
     * one at a time, in submission order.
     */
    public final void uploadAsync() {
        if (null == executor || executor.isShutdown()) {
            executor = Executors.newSingleThreadExecutor();
        }
        this.uploadFuture = executor.submit(new TimerUploadTask(this));
    }

    public interface TimerListener {
        void onIdle();
    }


    /**
     * Runs on the scheduler thread. The delay check and the config refresh are each guarded, so a
     * failure in either does not skip the upload or the tick-limit check.
     */
    final void onTick() {

        ++tickCount;
        lastTickTime = System.currentTimeMillis();

        // check network

        try {
            long currentDelay = DeviceInfoUtils.getNetworkDelay(context, StatAgent.UploadLevel.L5);
            String log = "当前网络上报间隔为:" + this.intervalSeconds + "," + "应为:"
                    + currentDelay;
            DeviceInfoUtils.logDebug("Timer");
            if (currentDelay != intervalSeconds) {
                setInterval(currentDelay);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            RemoteConfig.updateConfig(context);
        } catch (Exception e) {
            e.printStackTrace();
        }
        DeviceInfoUtils.logDebug("Timer");

        // upload
        if (!ReportCacheProxy.canReport(this.context)) {
            // An upload is queued only when canReport returns false and no earlier tick-started
            // upload is still pending or running.
            if (null == uploadFuture || uploadFuture.isDone()) {
                uploadAsync();
            }
        }

        // Reaching the limit stops the timer from inside the tick. The listener is notified, and
        // in NetworkService it stops the service.
        if (tickCount >= maxCount) {
            stop();
        }
    }

}
