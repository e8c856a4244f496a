/*
 * Static front that lazily sets up the single FileReportCache and forwards calls to it. It fixes
 * which top-level key each kind of data is stored under ("exception", "activity", "terminate",
 * "event") and which upload level is used. After most writes it calls startUploadService, which
 * starts NetworkService only when the report policy is 1. Every public method first runs init if
 * store is still null, so callers need no setup order.
 */
package com.qihoo.sdk.report.cache;

import android.content.Context;
import android.content.Intent;

import com.qihoo.sdk.report.StatAgent;
import com.qihoo.sdk.report.common.DeviceInfoUtils;
import com.qihoo.sdk.report.config.EventFlags;
import com.qihoo.sdk.report.network.NetworkService;

import java.util.List;

import org.json.JSONObject;

/**
 * @description: 缓存文件操作类
 */
public final class ReportCacheProxy {

    /**
     * Null until init runs; isInitialized reports whether it has.
     */
    private static ReportCache store = null;

    /**
     * 初始化类
     */
    public static void init(Context context) {
        FileReportCache.init(context);
        // FileReportCache.init must come first, or getInstance throws.
        store = FileReportCache.getInstance();
    }

    /**
     * 根据用户输入过滤header内容
     */
    public static void filterHeaders(Context context, EventFlags enableFlags) {
        if (null == store) {
            init(context);
        }
        store.filterHeaders(context, enableFlags);
    }

    /***
     * 上报成功后缓存数据清理
     */
    public static void removeBackup(Context context, String data) {
        if (null == store) {
            init(context);
        }
        store.removeBackup(context, data);
    }

    /**
     * 保存异常日志
     *
     * @param context
     * @param name    记录所在的键
     * @param json    异常信息
     */
    public static void reportException(Context context, String name, JSONObject json) {
        if (null == store) {
            init(context);
        }
        // Exceptions always go to the L5 log, appended to the array at exception/name.
        store.addRecord(context, "exception", name, json, StatAgent.UploadLevel.L5);
        startUploadService(context);
    }

    public static void reportActivity(Context context, String name, JSONObject json, StatAgent.UploadLevel uploadMode) {
        if (null == store) {
            init(context);
        }
        store.addRecord(context, "activity", name, json, uploadMode);
        startUploadService(context);
    }

    public static void reportTerminate(Context context, JSONObject json) {
        if (null == store) {
            init(context);
        }
        // Terminate data is merged into the "terminate" key of the open L5 record, not appended to
        // an array.
        store.mergeRecord(context, "terminate", json, StatAgent.UploadLevel.L5);

        startUploadService(context);
    }

    public static void saveHeader(Context context, JSONObject jsonHeader, long sendFlag, StatAgent.UploadLevel uploadMode) {
        if (null == store) {
            init(context);
        }
        store.saveHeader(context, jsonHeader, sendFlag, uploadMode);

        // A standalone header (flag 1) does not start the service on its own.
        if (sendFlag != 1) {
            startUploadService(context);
        }
    }

    /**
     * 事件的缓存与处理
     *
     * @param context
     * @param json    事件数据
     * @param flush   是否立即启动上传服务
     */
    public static void reportEvent(Context context, JSONObject json, boolean flush, StatAgent.UploadLevel uploadMode) {
        if (null == store) {
            init(context);
        }
        // Events are always stored. flush only decides whether the service is started now.
        store.mergeRecord(context, "event", json, uploadMode);
        if (flush) {
            startUploadService(context);
        }
    }

    public static boolean isInitialized() {
        return null != store;
    }

    public static void removeKey(Context context, String name) {
        if (null == store) {
            init(context);
        }
        store.removeKey(context, name);
    }

    public static boolean canReport(Context context) {
        if (null == store) {
            init(context);
        }
        return store.canReport(context);
    }

    public static List loadPendingReports(Context context) {
        if (null == store) {
            init(context);
        }
        return store.loadBackup(context);
    }

    /**
     * 上报策略为1时直接启动上传服务
     */
    private static void startUploadService(Context context) {
        // If getReportPolicy throws, the catch runs and no service is started.
        int getReportPolicyMode = -1;
        try {
            getReportPolicyMode = DeviceInfoUtils.getReportPolicy(context);
            String der = "getReportPolicyMode=" + getReportPolicyMode;
            DeviceInfoUtils.logDebug("QHStore");

            if (getReportPolicyMode == 1) {
                final Intent mainintent = new Intent(context, NetworkService.class);
                // The EnableLogging extra follows StatAgent's debug mode flag.
                if (StatAgent.isDebugModeFlag()) {
                    mainintent.putExtra("EnableLogging", true);
                } else {
                    mainintent.putExtra("EnableLogging", false);
                }
                context.startService(mainintent);
            }
        } catch (Exception e) {
            if (StatAgent.isDebugModeFlag()) {
                e.printStackTrace();
            }
        }
    }
}
