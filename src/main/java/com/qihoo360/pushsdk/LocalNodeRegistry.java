/*
 * Tracks local apps registered for push, keyed by register id, and keeps them bound on the
 * ConnectSession given to setAgent. register adds or updates a NodeInfo and calls bindAll for new
 * ids. refresh drops entries untouched for over three minutes, binds the rest and redelivers
 * pending messages. enqueue skips recently seen message ids, queues the message and hands it to
 * the app's callback, and removePending takes it off the queue once the app acknowledges it. bind
 * and unbind only flip the bound flag that isBound reports.
 */
package com.qihoo360.pushsdk;

import android.os.RemoteException;
import android.text.TextUtils;

import com.qihoo360.pushsdk.network.ConnectSession;
import com.qihoo360.pushsdk.network.message.MessageData;
import com.qihoo360.pushsdk.support.Logger;
import com.qihoo360.pushsdk.support.NodeInfo;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map.Entry;

public final class LocalNodeRegistry {

    /**
     * Only the last 30 message ids are remembered, so a repeat of an older id is queued and
     * delivered again.
     */
    private static final int MESSAGE_IDS_CACHE_SIZE = 30;

    /**
     * Pending messages older than 12 hours (43,200,000 ms) are dropped by retryPendingAndPurge
     * even if never acknowledged.
     */
    private static final long MESSAGE_PENDING_EXPIRE = 12 * 60 * 60 * 1000L;
    /**
     * A registration whose lastTouched is more than 3 minutes (180,000 ms) old is unbound and
     * removed by refresh; register resets lastTouched, so an app must re-register within this
     * window to stay listed.
     */
    private static final long APPLICATION_BINDING_EXPIRE = 3 * 60 * 1000L;

    /**
     * Static, so one sequence is shared by every registry in the process; it advances only when
     * dispatchToAgent reaches a live session.
     */
    private static int messageSeq = 0;
    private final HashMap<String, NodeInfo> nodes = new HashMap<String, NodeInfo>();
    private final LinkedList<Integer> recentMessageIds = new LinkedList<Integer>();
    private final LinkedList<QueuedMessage> pendingMessages = new LinkedList<QueuedMessage>();
    /**
     * Weak, so the registry does not keep the session alive; each method that talks to the session
     * skips that step before setAgent or once the session is collected.
     */
    private WeakReference<ConnectSession> agentRef;

    /**
     * Clears every entry's bound flag so the next bindAll or refresh asks the session to bind them
     * all again; unlike register, it does not take the nodes lock.
     */
    public final void resetBindState() {
        for (Entry<String, NodeInfo> entry : nodes.entrySet()) {
            NodeInfo info = entry.getValue();
            if (info == null) {
                continue;
            }
            info.bound = false;
        }
    }

    public final void register(LocalCallback callback, String packageName, String registerId, String appId) {
        if (TextUtils.isEmpty(registerId)) {
            return;
        }

        synchronized (nodes) {
            // An existing entry is updated in place without a new bind request; only a new id
            // triggers bindAll, which covers every unbound entry, not just this one.
            NodeInfo registration = nodes.get(registerId);
            if (registration == null) {
                registration = new NodeInfo();
                registration.callback = callback;
                registration.packageName = packageName;
                registration.registerId = registerId;
                registration.appId = appId;
                // Registration time starts the three-minute expiry window checked in refresh.
                registration.lastTouched = System.currentTimeMillis();
                nodes.put(registerId, registration);

                bindAll();
            } else {
                registration.callback = callback;
                registration.packageName = packageName;
                registration.registerId = registerId;
                registration.appId = appId;
                registration.lastTouched = System.currentTimeMillis();
            }
        }
    }

    public final void setAgent(ConnectSession agent) {
        agentRef = new WeakReference<ConnectSession>(agent);
    }

    public final void removePending(MessageData message) {
        if (message == null) {
            return;
        }

        synchronized (pendingMessages) {
            Iterator<QueuedMessage> messages = pendingMessages.iterator();
            while (messages.hasNext()) {
                QueuedMessage queuedMessage = messages.next();
                // Matches on both the app (register id) and the message id, and removes every
                // queued entry that matches, so an acknowledged message is no longer retried.
                if (queuedMessage != null && queuedMessage.message != null
                        && queuedMessage.message.app.equals(message.app)
                        && queuedMessage.message.id == message.id) {
                    messages.remove();
                }
            }
        }
    }

    /**
     * Returns false both for unknown ids and for known ids whose binding has not been confirmed
     * through bind.
     */
    public final boolean isBound(String registerId) {
        boolean bound = false;
        NodeInfo registration = nodes.get(registerId);
        if (registration != null && registration.bound) {
            bound = true;
        }
        return bound;
    }

    public final void refresh() {
        if (agentRef != null) {
            ConnectSession agent = agentRef.get();
            if (agent != null) {
                synchronized (nodes) {
                    Iterator<Entry<String, NodeInfo>> iterator = nodes.entrySet().iterator();
                    long curTime = System.currentTimeMillis();
                    while (iterator.hasNext()) {
                        Entry<String, NodeInfo> entry = iterator.next();
                        NodeInfo registration = entry.getValue();
                        if (registration != null) {
                            // Math.abs also expires an entry whose timestamp lies more than three
                            // minutes in the future, for example after the clock is set back.
                            if (Math.abs(curTime - registration.lastTouched) > APPLICATION_BINDING_EXPIRE) {
                                if (Logger.isEnabled()) {
                                    Logger.log("LocalNodeAgent:unbind app:" + registration.packageName
                                            + " appId:" + registration.registerId
                                            + " registerId:" + registration.appId);
                                }

                                // The session is told to unbind before the entry is removed;
                                // iterator.remove keeps the loop valid while deleting.
                                agent.unbind(registration.registerId, registration.appId);
                                iterator.remove();
                            }
                        }
                    }
                }
            }
        }

        // Runs even without a session: bindAll then does nothing, while pending messages are still
        // retried and purged.
        bindAll();

        retryPendingAndPurge();
    }

    public final void dispatchToAgent(MessageData message) {
        if (agentRef != null) {
            ConnectSession agent = agentRef.get();
            if (agent != null) {
                agent.sendData(messageSeq++, message);
            }
        }
    }

    public final void unbind(String registerId) {
        if (TextUtils.isEmpty(registerId)) {
            return;
        }

        NodeInfo registration = nodes.get(registerId);
        if (registration != null) {
            registration.bound = false;
        }
    }

    public final void bindAll() {
        if (agentRef != null) {
            ConnectSession agent = agentRef.get();
            if (agent != null) {
                synchronized (nodes) {
                    Iterator<Entry<String, NodeInfo>> iterator = nodes.entrySet().iterator();
                    while (iterator.hasNext()) {
                        Entry<String, NodeInfo> entry = iterator.next();
                        NodeInfo registration = entry.getValue();
                        if (registration != null) {
                            // Entries already bound are skipped. The flag is set only by bind, so
                            // an entry is requested again on every call until the session confirms
                            // it.
                            if (!registration.bound) {
                                if (Logger.isEnabled()) {
                                    Logger.log("LocalNodeAgent:bind app:" + registration.packageName
                                            + " appId:" + registration.registerId
                                            + " registerId:" + registration.appId);
                                }

                                agent.bind(registration.registerId, registration.appId);
                            }
                        }
                    }
                }
            }
        }
    }

    public final void enqueue(MessageData message) {
        if (message == null) {
            return;
        }

        String registerId = message.app;
        if (TextUtils.isEmpty(registerId)) {
            return;
        }

        boolean duplicated = false;
        int messageId = message.id;
        // Linear scan of at most 30 ids. Example: with ids 1 to 30 recorded, id 31 evicts 1 and is
        // appended; a later message with id 1 then counts as new.
        for (Integer recorded : recentMessageIds) {
            if (messageId == recorded.intValue()) {
                duplicated = true;
                break;
            }
        }

        if (!duplicated) {
            if (recentMessageIds.size() >= MESSAGE_IDS_CACHE_SIZE) {
                recentMessageIds.removeFirst();
            }
            recentMessageIds.addLast(Integer.valueOf(messageId));
        } else {
            return;
        }

        if (!duplicated) {
            // Queued before the callback runs, so a message whose delivery throws, or whose app is
            // not registered yet, is retried by the next refresh until it is acknowledged or
            // expires.
            synchronized (pendingMessages) {
                QueuedMessage queuedMessage = new QueuedMessage();
                queuedMessage.message = message;
                queuedMessage.timestamp = System.currentTimeMillis();
                pendingMessages.add(queuedMessage);
            }

            synchronized (nodes) {
                NodeInfo registration = nodes.get(registerId);
                if (registration != null && registration.callback != null) {
                    try {
                        // A RemoteException is swallowed; the queued copy covers the retry.
                        registration.callback.onMessage(message);
                    } catch (RemoteException e) {
                    }
                }
            }
        }
    }

    public final void bind(String registerId) {
        if (TextUtils.isEmpty(registerId)) {
            return;
        }

        NodeInfo registration = nodes.get(registerId);
        if (registration != null) {
            registration.bound = true;
        }
    }

    private void retryPendingAndPurge() {
        // The snapshot is copied under the lock so callbacks run without holding pendingMessages;
        // a removePending made during a callback cannot disturb this loop.
        LinkedList<QueuedMessage> zombies = new LinkedList<LocalNodeRegistry.QueuedMessage>();
        synchronized (pendingMessages) {
            zombies.addAll(pendingMessages);
        }

        for (QueuedMessage zombieMessage : zombies) {
            if (zombieMessage == null) {
                continue;
            }

            MessageData zombieData = zombieMessage.message;
            if (zombieData == null) {
                continue;
            }

            NodeInfo registration = nodes.get(zombieData.app);
            if (registration == null || registration.callback == null) {
                continue;
            }

            try {
                // Every pending message for a registered app is redelivered on each refresh, so an
                // app can see the same message several times until it acknowledges it.
                registration.callback.onMessage(zombieData);
            } catch (RemoteException e) {
                // ignore
            }
        }

        long curTime = System.currentTimeMillis();
        synchronized (pendingMessages) {
            Iterator<QueuedMessage> messages = pendingMessages.iterator();
            while (messages.hasNext()) {
                QueuedMessage pendingMessage = messages.next();
                if (pendingMessage == null) {
                    continue;
                }

                // Same absolute-difference rule as the binding expiry, here with the 12-hour
                // limit.
                if (Math.abs(curTime - pendingMessage.timestamp) > MESSAGE_PENDING_EXPIRE) {
                    messages.remove();
                }
            }
        }
    }

    /**
     * Pairs a message with the time it was queued, which starts its 12-hour lifetime.
     */
    private final class QueuedMessage {
        private MessageData message;
        private long timestamp;
    }

}
