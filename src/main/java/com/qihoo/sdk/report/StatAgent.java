/*
 * Public entry point of the reporting SDK. Lifecycle and event calls capture timestamps on the
 * caller's thread, then post Runnable tasks to two background loopers: timelyHandler for session
 * work and reportHandler for events and pages. The static instance is created when the class
 * loads, and its constructor starts both threads. Static flags such as initialized, firstReport,
 * reportPending, reportOnNetwork and lastReportTime carry state between these calls and the task
 * classes. collectDeviceInfo builds the session header, whose optional fields are gated by config
 * flags.
 */
package com.qihoo.sdk.report;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import com.qihoo.sdk.report.cache.ReportCacheProxy;
import com.qihoo.sdk.report.common.DeviceInfoUtils;
import com.qihoo.sdk.report.common.JsonUtils;
import com.qihoo.sdk.report.common.NetworkMonitor;
import com.qihoo.sdk.report.common.ReportConfig;
import com.qihoo.sdk.report.common.SessionManager;
import com.qihoo.sdk.report.common.UserDataStore;
import com.qihoo.sdk.report.common.UserDataStore2;
import com.qihoo.sdk.report.config.EventFlags;
import com.qihoo.sdk.report.event.LocationData;
import com.qihoo.sdk.report.network.ReportSender;

import java.util.HashMap;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class StatAgent {

	/**
	 * Only policies 0 and 1 are acted on; any other value is just logged. Going from 0 to 1 starts
	 * the network service and from 1 to 0 stops it. The same value is simply saved again as a
	 * Long.
	 */
	@SuppressLint("InlinedApi")
	public static void setReportPolicy(Context context, int policy) {
		init(context);
		Context ctx = context.getApplicationContext();
		String message = "" + policy;
		DeviceInfoUtils.logDebug("reportType");
		if (policy == 0 || policy == 1) {
			int old = DeviceInfoUtils.getReportPolicy(ctx);
			if (policy == 1 && old == 0) {
				DeviceInfoUtils.startNetworkService(ctx, false);
			} else {
				if (policy == 0 && old == 1) {
					DeviceInfoUtils.stopNetworkService(ctx);
				}
			}
			UserDataStore2.put("QH_SDK_ReportPolicy", ctx, "local_report_policy", (Object) Long.valueOf(policy));
		}
	}

	/**
	 * A single start time and page name are kept, so a second start before the matching end
	 * overwrites the first.
	 */
	public static void onPageStart(Context context, String name) {
		if (!initialized) {
			init(context);
		}
		pageStartTime = System.currentTimeMillis();
		currentPage = name;
		String message = "Start:" + name + "," + pageStartTime;
		DeviceInfoUtils.logDebug("Page");
	}

	static void postPageRefer(Context context, String id, long start, long end) {
		Runnable task = new PageRefererTask(context, id, end, start);
		reportHandler.post(task);
	}

	/**
	 * The start time and context name are taken on the caller's thread so that onPause can pair
	 * them; the task itself gets the application context.
	 */
	public static void onResume(Context context) {
		Context ctx = context.getApplicationContext();
		try {
			sessionStartTime = System.currentTimeMillis();
			currentSessionId = DeviceInfoUtils.getContextName(context);
			String message = "onResume------->" + currentSessionId;
			DeviceInfoUtils.logDebug("Session");
		} catch (Exception e) {
			if (debug) {
				e.printStackTrace();
			}
		}
		Runnable task = new SessionResumeTask(ctx);
		timelyHandler.post(task);
	}

	/**
	 * Example: onPageStart("A") then onPageEnd("B") posts a record for A and then one for B, both
	 * starting at A's start time. Posting A first makes A the referer stored for B.
	 */
	public static void onPageEnd(Context context, String name) {
		long endTime = System.currentTimeMillis();
		String curPage = currentPage;
		long start = pageStartTime;
		String message = "End:" + name + "," + endTime + ",startId=" + curPage;
		DeviceInfoUtils.logDebug("Page");
		if (!name.equalsIgnoreCase(curPage)) {
			postPageRefer(context.getApplicationContext(), curPage, start, endTime);
		}
		postPageRefer(context.getApplicationContext(), name, start, endTime);
	}

	/**
	 * Nothing is posted until onResume has set a start time above 0. The end time stored in
	 * lastReportTime drives SessionResumeTask's timeout check.
	 */
	public static void onPause(Context context) {
		long start = sessionStartTime;
		String sessionId = currentSessionId;

		if (start > 0) {
			long end = System.currentTimeMillis();
			lastReportTime = end;
			Context ctx = context.getApplicationContext();
			SessionManager.saveSessionTime(ctx);
			Runnable task = new DurationTask(ctx, sessionId, start, end);
			timelyHandler.post(task);
		}
	}

	/**
	 * True only when the stored value is exactly 1; a missing value reads as 0.
	 */
	public static boolean isDebugMode(Context context) {
		return UserDataStore.getLong(context, "debugMode", 0L) == 1L;
	}

	public static boolean isBetaVersion(Context ctx) {
		return UserDataStore.getLong(ctx, "betaVersion", 0L) == 1L;
	}

	public static void setDebug(boolean on) {
		debug = on;
	}

	public static boolean isDebugModeFlag() {
		return debug;
	}

	/**
	 * Synchronized and guarded by initialized, so config, sender, cache and the NetworkListener
	 * are set up once. initialized is set even after a step throws, so a failed init is not
	 * retried; the failure is posted as a "dcsdk" event.
	 */
	public static synchronized void init(Context context) {
		if (!initialized) {
			try {
				ReportConfig.loadConfig(context.getApplicationContext());
				ReportSender.initSender(context.getApplicationContext());
				ReportCacheProxy.init(context.getApplicationContext());
				durationTrackEnabled = UserDataStore2.getBoolean2("QH_SDK_UserData", context.getApplicationContext(),
						"activityDurationTrack", Boolean.valueOf(true));
				Context ctx = context.getApplicationContext();
				DeviceInfoUtils.logDebug("QHStatAgent");
				NetworkMonitor.register(ctx.getApplicationContext(), new NetworkListener(ctx));
			} catch (Exception e) {
				recordEvent(context, DeviceInfoUtils.stackTraceToString(e), "dcsdk");
				if (debug) {
					e.printStackTrace();
				}
			}
			initialized = true;
		}
	}

	/**
	 * Creating the instance here runs the constructor during class initialisation, which sets both
	 * handlers. Because those two fields have no initialisers of their own, later field
	 * initialisers do not overwrite them.
	 */
	private static StatAgent instance = new StatAgent();
	static Handler reportHandler;
	private static Handler timelyHandler;
	static boolean durationTrackEnabled = true;
	private static boolean debug = false;
	private static boolean reserved = false;
	private static long sessionStartTime = 0L;
	private static String currentSessionId = null;
	/**
	 * Set by NetworkListener when it queues a ReportTask and cleared by that task.
	 */
	static boolean reportPending = false;
	/**
	 * Set by SessionResumeTask when offline or by setReportOnNetwork; NetworkListener reads it to
	 * decide whether to send on reconnect.
	 */
	static boolean reportOnNetwork = false;
	private static long pageStartTime = 0L;
	private static String currentPage = null;
	/**
	 * Forces the first SessionResumeTask in the process to write a header, whatever the elapsed
	 * time.
	 */
	static boolean firstReport = true;
	static boolean initialized = false;
	static long lastReportTime = 0L;

	private static boolean locationEnabled = true;
	private static String longitude;
	private static String latitude;

	/**
	 * Each handler has its own thread and looper, so session tasks never wait behind event tasks;
	 * tasks on one handler run one at a time, in post order.
	 */
	private StatAgent() {
		HandlerThread reportThread = new HandlerThread("QHStatAgent");
		reportThread.start();
		HandlerThread timelyThread = new HandlerThread("QHStatAgent_Timely");
		timelyThread.start();

		reportHandler = new Handler(reportThread.getLooper());
		timelyHandler = new Handler(timelyThread.getLooper());
	}

	/**
	 * Wraps the JSON in a one-element array under key and sends it directly. The result is
	 * sendDirect's, and SamplingTask uses it to choose the cache fallback.
	 */
	static boolean cacheEvent(Context context, String key, JSONObject json) {
		JSONObject heap = new JSONObject();
		try {
			JSONArray arr = new JSONArray();
			arr.put(json);
			heap.put(key, arr);
			long crash = 0L;
			if (0L > 0L) {
				heap.put("type", crash);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		heap.toString();
		DeviceInfoUtils.logDebug("QHStatAgent");
		return ReportSender.sendDirect(context, heap);
	}

	/**
	 * Does not call init itself; EventReportTask does that on reportHandler. Internal failures
	 * across the SDK come here with label "dcsdk".
	 */
	public static void recordEvent(Context context, String eventName, String label){
		Context ctx = context.getApplicationContext();
		Runnable task = new EventReportTask(ctx, eventName, label);
		reportHandler.post(task);
	}

	/**
	 * Both this and recordEventMap use level L5 and sample type A. This one passes a label and no
	 * map; the other passes a map and no label.
	 */
	public static void recordEventValue(Context context, String eventName, String label, int type, Long value) {
		recordEventFull(context, eventName, label, null, type, value, UploadLevel.L5, SampleType.A);
	}

	public static void recordEventMap(Context context, String key, HashMap extraMap, int type, Long value) {
		recordEventFull(context, key, null, extraMap, type, value, UploadLevel.L5, SampleType.A);
	}

	/**
	 * init runs before posting, so the config used by SamplingTask is already loaded.
	 */
	private static void recordEventFull(Context context, String eventName, String label, HashMap extraMap,
			int type, Long value, UploadLevel level, SampleType dorp) {
		init(context);
		Context ctx = context.getApplicationContext();
		Runnable task = new SamplingTask(ctx, dorp, eventName, label, extraMap, type, value, level);
		reportHandler.post(task);
	}

	public static void setReportOnNetwork(boolean on) {
		reportOnNetwork = on;
	}

	/**
	 * On a JSONException the fields put so far are returned. A null label or refer removes that
	 * key, following org.json put semantics.
	 */
	static JSONObject buildPageObject(String name, long start, long end, long duration, String label,
			String refer, long depth) {
		JSONObject json = new JSONObject();
		try {
			json.put("start_millis", start);
			json.put("end_millis", end);
			json.put("duration", duration);
			json.put("activities", name);
			json.put("label", label);
			json.put("referer", refer);
			JsonUtils.putIntoNested(json, "depths", depth);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return json;
	}

	// Constant names are passed to the sampling configuration lookup.
	public enum SampleType {
		A, B
	}

	// Constant names are stored as strings and restored with valueOf.
	public enum UploadLevel {
		L1, L5, L9
	}

	public enum PageLevel {
		Page
	}

	/**
	 * A null limiter counts as every flag unset, so without config only preferLocal adds the
	 * optional fields.
	 */
	private static boolean flagSet(EventFlags limiter, int flag) {
		return limiter != null && limiter.isFlagSet(flag);
	}

	/**
	 * Each optional field is added when its config flag is set or preferLocal is true, while the
	 * rest are always added. Example: a null limiter with preferLocal false gives "limit":"isnull"
	 * and none of mo, ma, im, cp, bo, op, co, mf, br, la, tag, u, lt or lo.
	 */
	public static JSONObject collectDeviceInfo(final Context context, boolean preferLocal) {
		Context ctx = context.getApplicationContext();
		TelephonyManager tpm = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
		WifiManager wifiManager = (WifiManager) ctx.getSystemService(Context.WIFI_SERVICE);
		WindowManager wm = (WindowManager) ctx.getSystemService(Context.WINDOW_SERVICE);
		DisplayMetrics dm = new DisplayMetrics();
		wm.getDefaultDisplay().getMetrics(dm);

		JSONObject header = new JSONObject();
		try {
			EventFlags limiter = ReportConfig.getItemLimiter(ctx);
			if (null == limiter) {
				JsonUtils.putIntoNested(header, "limit", "isnull");
			}
			// Stays empty when there is no telephony service or the call throws; m1 and m2 are
			// derived from it whether or not flag 9 lets the raw value in.
			String imei = "";
			try {
				if (tpm != null && tpm.getDeviceId() != null) {
					imei = tpm.getDeviceId();
				}
			} catch (Exception e) {
			}
			String operator = "";
			try {
				if (tpm != null) {
					operator = tpm.getSimOperator();
				} else {
					operator = null;
				}
			} catch (Exception e) {
			}
			if (flagSet(limiter, 0) || preferLocal) {
				JsonUtils.putSafe(header, "mo", (Object) android.os.Build.MODEL);
			}
			JsonUtils.putSafe(header, "vc", Integer.valueOf(DeviceInfoUtils.getVersionCode(ctx)));
			if (flagSet(limiter, 7) || preferLocal) {
				try {
					JsonUtils.putSafe(header, "ma", (Object) wifiManager.getConnectionInfo().getMacAddress());
				} catch (Exception e) {
				}
			}
			JsonUtils.putSafe(header, "sv", (Object) "1.2.2");
			header.put("tt",  ReportSender.getSendCount(ctx));
			header.put("ti",  DeviceInfoUtils.generateId());
			header.put("os", "android");
			header.put("sc", dm.widthPixels + "x" + dm.heightPixels);
			header.put("ov",  DeviceInfoUtils.getOsVersion(ctx));
			if (flagSet(limiter, 9) || preferLocal) {
				header.put("im", imei);
			}
			header.put("m1",  DeviceInfoUtils.hashString(imei));
			if (flagSet(limiter, 13) || preferLocal) {
				header.put("cp", DeviceInfoUtils.getCpuInfo());
			}

			header.put("m2",  DeviceInfoUtils.getHashedDeviceId(ctx, imei));
			header.put("sn", 0);
			header.put("ls", UserDataStore.getLong(ctx, "TotalSession", 0L));
			header.put("ts", UserDataStore.getLong(ctx, "TodaySession", 0L));
			header.put("vn",  DeviceInfoUtils.getVersionName(ctx));

			if (flagSet(limiter, 3) || preferLocal) {
				header.put("bo", android.os.Build.BOARD);
			}
			header.put("ct", System.currentTimeMillis());

			if (flagSet(limiter, 1) || preferLocal) {
				header.put("op",  DeviceInfoUtils.getOperatorName(operator));
			}

			if (flagSet(limiter, 2) || preferLocal) {
				header.put("co", Locale.getDefault().getCountry());
			}
			header.put("n",  DeviceInfoUtils.getAppName(ctx));
			header.put("ne",  DeviceInfoUtils.getNetworkExtraInfo(ctx));
			if (flagSet(limiter, 5) || preferLocal) {
				header.put("mf", android.os.Build.MANUFACTURER);
			}
			header.put("lv",  DeviceInfoUtils.getVersionName(ctx));
			if (flagSet(limiter, 4) || preferLocal) {
				header.put("br", android.os.Build.BRAND);
			}
			if (flagSet(limiter, 10) || preferLocal) {
				header.put("la", Locale.getDefault().getLanguage());
			}

			header.put("ch",  DeviceInfoUtils.getChannel(ctx));
			header.put("pa", ctx.getPackageName());
			header.put("k",  DeviceInfoUtils.getAppKey(ctx));
			if (flagSet(limiter, 8) || preferLocal) {
				header.put("tag", UserDataStore.getString(ctx, "tag", null));
			}
			if (flagSet(limiter, 6) || preferLocal) {
				header.put("u", UserDataStore.getString(ctx, "uid", null));
			}
			// Latitude needs flag 15 and longitude flag 14. Stored coordinates are used only when
			// both are present; otherwise DeviceInfoUtils.getLocation is asked, passing
			// locationEnabled.
			if (flagSet(limiter, 14) || flagSet(limiter, 15) || preferLocal) {
				if (longitude != null && latitude != null) {
					if (flagSet(limiter, 15) || preferLocal) {
						header.put("lt", latitude);
					}
					if (flagSet(limiter, 14) || preferLocal) {
						header.put("lo", longitude);
					}
				} else {
					LocationData location = DeviceInfoUtils.getLocation(ctx, locationEnabled);
					if (flagSet(limiter, 15) || preferLocal) {
						header.put("lt", location.latitude);
					}
					if (flagSet(limiter, 14) || preferLocal) {
						header.put("lo", location.longitude);
					}
				}
			}
			JsonUtils.putIntoNested(header, "sf", ReportConfig.getDeviceId(ctx));
			JsonUtils.putIntoNested(header, "tz", ReportConfig.getTimezoneOffsetHours());
		} catch (Exception e) {
			recordEvent(ctx, DeviceInfoUtils.stackTraceToString(e), "dcsdk");
			e.printStackTrace();
		}

		return header;
	}
}
