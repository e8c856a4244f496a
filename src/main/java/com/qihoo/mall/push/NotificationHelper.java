/*
 * Posts notifications through the system NotificationManager, which is fetched once at
 * construction; posting again with the same id replaces the earlier notification.
 */
package com.qihoo.mall.push;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

/**
 * Shows the push notifications.
 */
public final class NotificationHelper {
    private final NotificationManager manager;

    public NotificationHelper(Context context) {
        this.manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    public void notify(int id, Notification notification) {
        manager.notify(id, notification);
    }
}
