/*
 * Collects device, network and app details for reporting, and offers helpers for compressing
 * payloads, making ids and starting or stopping a background network service. Network state comes
 * from ConnectivityManager and TelephonyManager; getNetworkCategory reduces it to a coarse code,
 * which getNetworkDelay then maps to an upload delay through ReportConfig. Device identity flows
 * from getImei into getHashedDeviceId, which computes an MD5 of IMEI, Android ID and serial number
 * once and caches it through ReportConfig. compress and decompress are inverses (GZIP then Base64
 * without wrapping, and back), and the static sequence counter is the class's only mutable state.
 */
package com.qihoo.sdk.report.common;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.TrafficStats;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Base64;

import com.qihoo.sdk.report.StatAgent;
import com.qihoo.sdk.report.event.LocationData;
import com.qihoo.sdk.report.network.NetworkService;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.FileReader;
import java.io.IOException;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

@SuppressLint("SimpleDateFormat")
public final class DeviceInfoUtils {

    /**
     * Incremented on every generateId call and never reset, so ids made within the same
     * millisecond still get different suffixes.
     */
    private static long sequence = 0;

    /**
     * 取网络初步分类 - 通过网络类型
     *
     * @param context
     * @return
     */
    public static int getNetworkCategory(Context context) {
        // Starts at 0, which the switch below treats as unknown (category 0); the catch block
        // resets it to the same value.
        int networkType = 0;
        try {
            ConnectivityManager cm = (ConnectivityManager) context
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = cm.getActiveNetworkInfo();
            // The sentinels -101 and -1 are negative, so they cannot collide with
            // TelephonyManager's non-negative network types in the switch below.
            if (networkInfo != null && networkInfo.isAvailable()
                    && networkInfo.isConnected()) {
                int type = networkInfo.getType();
                if (type == ConnectivityManager.TYPE_WIFI) {
                    networkType = -101;  // -101=WIFI
                } else if (type == ConnectivityManager.TYPE_MOBILE) {
                    // type==0 , 移动网络
                    TelephonyManager telephonyManager = (TelephonyManager) context
                            .getSystemService(Context.TELEPHONY_SERVICE);
                    // For mobile connections the raw telephony type is kept; a connected network
                    // that is neither Wi-Fi nor mobile leaves networkType at 0 and maps to
                    // unknown.
                    networkType = telephonyManager.getNetworkType();
                }
            } else {
                networkType = -1;  // -1=无网络
            }
        } catch (Exception e) {
            e.printStackTrace();
            networkType = 0;
        }

        int category = 0;
        // Result codes are -101 for Wi-Fi, -1 for no network, 1 for 2G, 2 for 3G, 3 for 4G and 0
        // for anything else; for example an LTE connection maps to 3.
        switch (networkType) {
            case -101: // -101=wifi
                category = -101;
                break;
            case -1: // -1=无网络
                category = -1;
                break;
            case TelephonyManager.NETWORK_TYPE_1xRTT: // 2g
            case TelephonyManager.NETWORK_TYPE_CDMA: // 2g
            case TelephonyManager.NETWORK_TYPE_EDGE: // 2g
            case TelephonyManager.NETWORK_TYPE_GPRS: // 2g
            case 11:  //TelephonyManager.NETWORK_TYPE_IDEN
                category = 1; // 2g
                break;
            case TelephonyManager.NETWORK_TYPE_EVDO_0: // 3g
            case TelephonyManager.NETWORK_TYPE_EVDO_A: // 3g
            case TelephonyManager.NETWORK_TYPE_HSDPA: // 3g
            case TelephonyManager.NETWORK_TYPE_HSPA: // 3g
            case TelephonyManager.NETWORK_TYPE_HSUPA: // 3g
            case TelephonyManager.NETWORK_TYPE_UMTS: // 3g
            case 12: // TelephonyManager.NETWORK_TYPE_EVDO_B
            case 14: // TelephonyManager.NETWORK_TYPE_EHRPD
            case 15: // TelephonyManager.NETWORK_TYPE_HSPAP
                category = 2; // 3g
                break;
            case TelephonyManager.NETWORK_TYPE_LTE: // 4g
                category = 3; // 4g
                break;
            default: // 未知网络
                break;
        }
        return category;
    }

    /**
     * 获取网络延时时间
     *
     * @param context
     * @return
     */
    public static long getNetworkDelay(Context context, StatAgent.UploadLevel level) {
        long delay = 0L;
        // Only Wi-Fi, 3G and 4G get their own delay lookups; 2G (1), no network (-1) and unknown
        // (0) all fall through to the plain ReportConfig.getTimesByType.
        switch (DeviceInfoUtils.getNetworkCategory(context)) {
            case -101: // wifi
                delay = ReportConfig.getTimesByTypeDefault30(context, level);
                break;
            case 2: // 3g
                delay = ReportConfig.getTimesByTypeDefault300(context, level);
                break;
            case 3: // 4g
                delay = ReportConfig.getTimesByTypeDefault180(context, level);
                break;
            default: // 不符合以上网络状态情况，直接采用系统的默认值
                delay = ReportConfig.getTimesByType(context, level);
                break;
        }
        return delay;
    }

    /**
     * Returns a LocationData in every case; when gpsStatus is false, no provider has a fix, or a
     * call throws (for example without location permission), its fields keep whatever LocationData
     * sets by default.
     */
    public static LocationData getLocation(Context context, boolean gpsStatus) {
        LocationData dataItem = new LocationData();

        try {
            if (gpsStatus) {
                LocationManager locationManager = (LocationManager) context
                        .getSystemService(Context.LOCATION_SERVICE);
                List<String> providers = locationManager.getAllProviders();
                for (String provider : providers) {
                    Location location = locationManager
                            .getLastKnownLocation(provider);

                    // Each provider with a last known fix overwrites the previous one, so the last
                    // provider in getAllProviders order that has a fix supplies the coordinates.
                    if (location != null) {
                        dataItem.latitude = location.getLatitude() + "";
                        dataItem.longitude = location.getLongitude() + "";
                    } else {
                        logDebug("QHStatAgent");
                    }
                }
            } else {
                logDebug("QHStatAgent");
            }
        } catch (Exception e) {
            if (StatAgent.isDebugModeFlag()) {
                e.printStackTrace();
            }
        }

        return dataItem;
    }

    /**
     * 当前时间字符串
     *
     * @return
     */
    public static String getCurrentTime() {
        Date now = new Date();
        // A new formatter is built per call because SimpleDateFormat is not thread-safe; it uses
        // the default time zone and locale.
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        return formatter.format(now);
    }

    /**
     * 返回一个hash过的 IMEI号
     *
     * @return
     */
    public static String getHashedDeviceId(Context ctx, String imei) {
        String sImei2 = "";
        try {
            // A previously saved identifier is returned as is, so the hash is computed at most
            // once until the saved value is cleared.
            sImei2 = ReportConfig.readSavedValue(ctx);
            if (TextUtils.isEmpty(sImei2)) {
                String androidId = Settings.System.getString(ctx.getContentResolver(), Settings.System.ANDROID_ID);
                String serialNo = getSerialNo();

                // StringBuilder appends a null androidId or serialNo as the text "null", so a
                // missing part still changes the hash input.
                StringBuilder sb = new StringBuilder();
                sb.append(imei);
                sb.append(androidId);
                sb.append(serialNo);// 把这三个值混合

                sImei2 = Md5Utility.md5(sb.toString());

                String sb1 = "imei = " + imei + ", androidId = " + androidId
                        + ", serialNo = " + serialNo + ", sImei2 = " + sImei2;
                DeviceInfoUtils.logDebug("getIMEI2");

                // Persisting the hash makes later calls take the early cached path above.
                ReportConfig.saveIdentifier(ctx, sImei2);
            }
        } catch (Exception e) {
            if (StatAgent.isDebugModeFlag()) {
                e.printStackTrace();
            }
            // Any failure while reading, hashing or saving yields an empty string instead of an
            // exception.
            sImei2 = "";
        }

        return sImei2;
    }

    /**
     * Builds the exception's toString followed by one tab-indented line per stack frame; causes
     * are not included. decompress uses it to record failures.
     */
    public static String stackTraceToString(Exception e) {
        if (null == e) {
            return "";
        }

        String resMsg = e.toString();
        if (e.getStackTrace() != null) {
            for (StackTraceElement stackTraceElement : e.getStackTrace()) {
                resMsg += "\n\t" + stackTraceElement.toString();
            }
        }

        return resMsg;
    }

    /**
     * 取得 mcc + mnc 对应的运营商名称
     *
     * @param imIie
     * @return
     */
    public static String getOperatorName(final String imIie) {
        // A null code is returned unchanged; the switch below needs this check because switching
        // on a null String throws.
        if (imIie == null) {
            return imIie;
        }

        String im = imIie;
        // Known MCC+MNC codes map to carrier display names; any other code is returned unchanged,
        // so callers get either a name or the original code.
        switch (imIie) {
            case "46000":
            case "46002":
            case "46007":
                im = "中国移动";
                break;
            case "46001":
                im = "中国联通";
                break;
            case "46003":
                im = "中国电信";
                break;
        }
        return im;
    }

    /**
     * A null argument is ignored and IOException from close is swallowed, so this can sit in
     * finally blocks without masking earlier errors.
     */
    public static void closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException ignored) {
            }
        }
    }

    public static String getCpuInfo() {
        FileReader fstream = null;
        BufferedReader in = null;
        String[] cpuInfo = {"", ""};  //1-cpu型号  //2-cpu频率
        String[] arrayOfString;
        try {
            fstream = new FileReader("/proc/cpuinfo");
            in = new BufferedReader(fstream, 8192);
            // The first line is split on whitespace and tokens from index 2 on are joined, e.g.
            // "Processor : ARMv7 rev 1" gives "ARMv7 rev 1" after the final trim.
            arrayOfString = in.readLine().split("\\s+");
            for (int i = 2; i < arrayOfString.length; i++) {
                cpuInfo[0] = cpuInfo[0] + arrayOfString[i] + " ";
            }
            arrayOfString = in.readLine().split("\\s+");
            cpuInfo[1] += arrayOfString[2];
            in.close();
        } catch (IOException e) {
            if (StatAgent.isDebugModeFlag()) {
                e.printStackTrace();
            }
        } finally {
            // Closing the reader again after the in.close() above has no further effect; both
            // closes are repeated here so an IOException path still releases the file.
            closeQuietly(in);
            closeQuietly(fstream);
        }
        return cpuInfo[0].trim();
    }

    /**
     * Reads application-level meta-data from the manifest; a null context, missing key, null value
     * or any exception all give an empty string.
     */
    private static String getMetaData(Context context, String name) {
        if (context == null) {
            return "";
        }
        try {
            ApplicationInfo ai = context.getPackageManager().getApplicationInfo(
                    context.getPackageName(), PackageManager.GET_META_DATA);
            if (ai != null) {
                // If the app declares no meta-data at all, metaData is null, and the resulting
                // NullPointerException is caught below, giving an empty string.
                if (!ai.metaData.containsKey(name)) {
                    return "";
                }
                Object value = ai.metaData.get(name);
                // Non-string meta-data such as an integer comes back as its toString text,
                // trimmed.
                return value == null ? "" : value.toString().trim();
            }
        } catch (Exception e) {
            if (StatAgent.isDebugModeFlag()) {
                String msg = "Could not read " + name + " meta-data from AndroidManifest.xml.";
                e.printStackTrace();
            }
        }
        return "";
    }

    /**
     * 字符串压缩方法
     *
     * @param str
     * @return
     */
    public static String compress(String str) {
        try {
            byte[] compressed;
            // Null or empty input encodes zero bytes instead of running GZIP.
            if (str != null && str.length() != 0) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                GZIPOutputStream gzip = new GZIPOutputStream(out);
                // getBytes uses the platform default charset, which matches the default-charset
                // out.toString() in decompress.
                gzip.write(str.getBytes());
                gzip.finish();
                gzip.close();
                compressed = out.toByteArray();
                out.close();
            } else {
                compressed = new byte[0];
            }
            // NO_WRAP keeps the Base64 text on one line with padding, so its length is always a
            // multiple of 4, which decompress checks.
            return new String(Base64.encode(compressed, Base64.NO_WRAP), "UTF-8");
        } catch (IOException e) {
            // The IOException is rethrown as it is, without being wrapped, through the unchecked
            // helper at the bottom.
            throw sneakyThrow(e);
        }
    }

    /**
     * 流量统计
     *
     * @param context
     * @return
     */
    public static HashMap getTrafficStats(Context context) {
        // "up" holds bytes sent and "dn" bytes received by this app's uid; the initial zeros are
        // always overwritten by the TrafficStats values.
        HashMap trafficDateMap = new HashMap();
        trafficDateMap.put("up", 0l);
        trafficDateMap.put("dn", 0l);
        // On lookup failure uid stays 0, so the counters are read for uid 0 rather than for this
        // app.
        int uid = getUid(context);
        long rx = TrafficStats.getUidRxBytes(uid);
        long tx = TrafficStats.getUidTxBytes(uid);
        trafficDateMap.put("up", tx);
        trafficDateMap.put("dn", rx);
        return trafficDateMap;
    }

    private static int getUid(Context context) {
        PackageManager pm = context.getPackageManager();
        ApplicationInfo ai;
        int uid = 0;
        try {
            ai = pm.getPackageInfo(context.getPackageName(), 0).applicationInfo;
            uid = ai.uid;
        } catch (final PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return uid;
    }

    public static void startNetworkService(Context context, boolean first) {
        try {
            Intent intent = new Intent(context, NetworkService.class);
            // Only the first start adds the "immediately" extra for NetworkService; any exception
            // from startService is printed and ignored.
            if (first) {
                intent.putExtra("immediately", true);
            }
            context.startService(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 创建唯一的id
     *
     * @return
     */
    public static String generateId() {
        // Concatenates the millisecond time with the counter, e.g. a time of 1000 and sequence 7
        // give "10007", then bumps the counter.
        return String.valueOf(System.currentTimeMillis()) + String.valueOf(sequence++);
    }

    public static String decompress(final String compressedStr) {
        // Null or empty input is returned as given, mirroring compress, which maps empty input to
        // empty output.
        if (compressedStr == null || compressedStr.length() == 0) {
            return compressedStr;
        }
        String decompressed;
        // Padded NO_WRAP output from compress always has a length divisible by 4, so e.g. a
        // 10-character input (10 % 4 = 2) is rejected, reported as a "dcsdk" event and turned into
        // an empty string.
        if (compressedStr.length() % 4 > 0) {
            decompressed = "";
            StatAgent.recordEvent(ReportConfig.getAppContextValue(), "Not a valid Base64 format" + "\n" + compressedStr, "dcsdk");
        } else {
            try {
                byte[] compressed = Base64.decode(compressedStr
                        .getBytes(), Base64.NO_WRAP);
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                ByteArrayInputStream in = new ByteArrayInputStream(compressed);
                GZIPInputStream gunzip = new GZIPInputStream(in);
                byte[] buffer = new byte[256];
                int n;
                // Reads in 256-byte chunks until read returns -1 at the end of the GZIP stream.
                while ((n = gunzip.read(buffer)) >= 0) {
                    out.write(buffer, 0, n);
                }
                decompressed = out.toString();
            } catch (Exception e) {
                // Any Base64 or GZIP failure is recorded as a "dcsdk" event with the full stack
                // text, and the result is an empty string.
                StatAgent.recordEvent(ReportConfig.getAppContextValue(), stackTraceToString(e), "dcsdk");
                e.printStackTrace();

                decompressed = "";
            }
        }
        return decompressed;
    }

    /**
     * 判断网络是否可用
     *
     * @param context
     * @return
     */
    public static boolean isNetworkAvailable(Context context) {
        // Switches to the application context so permission and service lookups do not depend on
        // an Activity.
        context = context.getApplicationContext();
        boolean netStatusOk = false;
        int permission = context.getPackageManager().checkPermission(
                "android.permission.INTERNET",
                context.getPackageName());

        // The do-while(false) block lets each failed check break out to the single return; without
        // INTERNET permission the result is false and connectivity is never queried.
        do {
            if (permission != PackageManager.PERMISSION_GRANTED) {
                if (StatAgent.isDebugModeFlag()) {
                }
                break;
            }

            ConnectivityManager connectivityManager = (ConnectivityManager) context
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = connectivityManager
                    .getActiveNetworkInfo();
            // Only isAvailable is checked here, unlike getNetworkCategory, which also requires
            // isConnected.
            if (networkInfo != null && networkInfo.isAvailable()) {
                netStatusOk = true;
            } else {
                if (StatAgent.isDebugModeFlag()) {
                }
                break;
            }

        } while (false);

        return netStatusOk;
    }

    private static String getSerialNo() {
        String sn = null;
        try {
            // Reads the ro.serialno system property through reflection on
            // android.os.SystemProperties; on any failure the result is null, which
            // getHashedDeviceId then appends as "null".
            Class<?> c = Class.forName("android.os.SystemProperties");
            Method get = c.getMethod("get", String.class);
            sn = (String) get.invoke(c, "ro.serialno");
        } catch (Exception e) {
            e.printStackTrace();
        }

        return sn;
    }

    public static String getAppKey(Context context) {
        // Reads the "DC_APPKEY" manifest meta-data; returns an empty string when it is absent.
        return DeviceInfoUtils.getMetaData(context, "DC_APPKEY");
    }

    public static String hashString(String inStr) {
        return Md5Utility.md5(inStr);
    }

    /**
     * 取得默认渠道
     *
     * @param context
     * @return
     */
    public static String getChannel(Context context) {
        // A channel stored in the user data store takes priority over the "DC_CHANNEL" manifest
        // meta-data; even an empty stored string is non-null and wins.
        String channel = UserDataStore.getString(context, "channel", null);
        if (channel == null) {
            channel = DeviceInfoUtils.getMetaData(context, "DC_CHANNEL");
        }
        return channel;
    }

    public static void logDebug(String tag) {
        if (StatAgent.isDebugModeFlag() && !tag.startsWith("QHStatAgent")) { // 不以QHStatAgent开头的tag日志信息统一加上前缀
            tag = "QHStatAgent_" + tag;
        }
    }

    /**
     * 获取 Context 的类名 e.g. com.base.activity.HomeActivity@42728208
     *
     * @param context
     * @return
     */
    public static String getContextName(Context context) {
        if (context == null) {
            return "";
        }

        // Takes the text between the last "." and the "@" of toString, e.g.
        // "com.base.activity.HomeActivity@42728208" becomes "HomeActivity".
        String className = context.toString();
        return className.substring(className.lastIndexOf(".") + 1,
                className.indexOf("@"));
    }

    /**
     * 取android操作系统版本
     *
     * @param context
     * @return
     */
    public static String getOsVersion(Context context) {//android_osVersion
        String osVersion = null;

        int permission = context.getPackageManager().checkPermission(
                "android.permission.READ_PHONE_STATE", context.getPackageName());
        // The release string is returned only when READ_PHONE_STATE is granted; otherwise the
        // result is null.
        if (permission == PackageManager.PERMISSION_GRANTED) {
            osVersion = Build.VERSION.RELEASE;

            if (StatAgent.isDebugModeFlag()) {
                String msg = "OsVersion" + osVersion;
                logDebug("android_osVersion");
            }
        } else {
            if (StatAgent.isDebugModeFlag()) {
            }
        }

        return osVersion;
    }


    public static String getImei(Context ctx) {
        TelephonyManager telephonyManager = (TelephonyManager) ctx
                .getSystemService(Context.TELEPHONY_SERVICE);
        String deviceId;
        try {
            // Without phone permission getDeviceId throws SecurityException; the empty string
            // passed on then means the hash uses only the Android ID and serial number.
            deviceId = telephonyManager.getDeviceId();
        } catch (SecurityException e) {
            deviceId = null;
        }
        return DeviceInfoUtils.getHashedDeviceId(ctx, deviceId == null ? "" : deviceId);
    }

    /**
     * 取得本地上报策略
     *
     * @param context
     * @return
     */
    public static int getReportPolicy(Context context) {
        // Stored as a long under "local_report_policy" in the "QH_SDK_ReportPolicy" store,
        // defaulting to 1, and narrowed to int.
        long reportPolicy = UserDataStore2.getLong2("QH_SDK_ReportPolicy", context, "local_report_policy", Long.valueOf(1L)).longValue();
        return (int) reportPolicy;
    }

    /**
     * 取得应用名称
     *
     * @param context
     * @return
     */
    public static String getAppName(Context context) {
        String appName = "";

        try {
            PackageManager packageManager = context.getPackageManager();
            ApplicationInfo applicationInfo = packageManager
                    .getApplicationInfo(context.getPackageName(), 0);
            // The cast assumes the label is a String; any other CharSequence throws
            // ClassCastException, which the catch turns into an empty string.
            appName = (String) packageManager
                    .getApplicationLabel(applicationInfo);
        } catch (Exception e) {
            if (StatAgent.isDebugModeFlag()) {
            }
            appName = "";
        }

        return appName;
    }

    /**
     * 取得应用的版本名称
     *
     * @param context
     * @return
     */
    public static String getVersionName(Context context) {
        String versionName = "";

        try {
            versionName = context.getPackageManager().getPackageInfo(
                    context.getPackageName(), 0).versionName;

            // A null or empty version name becomes an empty string, so callers never receive null;
            // a lookup failure also keeps the empty string.
            if (versionName == null || versionName.length() <= 0) {
                versionName = "";
            }
        } catch (Exception e) {
            if (StatAgent.isDebugModeFlag()) {
            }
        }

        return versionName;
    }

    public static int getVersionCode(Context context) {
        // Returns 0 for a null context or when the package lookup fails.
        int versionCode = 0;
        if (context == null) {
            return versionCode;
        }
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(
                    context.getPackageName(), 0);
            versionCode = packageInfo.versionCode;
        } catch (Exception e) {
            if (StatAgent.isDebugModeFlag()) {

            }
        }
        return versionCode;
    }

    @SuppressLint("DefaultLocale")
    public static String getNetworkExtraInfo(Context ctx) {
        String extraInfo = "";
        ConnectivityManager connManager =
                (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connManager == null) {
            return extraInfo;
        }
        try {
            NetworkInfo networkInfo = connManager.getActiveNetworkInfo();
            if (networkInfo != null && networkInfo.isAvailable()) {
                // Wi-Fi is detected by type name without regard to case and gives an empty string;
                // otherwise the extra info comes from the mobile NetworkInfo, and a missing mobile
                // entry throws and is caught, giving an empty string.
                if ("wifi".equals(networkInfo.getTypeName().toLowerCase())) {
                    extraInfo = "";
                } else {
                    networkInfo = connManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
                    extraInfo = networkInfo.getExtraInfo();
                }
            } else {
                extraInfo = "";
            }
        } catch (Exception e) {
            e.printStackTrace();
            extraInfo = "";
        }
        return extraInfo;
    }

    public static void stopNetworkService(Context context) {
        // Uses the same explicit NetworkService intent as startNetworkService so the same service
        // is stopped.
        Intent intent = new Intent(context,
                NetworkService.class);
        context.stopService(intent);
    }

    // 不声明受检异常而原样抛出
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The unchecked cast is erased at runtime, so a checked exception escapes as it is; the
        // RuntimeException return type lets callers write "throw sneakyThrow(e)" with no return
        // after it.
        throw (T) thrown;
    }
}
