/*
 * Holds one usage session: its id, total time per activity, create, pause and terminate times, and
 * network traffic totals. Traffic is counted as deltas from baseline counters read through
 * DeviceInfoUtils.getTrafficStats. A session starts fresh or is rebuilt from the JSON written by
 * toString, which includes the baselines and pause time that toJson(false) leaves out. addActivity
 * adds time and the traffic since the baseline, then moves the baseline; terminate sets the end
 * time and adds the final traffic delta.
 */
package com.qihoo.sdk.report.common;

import android.content.Context;
import android.text.TextUtils;

import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public final class SessionInfo {
    private String sessionId;
    /**
     * Raw map from activity name to a Long total duration, filled from JSON or by addActivity.
     */
    private HashMap activityCounts;
    private long pauseTime;
    private long createTime;
    private long terminateTime;
    private long downTraffic;
    private long upTraffic;
    private long beginDownTraffic;
    private long beginUpTraffic;

    public SessionInfo(Context context) {
        this.activityCounts = new HashMap();
        this.reset(context);
    }

    public SessionInfo(Context context, String sessionJson) {
        try {
            // activityCounts is still null here, so reset allocates it. reset runs first so that
            // every optional JSON field missing below keeps a fresh default.
            this.reset(context);
            JSONObject o = new JSONObject(sessionJson);
            // "session", "createTime", "terminateTime" and "activity" are required. If any is
            // missing or malformed, the catch leaves a partly filled session instead of throwing.
            this.sessionId = o.getString("session");
            this.createTime = o.getLong("createTime");
            this.terminateTime = o.getLong("terminateTime");
            if(o.has("pauseTime")){
            	this.pauseTime = o.getLong("pauseTime");
            }else{
            	// Without a stored pause time, the session counts as paused when it was created.
            	this.pauseTime = this.createTime;
            }
            if(o.has("dntr")){
            	this.downTraffic = o.getLong("dntr");
            }
            if(o.has("uptr")){
            	this.upTraffic = o.getLong("uptr");
            }
            if(o.has("beginDntr")){
            	this.beginDownTraffic = o.getLong("beginDntr");
            }
            if(o.has("beginUptr")){
            	this.beginUpTraffic = o.getLong("beginUptr");
            }
            JSONObject activities = o.getJSONObject("activity");
            Iterator itr = activities.keys();
            while (itr.hasNext()) {
                String key = itr.next().toString();
                long count = activities.getLong(key);
                this.activityCounts.put(key, count);
            }
        } catch (JSONException jsone) {
            jsone.printStackTrace();
        }
    }

    private void reset(Context context) {
        if (this.activityCounts == null) {
        	this.activityCounts = new HashMap();
        } else {
            this.activityCounts.clear();
        }
        this.downTraffic = 0;
        this.upTraffic = 0;
        this.createTime = System.currentTimeMillis();
        this.pauseTime = System.currentTimeMillis();
        // The current device counters become the baselines, so traffic is counted from this
        // moment.
        HashMap trafficStats = DeviceInfoUtils.getTrafficStats(context);
        this.beginDownTraffic = (Long)trafficStats.get("dn");
        this.beginUpTraffic = (Long)trafficStats.get("up");
    }

    /**
     * With true, the output adds the baselines and pauseTime that the JSON constructor needs to
     * restore the session. With false, it gives the shorter form used for reporting.
     */
    public final JSONObject toJson(boolean executedByToString) {
        JSONObject activityJsonObject = new JSONObject();
        JSONObject sessionJsonObject = new JSONObject();
        Iterator iterator = this.activityCounts.keySet().iterator();

        try {
            while (iterator.hasNext()) {
                String e = (String) iterator.next();
                activityJsonObject.put(e, this.activityCounts.get(e));
            }
            sessionJsonObject.put("session", this.sessionId);
            sessionJsonObject.put("dntr", this.downTraffic);
            sessionJsonObject.put("uptr", this.upTraffic);
            if(executedByToString){
            	sessionJsonObject.put("beginDntr", this.beginDownTraffic);
            	sessionJsonObject.put("beginUptr", this.beginUpTraffic);
            	sessionJsonObject.put("pauseTime", this.pauseTime);
            }
            sessionJsonObject.put("createTime", this.createTime);
            sessionJsonObject.put("terminateTime", this.terminateTime);
            sessionJsonObject.put("activity", activityJsonObject);
        } catch (JSONException jsone) {
            jsone.printStackTrace();
        }

        return sessionJsonObject;
    }

    /**
     * Moves the baselines to the current counters without adding anything, so traffic since the
     * previous baseline is dropped from the totals.
     */
    public final void refreshTraffic(Context context) {
    	HashMap trafficStats = DeviceInfoUtils.getTrafficStats(context);
    	this.beginDownTraffic = (Long)trafficStats.get("dn");
    	this.beginUpTraffic = (Long)trafficStats.get("up");
    }

    public final void addActivity(Context context, String activity, long duration) {
    	this.pauseTime = System.currentTimeMillis();
        if (this.activityCounts.containsKey(activity)) {
        	this.activityCounts.put(activity, (Long)this.activityCounts.get(activity) + duration);
        } else {
        	this.activityCounts.put(activity, duration);
        }
        HashMap trfficStats = DeviceInfoUtils.getTrafficStats(context);
        Long downTrf = (Long)trfficStats.get("dn");
        Long upTrf = (Long)trfficStats.get("up");
        
        long downTrfTmp = downTrf - beginDownTraffic;
        long upTrfTmp = upTrf - beginUpTraffic;
        // A negative delta means the counters went backwards since the baseline. Then nothing is
        // added and the current values become the baseline: baseline 5000 and current 300 leave
        // the totals unchanged. With baseline 1000 and current 1500, 500 is added.
        if(downTrfTmp < 0 || upTrfTmp < 0){
        	this.refreshTraffic(context);
        }else{
        	this.downTraffic += (downTrf - this.beginDownTraffic);
            this.upTraffic += (upTrf - this.beginUpTraffic);
        }

        this.beginDownTraffic = downTrf;
        this.beginUpTraffic = upTrf;
    }

    public final void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

	public final boolean isSessionIdEmpty() {
		if(TextUtils.isEmpty(this.sessionId)){
			return true;
		}
		return false;
	}


    public final void terminate(Context context) {
    	// reset and addActivity set pauseTime, so the end time is normally the last activity, not
    	// now. Only a zero or negative value, which can come from JSON, uses the clock.
    	if(this.pauseTime > 0){
    		this.terminateTime = this.pauseTime;
    	}else{
    		this.terminateTime = System.currentTimeMillis();
    	}
        HashMap trfficStats = DeviceInfoUtils.getTrafficStats(context);
        long downTrf = (Long)trfficStats.get("dn");
        long upTrf = (Long)trfficStats.get("up");
        // The final delta is added, but the baselines stay where they are.
        this.downTraffic += (downTrf - this.beginDownTraffic);
        this.upTraffic += (upTrf - this.beginUpTraffic);
    }

    @Override
    public final String toString() {
        return this.toJson(true).toString();
    }
}
