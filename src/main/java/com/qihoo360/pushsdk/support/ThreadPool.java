package com.qihoo360.pushsdk.support;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * A fixed number of worker threads for a connection's tasks. stop() may be called from one of its
 * own workers: it interrupts them and does not wait.
 */
public final class ThreadPool {
    private final int size;
    private ExecutorService executor;

    public ThreadPool(int size) {
        this.size = size;
    }

    public synchronized void start() {
        if (executor == null) {
            executor = Executors.newFixedThreadPool(size);
        }
    }

    public synchronized void execute(Task task) {
        if (executor != null && !executor.isShutdown()) {
            executor.execute(task);
        }
    }

    public synchronized void stop() {
        if (executor != null) {
            executor.shutdownNow();
            executor = null;
        }
    }
}
