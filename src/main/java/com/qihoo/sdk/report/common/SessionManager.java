/*
 * Keeps the current session in shared preferences and starts a new one after inactivity. A
 * one-permit semaphore serialises access to the stored session JSON and id. refreshSession
 * compares now with the saved time. Past the configured timeout, it terminates and reports the old
 * session, stores a new one with a fresh id, and updates the total and daily session counters.
 * After more than ten seconds it only resets traffic baselines. recordActivity adds time to the
 * stored session, and saveSessionTime stamps the time that refreshSession checks.
 */
package com.qihoo.sdk.report.common;

import android.content.Context;

import com.qihoo.sdk.report.StatAgent;
import com.qihoo.sdk.report.cache.ReportCacheProxy;

import java.util.concurrent.Semaphore;

import org.json.JSONObject;

public final class SessionManager {
	
	
	/**
	 * One permit: while one method holds it, others block in acquire. Each finally releases only
	 * when no permit is left, so a path whose acquire failed never adds a second permit.
	 */
	private static Semaphore lock = new Semaphore(1);
	
    public static String getSessionId(Context con) {
    	String ret = "";
        try{
        	lock.acquire();
        	ret = UserDataStore.getStringWithName("QH_SDK_sessionID", con, "session_id", null);
        	// A missing id is returned as "" rather than null.
        	if(ret == null){
        		ret = "";
        	}
        }catch(Exception e){
        	StatAgent.recordEvent(con, DeviceInfoUtils.stackTraceToString(e), "dcsdk");
        	e.printStackTrace();
        }finally{
        	if(lock.availablePermits() == 0){
        		lock.release();
        	}
        }
        return ret;
    }

    public static void recordActivity(Context con, String name, long duration) {
    	// loadSession takes the lock itself, so the session is read here while this method holds it.
    	try{
    		lock.acquire();
    		SessionInfo session = readSession(con);
        if (session != null) {
            session.addActivity(con, name, duration);
            // Saved in the full toString form so the baselines and pause time survive the next
            // load. If no session is stored, nothing is recorded.
            UserDataStore.putStringWithName("QH_SDK_sessionID", con, "session_json", session.toString());
            String setSessionValueMsg = session.toString();
            DeviceInfoUtils.logDebug("Session");
        }
    	}catch(Exception e){
    		StatAgent.recordEvent(con, DeviceInfoUtils.stackTraceToString(e), "dcsdk");
    		e.printStackTrace();
    	}finally{
    		if(lock.availablePermits() == 0){
    			lock.release();
    		}
    	}
    }

    public static boolean refreshSession(Context con) {
    	boolean ret = true;
    	long today_number = 1;
        long currentTimeMillis = System.currentTimeMillis();
        // A saved time of 0, meaning none yet, makes the first call exceed the timeout.
        long saveTimeMillis = UserDataStore2.getLong2("QH_SDK_sessionID", con.getApplicationContext(), "session_save_time", (long) 0);
        String preSessionTimeMsg = "上次会话时间为" + saveTimeMillis;
        DeviceInfoUtils.logDebug("Session");
        if (currentTimeMillis - saveTimeMillis > ReportConfig.getSessionTimeout(con)) {
        	SessionInfo session;
        	try{
        		// loadSession takes and releases the lock itself, so it must run before the
        		// acquire here; after it, the single permit would already be taken.
        		session = loadSession(con);
        		lock.acquire();
        		// The save time is re-read under the lock. If another thread started a session
        		// since the first check, this returns false and finally releases the permit.
        		if (currentTimeMillis - UserDataStore2.getLong2("QH_SDK_sessionID", con.getApplicationContext(), "session_save_time", (long) 0) <= ReportConfig.getSessionTimeout(con)) {
        			return false;
        		}
        		String timeOutMsg = "Session已超时" + (currentTimeMillis - saveTimeMillis) + "毫秒，生成新Session，SessionContinueMillis=" + ReportConfig.getSessionTimeout(con);
        		DeviceInfoUtils.logDebug("Session");
        		if (session != null) {
        			if(!session.isSessionIdEmpty()){
        				// Only a session with an id is terminated. It is reported in the short
        				// toJson(false) form only when item-limiter flag 12 is set.
        				session.terminate(con);
        				if (ReportConfig.getItemLimiter(con).isFlagSet(12)) {
        					String sendSessionMsg = session.toJson(false).toString();
        					DeviceInfoUtils.logDebug("Session");
        					ReportCacheProxy.reportTerminate(con, session.toJson(false));
        					// The network service starts at once only in debug mode with a
        					// network; otherwise the report waits.
        					if (StatAgent.isDebugMode(con) && DeviceInfoUtils.isNetworkAvailable(con)) {
        						DeviceInfoUtils.startNetworkService(con, true);
        					} else {
        						String waitTimeMsg = session.toString();
        						DeviceInfoUtils.logDebug("Session");
        					}
        				}
        			}
        		}
        		String appKey = DeviceInfoUtils.getAppKey(con);
        		session = new SessionInfo(con);
        		// The new id is the MD5 of the app key followed by the current time string.
        		String md5 = Md5Utility.md5(appKey + DeviceInfoUtils.getCurrentTime());
        		session.setSessionId(md5);
        		UserDataStore.putStringWithName("QH_SDK_sessionID", con, "session_json", session.toString());
        		UserDataStore.putStringWithName("QH_SDK_sessionID", con, "session_id", md5);
        		// Stamping now keeps the next calls within the timeout in this new session.
        		saveSessionTime(con);
        		UserDataStore.removeUserData(con, "prePage");
        		UserDataStore.removeUserData(con, "PageDepths");
        		long totalSession = UserDataStore.getLong(con, "TotalSession", (long) 0);
        		long todaySession = UserDataStore.getLong(con, "TodaySession", (long) 0);
        		long totalSession_number = totalSession + 1;
        		// The first session on a new date stores the date and keeps today_number at 1;
        		// later ones add one. TodaySession 3 on the same day becomes 4, and resets to 1
        		// the next day. TotalSession always grows by one.
        		if (!TimeCache.isSameDay(con, TimeCache.TimeKey.TodayNumber.name())) {
        			TimeCache.setCurrentDate(con, TimeCache.TimeKey.TodayNumber.name());
        		} else {
        			today_number = todaySession + 1;
        		}
        		UserDataStore.putLong(con, "TotalSession", totalSession_number);
        		UserDataStore.putLong(con, "TodaySession", today_number);
        	}catch(Exception e){
        		StatAgent.recordEvent(con, DeviceInfoUtils.stackTraceToString(e), "dcsdk");
        		e.printStackTrace();
        		// Any exception makes refreshSession return false.
        		return !ret;
        	}finally{
        		if(lock.availablePermits() == 0){
          		  lock.release();
          		}
        	}
        	return ret;
        } else if (currentTimeMillis - saveTimeMillis > 1000 * 10) {
            String msg = "Session已重新记录当前流量，time=" + (currentTimeMillis - saveTimeMillis);
            DeviceInfoUtils.logDebug("Session");
            SessionInfo session = loadSession(con);
            if (session != null) {
            	if(!session.isSessionIdEmpty()){
            		session.refreshTraffic(con);
            	}
            }
        }

        // False means no new session was started.
        return false;
    }

    public static JSONObject getSessionJson(Context con) {
        // Returns the short form, or null when no session is stored or its id is empty.
        SessionInfo session = loadSession(con);
        if (session != null) {
        	if(!session.isSessionIdEmpty()){
        		return session.toJson(false);
        	}
        }
        return null;
    }

    public static void saveSessionTime(Context con) {
        try {
            long currentTimeMillis = System.currentTimeMillis();
            UserDataStore2.put("QH_SDK_sessionID", con.getApplicationContext(), "session_save_time", currentTimeMillis);
            String msg = "更新会话时间为" + currentTimeMillis;
            DeviceInfoUtils.logDebug("Session");
        } catch (Exception e) {
            if (StatAgent.isDebugModeFlag()) {
            	e.printStackTrace();
            }
        }
    }

    /**
     * Takes and releases the lock itself; code already holding it must call readSession instead.
     */
    private static SessionInfo loadSession(Context con) {
        SessionInfo sessionInfo = null;
        try{
        	lock.acquire();
        	sessionInfo = readSession(con);
        }catch(Exception e){
        	StatAgent.recordEvent(con, DeviceInfoUtils.stackTraceToString(e), "dcsdk");
        	e.printStackTrace();
        }finally{
        	if(lock.availablePermits() == 0){
      		  lock.release();
      		}
        }
        return sessionInfo;
    }

    /** The stored session, or null when none is stored. The caller holds the lock. */
    private static SessionInfo readSession(Context con) {
        String json = UserDataStore.getStringWithName("QH_SDK_sessionID", con, "session_json", null);
        return json != null ? new SessionInfo(con, json) : null;
    }
}
