/*
 * Hosts this app's push endpoint. It owns a LocalNodeRegistry, starts and stops the ConnectManager
 * built on it, and exposes the registry to other apps through a binder stub. Every binder call
 * first needs the owning QPushService to be alive and to pass verifyApp; otherwise the call is
 * ignored, and isAlive reports false.
 */
package com.qihoo360.pushsdk;

import android.content.Context;
import android.os.Binder;
import android.os.RemoteException;

import com.qihoo360.pushsdk.network.ConnectManager;
import com.qihoo360.pushsdk.network.message.MessageData;

import java.lang.ref.WeakReference;

public final class PushEndpoint {

    private final EndpointCallbackStub binderStub = new EndpointCallbackStub();
    private final LocalNodeRegistry cache;
    /**
     * Weak, so the binder stub does not keep the service alive; calls that arrive after it is
     * collected are ignored.
     */
    private final WeakReference<QPushService> serviceRef;
    private final Context context;
    private ConnectManager agent;

    public PushEndpoint(QPushService service, Context context) {
        this.context = context;
        this.cache = new LocalNodeRegistry();
        this.serviceRef = new WeakReference<QPushService>(service);
    }

    public final void start() {
        // A second start while running keeps the existing manager rather than creating another.
        if (agent == null) {
            agent = new ConnectManager(context, this, cache);
            agent.start();
        }
    }

    /** Stops the connection that start made. */
    public final void stop() {
        if (agent != null) {
            agent.stop();
            // Cleared so that a later start builds a fresh manager.
            agent = null;
        }
    }

    public final void register(LocalCallback callback, String ownPackage, String registerId, String appId) {
        cache.register(callback, ownPackage, registerId, appId);
    }

    public final void removeMessage(MessageData message) {
        cache.removePending(message);
    }

    public final boolean isBound(String registerId) {
        return cache.isBound(registerId);
    }

    public final Binder getBinder() {
        return binderStub;
    }

    /**
     * Outbound data goes through the registry's session and is dropped if no live session is
     * attached.
     */
    public final void dispatchMessage(MessageData message) {
        cache.dispatchToAgent(message);
    }

    private final class EndpointCallbackStub extends LocalHeartBeat.LocalHeartBeatStub {

        @Override
        public final void register(LocalCallback callback, String ownPackage, String registerId, String appId)
                throws RemoteException {
            final QPushService service = serviceRef.get();
            if (service != null && service.verifyApp()) {
                PushEndpoint.this.register(callback, ownPackage, registerId, appId);
            }
        }

        @Override
        public final void deliver(MessageData msg) throws RemoteException {
            final QPushService service = serviceRef.get();
            if (service != null && service.verifyApp()) {
                PushEndpoint.this.removeMessage(msg);
            }
        }

        @Override
        public final boolean isAlive(String registerId) throws RemoteException {
            boolean alive = false;
            final QPushService service = serviceRef.get();
            if (service != null && service.verifyApp()) {
                alive = PushEndpoint.this.isBound(registerId);
            }
            return alive;
        }

        @Override
        public final void send(MessageData msg) throws RemoteException {
            final QPushService service = serviceRef.get();
            if (service != null && service.verifyApp()) {
                PushEndpoint.this.dispatchMessage(msg);
            }
        }

    }

}
