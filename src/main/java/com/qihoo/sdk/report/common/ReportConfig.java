/*
 * Holds the reporting settings as static fields with built-in defaults, and setters write what
 * they change to persistent user data so it survives restarts. loadConfig should run first: it
 * reloads three size limits, captures the application context and seeds timesMap, which the
 * getTimesByType methods use as a fallback beneath the QH_SDK_TIMES store. Several getters read
 * stored data on every call and use the static field only as the default, so a setter reaches them
 * through storage as well. A total-times counter and a device id are also kept in files under the
 * cache path.
 */
package com.qihoo.sdk.report.common;

import android.content.Context;
import android.util.Base64;

import com.qihoo.sdk.report.StatAgent;
import com.qihoo.sdk.report.config.EventFlags;

import java.util.HashMap;
import java.util.Random;
import java.util.TimeZone;
import java.util.UUID;

public final class ReportConfig {
    public static final Object lock = new Object();
    private static String packageNameBase64 = "";
    private static String cachedPath = "";
    /**
     * Default for getSessionTimeout, 30000 ms = 30 s, until setSessionTimeout replaces it.
     */
    private static long sessionTimeoutMillis = 30000L;
    // 发起网络请求的地址
    public static String reportUrl = System.getProperty("report.url", "http://stats.example/pstat/plog.php");
    public static String reportUrlOverride = "";
    public static String persistenceDir = "360/sdk/persistence/";
    /**
     * Default 5 * 1024 = 5120; loadConfig overwrites it from the stored PackageMaxSize value.
     */
    private static long packageMaxSize = 5 * 1024;
    private static long reportProtocol = 0x4D2L;
    /**
     * Defaults are 2 * 1024 * 1024 = 2097152 here and 50 * 1024 * 1024 = 52428800 below;
     * loadConfig reloads both from storage.
     */
    private static long maxBackupSize = 2 * 1024 * 1024;
    private static long minStorageSize = 50 * 1024 * 1024;
    private static long timeIntervalConfig = 24L;
    private static long timeIntervalBackground = 28800L;//发送文件间隔，后台时
    private static long reportToSleepTimes = 1;
    private static long limitItems = 253887L;
    /**
     * Rebuilt only by setLimitItems; getItemLimiter does not return this field but builds a fresh
     * EventFlags from stored data.
     */
    private static EventFlags itemLimiter = new EventFlags(limitItems);

    /**
     * Null until loadConfig runs; it holds the application context, not the caller's.
     */
    private static Context appContext;

    public static long getPackageMaxSize() {
        return packageMaxSize;
    }

    /**
     * Lookup order: the stored QH_SDK_TIMES value for the level's key, then the timesMap entry,
     * then 600.
     */
    public static long getTimesByType(Context _context, StatAgent.UploadLevel uploadLevel) {
        String key = "" + uploadLevel.name();
        long result_report = UserDataStore2.getLong2("QH_SDK_TIMES", _context, key, getMappedTime(key, 600L));
        return result_report;
    }

    private static HashMap timesMap = new HashMap();

    /**
     * Values come from loadConfig and putTime; both store longs, which the cast here relies on.
     */
    private static long getMappedTime(String key, long default_) {
        if (timesMap.containsKey(key)) {
            return (Long) timesMap.get(key);
        } else {
            return default_;
        }
    }

    /**
     * Stored values win over the current field values, which act only as defaults for the three
     * size limits.
     */
    public static void loadConfig(Context context) {
        minStorageSize = UserDataStore2.getUserLong(context, "MinStorageSize", minStorageSize);
        maxBackupSize = UserDataStore2.getUserLong(context, "MaxBackupSize", maxBackupSize);
        packageMaxSize = UserDataStore2.getUserLong(context, "PackageMaxSize", packageMaxSize);
        appContext = context.getApplicationContext();
        try {

            // Each read falls back to the product given, from 60 * 60 * 24 = 86400 down to 30, and
            // the result is cached in timesMap.
            timesMap.put("", UserDataStore2.getLong2("QH_SDK_TIMES", context, "", 60L * 60 * 24));
            timesMap.put("", UserDataStore2.getLong2("QH_SDK_TIMES", context, "", 60L * 60 * 24));
            timesMap.put("", UserDataStore2.getLong2("QH_SDK_TIMES", context, "", 60L * 60 * 24));
            timesMap.put("", UserDataStore2.getLong2("QH_SDK_TIMES", context, "", 60L * 60 * 24));
            timesMap.put("", UserDataStore2.getLong2("QH_SDK_TIMES", context, "", 60L * 10));
            timesMap.put("", UserDataStore2.getLong2("QH_SDK_TIMES", context, "", 60L * 5));
            timesMap.put("", UserDataStore2.getLong2("QH_SDK_TIMES", context, "", 60L * 3));
            timesMap.put("", UserDataStore2.getLong2("QH_SDK_TIMES", context, "", 30L));
        } catch (Exception e) {
            // A failure is reported through StatAgent as an event carrying the stack trace, then
            // printed.
            StatAgent.recordEvent(context, DeviceInfoUtils.stackTraceToString(e), "");
            e.printStackTrace();
        }
        try {
            // Only in debug mode can a file under external storage replace reportUrl; CR and LF
            // are stripped and whitespace is trimmed, and any failure leaves the URL unchanged.
            if (StatAgent.isDebugModeFlag()) {
                String str = FileUtils.readFileAsString(FileUtils.getExternalStorageDir() + "");
                if (str != null && str.length() > 0) {
                    reportUrl = str.replace("\r", "").replace("\n", "").trim();
                }
            }
        } catch (Exception ignore) {
        }
    }

    /**
     * Written to preferences and also to a file named by the Base64 package name in the cache
     * directory, so getTotalTimes can recover it from the file.
     */
    public static void saveTotalTimes(Context context, long times) {
        UserDataStore.putLong(context, "ttimes", times);
        FileUtils.writeStringToFile(getCachedPath(context) + getPackageNameBase64(context), Long.valueOf(times).toString());
    }

    public static void saveIdentifier(Context context, String newid) {
        UserDataStore.putStringWithName("", context, "", newid);
        DeviceInfoUtils.logDebug("GlobalConfig");

    }

    /**
     * direct acts as a percentage, and nothing happens if it equals the stored value. A value of
     * zero or below stores result -2. Otherwise a draw from 0 to 99 below direct stores -1: direct
     * = 30 gives -1 for draws 0 to 29.
     */
    public static void setSampling(Context context, String event, long direct) {
        long _old = UserDataStore2.getUserLong(context, "Sampling_" + event, -1L);
        if (direct != _old) {
            DeviceInfoUtils.logDebug("GlobalConfig");
            UserDataStore2.putUserData(context, "Sampling_" + event, direct);
            if (direct <= 0) {
                UserDataStore2.putUserData(context, "SamplingResult_" + event, -2L);
            } else {
                int value = new Random().nextInt(100);
                DeviceInfoUtils.logDebug("GlobalConfig");
                if(value < direct) {
                    UserDataStore2.putUserData(context, "SamplingResult_" + event, -1L);
                }else {
                    UserDataStore2.putUserData(context, "SamplingResult_" + event, -2L);
                }

            }
        }
    }


    public static long getMaxBackupSize() {
        return maxBackupSize;
    }

    /**
     * Same lookup as getTimesByType with a final default of 60 * 5 = 300.
     */
    public static long getTimesByTypeDefault300(Context _context, StatAgent.UploadLevel uploadLevel) {
        String key = "" + uploadLevel.name();
        long result_report = UserDataStore2.getLong2("QH_SDK_TIMES", _context, key, getMappedTime(key, 60L * 5));
        return result_report;
    }

    public static String readSavedValue(Context context) {
        return UserDataStore.getStringWithName("", context, "", "");
    }

    /**
     * The field changes, but no getter shown here reads timeInterval_BG back.
     */
    public static void setTimeIntervalBackground(Context context, long interval) {
        timeIntervalBackground = interval;
        UserDataStore2.putUserData(context, "timeInterval_BG", timeIntervalBackground);
        DeviceInfoUtils.logDebug("GlobalConfig");
    }

    /**
     * Updates the in-memory map and the store together, so both lookup paths of the getTimesByType
     * methods see the new value.
     */
    public static void putTime(Context context, String switch_, long time) {
        timesMap.put(switch_, time);
        UserDataStore2.put("QH_SDK_TIMES", context, switch_, time);
        DeviceInfoUtils.logDebug("GlobalConfig");
    }


    public static boolean isSamplingDropped(Context context, String event) {
        // Returns true for a stored -1, which is also the default when setSampling never ran for
        // this event; -2 gives false.
        long _sampling = UserDataStore2.getUserLong(context, "SamplingResult_" + event, -1L);
        if (_sampling == -1)
            return true;
        return false;
    }


    public static long getMinStorageSize() {
        return minStorageSize;
    }

    public static long getTotalTimes(Context context) {
        long ttimes = UserDataStore.getLong(context, "ttimes", 1L);
        // The value 1 doubles as the not-stored marker, so a real count of 1 also triggers the
        // file read; an empty or unparsable file leaves 1.
        if (ttimes == 1L) {//从文件读取
            String str = FileUtils.readFileAsString(getCachedPath(context) + getPackageNameBase64(context));
            if (str != null && str.length() > 0) {
                ttimes = 1L;
                try {
                    ttimes = Long.parseLong(str);
                } catch (Exception ignore) {
                }
            }
        }
        return ttimes;
    }

    public static long getTimesByTypeDefault180(Context _context, StatAgent.UploadLevel uploadLevel) {
        String key = "" + uploadLevel.name();
        long result_report = UserDataStore2.getLong2("QH_SDK_TIMES", _context, key, getMappedTime(key, 60L * 3));
        return result_report;
    }

    public static void setTimeIntervalConfig(Context context, long interval) {
        timeIntervalConfig = interval;
        UserDataStore2.putUserData(context, "timeInterval_Config", timeIntervalConfig);
        DeviceInfoUtils.logDebug("GlobalConfig");
    }

    public static int getTimezoneOffsetHours() {
        // The raw offset ignores daylight saving, and integer division truncates: +5:30 (19800000
        // ms) gives 5.
        return TimeZone.getDefault().getRawOffset() / 60 / 60 / 1000;
    }

    public static long getTimeIntervalConfig(Context _context) {
        // Reads storage on each call; the field is only the fallback, so a set in another process
        // is seen here.
        return UserDataStore2.getUserLong(_context, "timeInterval_Config", timeIntervalConfig);
    }


    public static long getTimesByTypeDefault30(Context _context, StatAgent.UploadLevel uploadLevel) {
        String key = "" + uploadLevel.name();
        long result_report = UserDataStore2.getLong2("QH_SDK_TIMES", _context, key, getMappedTime(key, 30L * 1));
        return result_report;
    }

    public static void setReportToSleepTimes(Context context, long times) {
        reportToSleepTimes = times;
        UserDataStore2.putUserData(context, "reportToSleepTimes", (long) reportToSleepTimes);
        DeviceInfoUtils.logDebug("GlobalConfig");
    }

    /**
     * Like the other stored getters, storage wins and the field supplies only the default.
     */
    public static long getReportToSleepTimes(Context context) {
        return UserDataStore2.getUserLong(context, "reportToSleepTimes", reportToSleepTimes);
    }

    public static Context getAppContextValue() {
        return appContext;
    }


    public static void setSessionTimeout(Context context, long millis) {
        sessionTimeoutMillis = millis;
        UserDataStore2.putUserData(context, "ContinueSessionMillis", sessionTimeoutMillis);
        DeviceInfoUtils.logDebug("GlobalConfig");
    }

    public static long getSessionTimeout(Context context) {
        return UserDataStore2.getUserLong(context, "ContinueSessionMillis", sessionTimeoutMillis);
    }

    public static void setPackageMaxSize(Context context, long size) {
        packageMaxSize = size;
        UserDataStore2.putUserData(context, "PackageMaxSize", (long) packageMaxSize);
        DeviceInfoUtils.logDebug("GlobalConfig");
    }

    /**
     * A new EventFlags is made on each call from the stored LimitItems, defaulting to the current
     * limitItems field.
     */
    public static EventFlags getItemLimiter(Context context) {
        return new EventFlags(UserDataStore2.getUserLong(context, "LimitItems", (long) limitItems));
    }

    public static void setMaxBackupSize(Context context, long size) {
        maxBackupSize = size;
        UserDataStore2.putUserData(context, "MaxBackupSize", (long) maxBackupSize);
        DeviceInfoUtils.logDebug("GlobalConfig");
    }


    public static void setMinStorageSize(Context context, long size) {
        minStorageSize = size;
        UserDataStore2.putUserData(context, "MinStorageSize", (long) minStorageSize);
        DeviceInfoUtils.logDebug("GlobalConfig");

    }


    /**
     * The id lives in dcsdid.dat in the cache path. If the file is missing or empty, a random UUID
     * without dashes (36 - 4 = 32 hex characters) is created and written. Any exception returns an
     * empty string.
     */
    public static String getDeviceId(Context context) {
        String did = "";
        try {
            String filePath = getCachedPath(context) + "dcsdid.dat";
            did = FileUtils.readFileAsString(filePath);
            if (did == null || did.length() == 0) {
                did = UUID.randomUUID().toString().replace("-", "");
                FileUtils.writeStringToFile(filePath, did);
            }
        } catch (Exception ignore) {
            did = "";
        }
        return did;
    }

    private static String getPackageNameBase64(Context context) {
        // Computed once per process; an empty string means not yet computed. The package name
        // bytes are encoded without line breaks so the result can serve as a file name.
        if (packageNameBase64.length() == 0)
            packageNameBase64 = new String(Base64.encode(context.getPackageName().getBytes(), Base64.NO_WRAP));
        return packageNameBase64;
    }


    public static void setReportProtocol(Context context, long protocol) {
        reportProtocol = protocol;
        UserDataStore2.putUserData(context, "ReportPortocol", (long) reportProtocol);
        DeviceInfoUtils.logDebug("GlobalConfig");

    }


    private static String getCachedPath(Context context) {
        // Lazily cached the same way; the first context passed decides the path for the rest of
        // the process.
        if (cachedPath.length() == 0)
            cachedPath = FileUtils.getCachePath(context);
        return cachedPath;
    }


    /**
     * 设置采集内容项
     *
     * @param context
     * @param items
     */
    public static void setLimitItems(Context context, long items) {
        // The field and the cached itemLimiter are updated together so they stay in step; storage
        // is then updated for getItemLimiter.
        limitItems = items;
        itemLimiter = new EventFlags(limitItems);
        UserDataStore2.putUserData(context, "LimitItems", (long) limitItems);
        DeviceInfoUtils.logDebug("GlobalConfig");

    }

}
