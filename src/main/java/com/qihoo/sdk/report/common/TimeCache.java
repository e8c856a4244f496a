/*
 * Stores timestamps and calendar days in UserDataStore under caller-chosen keys, usually TimeKey
 * names. It answers whether an interval has passed or a stored day is today. setCurrentDate writes
 * the day of the year under the key and the year under the key plus "Year", which is what
 * isSameDay reads back.
 */
package com.qihoo.sdk.report.common;

import android.content.Context;

import java.util.Calendar;

public final class TimeCache {
	
    public static enum TimeKey {
        SurvivalSendTime, SurvivalSendDate, SurvivalSaveDate, LastSendDate, TodayNumber, ControlUpdateTime
    }
    
    public static void recordTime(Context con, String key) {
        UserDataStore.putLong(con, key, System.currentTimeMillis());
    }
    
    public static boolean isIntervalElapsed(Context con, String key, long interval) {  // 间隔时间 interval 为秒
        long saveTimeMillis = UserDataStore.getLong(con, key, (long) 0);
        long elapsedTime = System.currentTimeMillis() - saveTimeMillis;
        String infoMsg = "checkInterval:" + key + "," + elapsedTime / 1000 + "-" + interval;
        DeviceInfoUtils.logDebug("TimeCache");
        // Elapsed time is cut to whole seconds: 59,999 ms counts as 59, so an interval of 60 has
        // not passed. A key never recorded reads 0, so any reasonable interval counts as passed.
        if ((elapsedTime / 1000) >= interval) {
            return true;
        } else {
            return false;
        }
    }
    
    /**
     * Compares the day of year, and the year when one is stored, against the values from
     * setCurrentDate.
     */
    public static boolean isSameDay(Context con, String key) {
        long saveTimeDate = UserDataStore.getLong(con, key, (long) 0);
        Calendar calendar = Calendar.getInstance();
        long currentDay = calendar.get(Calendar.DAY_OF_YEAR);
        long saveYear = UserDataStore.getLong(con, key + "Year", (long) 0);
        long currentYear = calendar.get(Calendar.YEAR);
        String infoMsg = "checkDateIsSame:" + key + "," + currentDay + "-" + saveTimeDate;
        DeviceInfoUtils.logDebug("TimeCache");
        // A stored year of 0, meaning none was written, matches any year. An unset key reads day
        // 0, which DAY_OF_YEAR never returns, so the result is false.
        if (currentDay == saveTimeDate && (saveYear == 0 || saveYear == currentYear)) {
            return true;
        } else {
            return false;
        }
    }
    
    public static void setCurrentDate(Context con, String key) {
        Calendar calendar = Calendar.getInstance();
        long currentDay = calendar.get(Calendar.DAY_OF_YEAR);
        String infoMsg = "setCurrentDate:" + key + "," + currentDay;
        DeviceInfoUtils.logDebug("TimeCache");
        UserDataStore.putLong(con, key, currentDay);
        UserDataStore.putLong(con, key + "Year", (long) calendar.get(Calendar.YEAR));
    }
}
