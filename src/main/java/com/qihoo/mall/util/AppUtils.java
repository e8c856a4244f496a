/*
 * Static Android helpers for screen metrics and dp conversion, price and date formatting, manifest
 * metadata and version lookups, a device fingerprint, network-type detection and a WeChat install
 * check. getDeviceId is the only method that combines others: it joins telephony, settings and the
 * reflected serial, then hashes the result with md5. The version, metadata, serial, hash and
 * device-id lookups catch their exceptions, print them and return a fallback (null, 0, an empty
 * string or a default channel) instead of throwing.
 */
package com.qihoo.mall.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.widget.AbsListView;

import java.lang.reflect.Method;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

/**
 * 應用工具類
 */
public final class AppUtils {
    
    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }
    
    public static int getScreenHeight(Context context) {
        return context.getResources().getDisplayMetrics().heightPixels;
    }
    
    /**
     * Rounds to the nearest pixel by adding 0.5 before the int cast. For example, 3dp at density
     * 1.5 gives 4.5 + 0.5 = 5 px.
     */
    public static int dip2px(Context context, float dpValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dpValue * scale + 0.5f);
    }
    
    /**
     * Reads the ro.serialno system property through the hidden SystemProperties class via
     * reflection. Returns null if the class or method can't be reached.
     */
    private static String getSerialNumber() {
        String serial = null;
        
        try {
            Class<?> c = Class.forName("android.os.SystemProperties");
            Method get = c.getMethod("get", String.class);
            serial = (String) get.invoke(c, "ro.serialno");
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        
        return serial;
    }
	
    /**
     * Always prints two decimals, but the integer part is optional: 5 gives 5.00 and 0.5 gives
     * .50.
     */
    public static String formatPrice(double price){
	    	DecimalFormat df=new DecimalFormat("#.00"); 
	    	String result=df.format(price);
    	return result;
    }
    /**
     * 格式化时间
     */
    public static String formatDateTime(long timerInLong){
    	String timeText = "time:"+timerInLong;
    	// Neither time zone nor locale is set, so the device defaults apply.
    	SimpleDateFormat format=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    	Date date=new Date(timerInLong);
    	String result=format.format(date);
    	return result;
    }
    public static String formatDate(long timerInLong){
    	String timeText = "time:"+timerInLong;
    	// Year, month and day, zero-padded and separated by dots, in the device's default time
    	// zone.
    	SimpleDateFormat format=new SimpleDateFormat("yyyy.MM.dd");
    	Date date=new Date(timerInLong);
    	String result=format.format(date);
    	return result;
    }
    
    /**
     * Reads one entry from the application's manifest meta-data. Returns null when the key is
     * absent or the lookup throws, which includes an app with no meta-data bundle.
     */
    private static String getMetaDataString(Context context, String key) {
        String data = null;
        
        try {
            ApplicationInfo applicationInfo = context.getPackageManager().getApplicationInfo(
                    context.getPackageName(), PackageManager.GET_META_DATA);
            Bundle metaData = applicationInfo.metaData;
            Object temp = metaData.get(key);
            data = (temp == null) ? null : temp.toString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        
        return data;
    }

    /**
     * After 100 ms, turns stack-from-bottom on and then off, leaving the list at its default top
     * stacking. new Handler() binds to the calling thread's Looper, so the call must come from a
     * thread that has one.
     */
    public static void refreshListView(final AbsListView listView) {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!listView.isStackFromBottom()) {
                    listView.setStackFromBottom(true);
                }
                listView.setStackFromBottom(false);
            }
        }, 100);
    }
    
    public static boolean isNullOrEmpty(String string) {
        // Also treats the literal string "null" as empty, matched case-sensitively.
        // StringUtils.isBlankOrNull ignores case and also accepts "(null)".
        return TextUtils.isEmpty(string) || "null".equals(string);
    }
    
    /**
     * Returns the MD5 digest as lower-case hex: each of the 16 bytes becomes two characters,
     * giving 32 in total. Returns an empty string if MD5 is unavailable.
     */
    private static String md5(String string) {
        byte[] hash;
        try {
            hash = MessageDigest.getInstance("MD5").digest(string.getBytes());
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            return "";
        }
        StringBuffer hex = new StringBuffer(64);
        for (int i = 0; i < hash.length; i++) {
            // Pads single-digit bytes so the width stays fixed; for example, 0x0a becomes "0a"
            // rather than "a".
            if (((int) hash[i] & 0xff) < 0x10)
                hex.append("0");
            hex.append(Integer.toHexString((int) hash[i] & 0xFF));
        }
        return hex.toString();
    }
    
    /**
     * Returns null if the own-package lookup fails.
     */
    public static String getVersionName(Context context) {
        String versionName = null;
        try {
            PackageManager mPackageManager = context.getPackageManager();
            PackageInfo mPackageInfo;
            mPackageInfo = mPackageManager.getPackageInfo(context.getPackageName(), 0);
            versionName = mPackageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return versionName;
    }
    
    /**
     * Returns 0 if the own-package lookup fails.
     */
    public static int getVersionCode(Context context) {
        int versionCode = 0;
        try {
            PackageManager manager = context.getPackageManager();
            PackageInfo info = manager.getPackageInfo(context.getPackageName(), 0);
            versionCode = info.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return versionCode;
    }
    
    /**
     * Concatenates the IMEI (empty when unavailable), the Android ID and the serial, then hashes
     * them into a 32-character hex string. A null serial is appended as the text null, and any
     * exception yields an empty string.
     */
    public static String getDeviceId(Context context) {
        try {
            TelephonyManager tm = (TelephonyManager) context
                    .getSystemService(Context.TELEPHONY_SERVICE);
            String imei = (tm == null) ? "" : tm.getDeviceId() == null ? "" : tm.getDeviceId();
            String androidId = Settings.System.getString(context.getContentResolver(),
                    Settings.Secure.ANDROID_ID);
            String serial = getSerialNumber();
            return md5(imei + androidId + serial);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }
    
    public static String getChannel(Context context) {
        // Falls back to QH_0000 when the QHOPENSDK_CHANNEL meta-data entry is missing or can't be
        // read.
        String channel = getMetaDataString(context, "QHOPENSDK_CHANNEL");
        
        channel = (channel == null) ? "QH_0000" : channel;
        
        return channel;
    }
    
    /**
     * Returns WIFI, 2G, 3G, 4G, or UNKNOWN for unlisted mobile subtypes. Returns null when no
     * network is connected or the connected one is neither Wi-Fi nor mobile.
     */
    public static String getNetworkType(Context context) {
        String netType = null;
        ConnectivityManager manager = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        
        if (info != null && info.isConnected()) {
            switch (info.getType()) {
                case ConnectivityManager.TYPE_WIFI:
                    netType = "WIFI";
                    break;
                case ConnectivityManager.TYPE_MOBILE:
                    switch (info.getSubtype()) {
                        case TelephonyManager.NETWORK_TYPE_GPRS:
                        case TelephonyManager.NETWORK_TYPE_EDGE:
                        case TelephonyManager.NETWORK_TYPE_CDMA:
                        case TelephonyManager.NETWORK_TYPE_1xRTT:
                        case TelephonyManager.NETWORK_TYPE_IDEN:
                            netType = "2G";
                            break;
                        case TelephonyManager.NETWORK_TYPE_UMTS:
                        case TelephonyManager.NETWORK_TYPE_EVDO_0:
                        case TelephonyManager.NETWORK_TYPE_EVDO_A:
                        case TelephonyManager.NETWORK_TYPE_EVDO_B:
                        case TelephonyManager.NETWORK_TYPE_HSDPA:
                        case TelephonyManager.NETWORK_TYPE_HSUPA:
                        case TelephonyManager.NETWORK_TYPE_HSPA:
                        case TelephonyManager.NETWORK_TYPE_HSPAP:
                        case TelephonyManager.NETWORK_TYPE_EHRPD:
                            netType = "3G";
                            break;
                        case TelephonyManager.NETWORK_TYPE_LTE:
                            netType = "4G";
                            break;
                        default:
                            netType = "UNKNOWN";
                            break;
                    }
                    
            }
        }
        
        return netType;
    }

    /**
     * Scans every installed package for the WeChat package name, so the cost grows with the number
     * of installed apps.
     */
    public static boolean isWeixinInstalled(Context context) {
        PackageManager packageManager = context.getPackageManager();
        List<PackageInfo> pinfo = packageManager.getInstalledPackages(0);
        for (int i = 0; i < pinfo.size(); i++) {
            if (pinfo.get(i).packageName.equals("com.tencent.mm")) {
                return true;
            }
        }
        return false;
    }

}
