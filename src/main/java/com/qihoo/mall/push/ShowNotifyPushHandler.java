/*
 * Posts a system notification for a push message when the user's notification setting allows it.
 * preHandleMessage reads the setting, doHandleMessage builds and posts the notification, and
 * getAction maps cmd to the activities opened on tap.
 */
package com.qihoo.mall.push;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;

import com.qihoo.mall.MainActivity;
import com.qihoo.mall.ProductDetailHotActivity;
import com.qihoo.mall.R;
import com.qihoo.mall.SingleWebViewActivity;
import com.qihoo.mall.helper.PrefsHelper;

import java.util.Map;

// 显示Notification消息处理
public class ShowNotifyPushHandler extends PushMessageHandler {

    public ShowNotifyPushHandler(Context context, PushMessage message) {
        super(context, message);
    }

    @Override
    protected void doHandleMessage() {
        // The long message id is cast to int, which keeps only its low 32 bits, and serves as the
        // notification id.
        new NotificationHelper(context).notify((int) message.getMsgId(),
                createNotification(message));
    }

    @SuppressLint("NewApi")
    public Notification createNotification(PushMessage message) {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
        // An empty text, ticker or title is skipped, leaving that part unset rather than blank.
        if (!TextUtils.isEmpty(message.getText())) {
            builder.setContentText(message.getText());
        }

        if (!TextUtils.isEmpty(message.getTicker())) {
            builder.setTicker(message.getTicker());
        }

        if (!TextUtils.isEmpty(message.getTitle())) {
            builder.setContentTitle(message.getTitle());
        }
        builder.setDefaults(Notification.DEFAULT_ALL).setPriority(Notification.PRIORITY_MAX);
        // setOnlyAlertOnce limits sound and vibration to the first post under the same id, and
        // auto-cancel removes the notification when it is tapped.
        builder.setOnlyAlertOnce(true);
        builder.setWhen(System.currentTimeMillis());
        builder.setAutoCancel(true).setOngoing(false);
        builder.setSmallIcon(R.drawable.app_nofity_icon);
        PendingIntent pi = getAction(message.getCmd(), message.getData());
        // Commands with no mapped action get no content intent, so tapping the notification opens
        // nothing.
        if (pi != null) {
            builder.setContentIntent(pi);
        }
        return builder.build();
    }

    @SuppressLint("NewApi")
    private PendingIntent getAction(int actionType, Map<String, String> params) {
        switch (actionType) {
            case 100: {
                 Intent intent = new Intent();
                 intent.setClass(context, MainActivity.class);
                return PendingIntent.getActivity(context, 0, intent, Intent.FLAG_ACTIVITY_NEW_TASK);
            }
              // 商品详细详情 -- 热点
            case 101: {
                Intent[] intents = new Intent[2];
                // The first intent restarts the task with MainActivity as its root, so leaving the
                // detail screen returns to the main screen.
                intents[0] = Intent.makeRestartActivityTask(new ComponentName(context, MainActivity.class));
                intents[1] = new Intent(context, ProductDetailHotActivity.class);
                // The detail screen receives the push url value under the id key.
                intents[1].putExtra("id", params.get("url"));
                // Using the message id as the request code keeps each message's PendingIntent
                // separate, and FLAG_UPDATE_CURRENT refreshes the extras when the same id repeats.
                return PendingIntent.getActivities(context, (int) message.getMsgId(), intents,
                        PendingIntent.FLAG_UPDATE_CURRENT);
            }
            case 1: {
                Intent[] intents = new Intent[2];
                intents[0] = Intent.makeRestartActivityTask(new ComponentName(context, MainActivity.class));
                intents[1] = new Intent(context, SingleWebViewActivity.class);
                intents[1].putExtra("url", params.get("url"));
                return PendingIntent.getActivities(context, (int) message.getMsgId(), intents,
                        PendingIntent.FLAG_UPDATE_CURRENT);
            }
            default:
                break;
        }
        return null;
    }

    @Override
    public boolean preHandleMessage() {
        // 是否接收通知消息的开关
        PrefsHelper prefHelper = PrefsHelper.getInstance(context, "qihoo_mall_settings");
        // When this setting is false, handleMessage stops here and nothing is posted.
        boolean reciveNotify = prefHelper.getBoolean("recive_push_nofity");
        return reciveNotify;
    }
}
