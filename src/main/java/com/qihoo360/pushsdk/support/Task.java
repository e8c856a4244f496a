package com.qihoo360.pushsdk.support;

/**
 * A piece of network work that a ConnectSession hands to its thread pool.
 */
public abstract class Task implements Runnable {
    @Override
    public abstract void run();
}
