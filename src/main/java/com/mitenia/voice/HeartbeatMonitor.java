/*
 * Drives a once-per-second check of the chat server's login, session, connection and pause flags
 * in ServerLoader, and posts numbered messages to ServerLoader.handler to push whichever stage is
 * not ready. The checks are nested, so each tick acts only on the first stage that is not yet
 * ready. Counters held on the single instance throttle how often each message is sent. Some limits
 * clear ServerLoader's flags so that later ticks start again from an earlier stage. Callers obtain
 * the instance through getInstance, call start once to schedule the Timer, and call stop to cancel
 * it and reset both the monitor's and ServerLoader's state.
 */
package com.mitenia.voice;

import com.mitenia.chatnet.ServerLoader;

import java.util.Timer;
import java.util.TimerTask;

public final class HeartbeatMonitor {
    /**
     * Created on the first getInstance call and reused after that.
     */
    private static HeartbeatMonitor instance = null;
    /**
     * Null means not scheduled. start checks this, so calling it twice does not add a second task,
     * and stop sets it back to null so a later start can schedule again.
     */
    Timer timer = null;
    public boolean enabled = true;
    public boolean connected = true;
    /**
     * Counts ticks while ServerLoader.loginReady is false; it controls how often message 40 is
     * sent.
     */
    public int checkCount = 0;
    /**
     * Counts ticks while login is ready but sessionReady is false; it is throttled the same way as
     * checkCount.
     */
    public int retryCount = 0;
    public boolean ready = true;
    /**
     * Counts ticks while ServerLoader.connected is false; message 50 is sent when it is a multiple
     * of 5, and it is zeroed again once the connection is up.
     */
    public int waitCount = 0;
    public boolean active = true;
    /**
     * Counts ticks while ServerLoader is paused; message 60 is sent every eighth tick.
     */
    public int tickCount = 0;
    /**
     * Counts unpaused, connected ticks; it decides when to give up on message 60 and mark
     * ServerLoader disconnected.
     */
    public int retryTicks = 0;
    public int failTicks = 0;

    public static HeartbeatMonitor getInstance() {
        if (instance == null) {
            instance = new HeartbeatMonitor();
        }
        return instance;
    }

    public final void start() {
        if (this.timer == null) {
            this.timer = new Timer();
            // The first run comes after 1000 ms and then every 1000 ms on the Timer's own
            // background thread, so every counter below counts seconds.
            this.timer.schedule(new TimerTask() {
                @Override
                public final void run() {
                    if (HeartbeatMonitor.this.enabled) {
                        if (HeartbeatMonitor.this.connected) {
                            if (ServerLoader.getInstance().loginReady) {
                                if (ServerLoader.getInstance().sessionReady) {
                                    // Once login and session are both ready, both counters are
                                    // cleared, so a later drop gets a fresh burst of three
                                    // immediate 40 messages.
                                    HeartbeatMonitor.this.checkCount = 0;
                                    HeartbeatMonitor.this.retryCount = 0;
                                    if (HeartbeatMonitor.this.ready) {
                                        if (ServerLoader.getInstance().connected) {
                                            if (HeartbeatMonitor.this.active) {
                                                HeartbeatMonitor.this.waitCount = 0;
                                                if (ServerLoader.getInstance().paused) {
                                                    HeartbeatMonitor.this.tickCount++;
                                                    // While paused, message 60 goes out on the 8th,
                                                    // 16th, 24th and later ticks, that is, about every 8
                                                    // seconds.
                                                    if (HeartbeatMonitor.this.tickCount == 8) {
                                                        HeartbeatMonitor.this.tickCount = 0;
                                                        ServerLoader.handler.sendEmptyMessage(60);
                                                    }
                                                } else {
                                                    // Trace: retryTicks 0, 1 and 2 each send 60; at 3 it
                                                    // is zeroed and ServerLoader is marked disconnected,
                                                    // so the next tick takes the waitCount branch. The
                                                    // increment below then leaves it at 1, so later
                                                    // rounds send 60 only twice.
                                                    if (HeartbeatMonitor.this.retryTicks < 3) {
                                                        ServerLoader.handler.sendEmptyMessage(60);
                                                    } else {
                                                        HeartbeatMonitor.this.retryTicks = 0;
                                                        ServerLoader.getInstance().connected = false;
                                                        ServerLoader.getInstance().paused = false;
                                                    }
                                                    HeartbeatMonitor.this.retryTicks++;
                                                }
                                            }
                                        } else {
                                            // Example: waitCount 0 sends 50, 1 to 4 skip, 5 sends
                                            // again; this gives one message 50 every 5 seconds
                                            // while ServerLoader.connected stays false.
                                            if (HeartbeatMonitor.this.waitCount % 5 == 0) {
                                                if (HeartbeatMonitor.this.failTicks < 3) {
                                                    ServerLoader.handler.sendEmptyMessage(50);
                                                } else {
                                                    ServerLoader.getInstance().loginReady = false;
                                                    ServerLoader.getInstance().sessionReady = false;
                                                    ServerLoader.getInstance().connected = false;
                                                    ServerLoader.getInstance().paused = false;
                                                    HeartbeatMonitor.this.failTicks = 0;
                                                    HeartbeatMonitor.this.waitCount = 0;
                                                }
                                            }
                                            HeartbeatMonitor.this.waitCount++;
                                        }
                                    }
                                } else {
                                    // retryCount 0, 1 and 2 send 40 on each tick; after that only
                                    // 20, 40, 60 and so on do. This is three quick attempts, then
                                    // one every 20 seconds.
                                    if (HeartbeatMonitor.this.retryCount < 3) {
                                        ServerLoader.handler.sendEmptyMessage(40);
                                    } else if (HeartbeatMonitor.this.retryCount % 20 == 0) {
                                        ServerLoader.handler.sendEmptyMessage(40);
                                    }
                                    HeartbeatMonitor.this.retryCount++;
                                }
                            } else {
                                if (HeartbeatMonitor.this.checkCount < 3) {
                                    ServerLoader.handler.sendEmptyMessage(40);
                                } else if (HeartbeatMonitor.this.checkCount % 20 == 0) {
                                    ServerLoader.handler.sendEmptyMessage(40);
                                }
                                HeartbeatMonitor.this.checkCount++;
                            }
                        } else {
                            // When the monitor's own connected flag is false, nothing else is
                            // checked and message 90 is posted every second.
                            ServerLoader.handler.sendEmptyMessage(90);
                        }
                    }
                }
            }, 1000, 1000);
        }
    }

    /**
     * Clears ServerLoader's four flags so the next start begins again from the login stage. It
     * resets all monitor counters except failTicks.
     */
    public final void stop() {
        if (this.timer != null) {
            this.timer.cancel();
            this.timer = null;
        }
        ServerLoader.getInstance().loginReady = false;
        ServerLoader.getInstance().sessionReady = false;
        ServerLoader.getInstance().connected = false;
        ServerLoader.getInstance().paused = false;
        this.enabled = true;
        this.connected = true;
        this.checkCount = 0;
        this.retryCount = 0;
        this.ready = true;
        this.waitCount = 0;
        this.active = true;
        this.tickCount = 0;
        this.retryTicks = 0;
    }
}
