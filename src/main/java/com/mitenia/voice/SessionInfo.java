/*
 * Holds the chat session's identity, server addresses and display settings as static fields shared
 * across the app. Three helpers fill values that may be missing. currentTimestamp gives the
 * current time in milliseconds truncated to whole seconds. getDeviceId falls back to that
 * timestamp when the telephony lookup throws. loadSiteId returns the site id from the "XNSP" local
 * cache, or reads it once from a bundled asset and stores it in the cache for later calls.
 */
package com.mitenia.voice;

import android.content.Context;
import android.graphics.Bitmap;
import android.telephony.TelephonyManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public final class SessionInfo {
    public static String userId = null;
    public static String visitorId = null;
    public static String userName = null;
    public static String deviceId = null;
    public static String appKey = null;
    public static String token = null;
    public static String groupId = null;
    public static String nickName = null;
    public static String serverHost = null;
    public static String language = null;
    public static String serviceHandle = null;
    public static String phone = null;
    public static String email = null;
    public static String agentServer = null;
    public static String trailServer = null;
    public static String historyServer = null;
    public static String imMqttServer = null;
    public static String t2dMqttServer = null;
    public static String tchatMqttServer = null;
    public static Boolean connected = true;
    public static Bitmap avatar = null;
    public static Bitmap logo;
    public static boolean visible = true;
    public static boolean soundOn = true;
    static int siteIdState = -1;

    /**
     * Formatting and then parsing with a seconds-only pattern drops the milliseconds: a time of
     * 12:00:00.750 comes back ending in 000. The result is that epoch-millisecond value as a
     * decimal string.
     */
    public static String currentTimestamp() throws ParseException {
        Date now = new Date();
        SimpleDateFormat fmt = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
        Date parsed = fmt.parse(fmt.format(now));
        return new StringBuilder(String.valueOf(parsed.getTime())).toString();
    }

    /**
     * If the telephony lookup throws, including when the service is missing or the permission is
     * not granted, the truncated timestamp is used instead. If that also fails, the result is
     * null.
     */
    public static String getDeviceId(Context context) {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String id;
        try {
            id = tm.getDeviceId();
        } catch (Exception e) {
            try {
                id = currentTimestamp();
            } catch (Exception timestampError) {
                id = null;
            }
        }
        return id;
    }

    public static String loadSiteId(Context context) {
        LocalCache cache = LocalCache.getInstance(context, "XNSP");
        String siteId = cache.get("siteid");
        // 0 means the cache already had a value and is returned as is; -1 selects the asset read
        // below.
        siteIdState = siteId != null ? 0 : -1;
        switch (siteIdState) {
            case -1:
                // Reads the asset named "sdk" line by line and joins the lines with no separator,
                // so the marker can be found even when it spans a line break.
                try (InputStream is = context.getResources().getAssets().open("sdk");
                     InputStreamReader isr = new InputStreamReader(is);
                     BufferedReader br = new BufferedReader(isr)) {
                    String content = "";
                    while (true) {
                        String line = br.readLine();
                        if (line == null) {
                            break;
                        }
                        content = new StringBuilder(String.valueOf(content)).append(line).toString();
                    }
                    // Takes the text from "siteid[" up to the first "]", then drops the
                    // 7-character prefix. Example: "a siteid[123] b" gives "siteid[123", then
                    // "123". If either marker is absent, substring throws an unchecked exception
                    // that the IOException handler does not catch.
                    String extracted = content.substring(content.indexOf("siteid["), content.indexOf("]"));
                    siteId = extracted.substring(7);
                    // Stored so later calls find it in the cache and skip the asset. On an
                    // IOException nothing is stored and null is returned.
                    cache.put("siteid", siteId);
                } catch (IOException e) {
                }
                break;
            case 0:
                break;
        }
        return siteId;
    }
}
