/*
 * Downloads this app's reporting configuration over HTTP, parses the JSON into flag, sampling,
 * network and per-event sections, and writes them into ReportConfig and ReportCacheProxy.
 * updateConfig is the entry point: it is throttled through TimeCache, builds the request URL and
 * hands a 2xx body to parse. The sessionConfig, networkConfig and eventCounters fields stay null
 * unless their keys appear, and updateConfig checks each one before applying it.
 */
package com.qihoo.sdk.report.config;

import android.content.Context;
import android.text.TextUtils;

import com.qihoo.sdk.report.StatAgent;
import com.qihoo.sdk.report.cache.ReportCacheProxy;
import com.qihoo.sdk.report.common.DeviceInfoUtils;
import com.qihoo.sdk.report.common.JsonUtils;
import com.qihoo.sdk.report.common.ReportConfig;
import com.qihoo.sdk.report.common.TimeCache;

import java.util.HashMap;
import java.util.Iterator;

import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

/*
 * 获取上报参数配置文件
 */
public final class RemoteConfig {

    private SessionConfig sessionConfig;
    private NetworkConfig networkConfig;
    private EventFlags eventFlags;
    private EventCounters eventCounters;
    private String appKey;

    /**
     * Never returns null. A body that is empty, "e" or "{}" (in any case) yields an object with
     * every field unset.
     */
    private static RemoteConfig parse(String data) {
        RemoteConfig result = new RemoteConfig();
        try {
            if (!TextUtils.isEmpty(data) && !(data.equalsIgnoreCase("e")) && !(data.equalsIgnoreCase("{}"))) {
                JSONObject obj = new JSONObject(data);
                result.appKey = JsonUtils.optString(obj, "a", "");

                // A missing "l" key defaults to -1, with every bit set, which EventFlags reads as
                // enabled, so no event type is limited.
                Long flag = JsonUtils.optLong(obj, "l", -1L);
                result.eventFlags = new EventFlags(flag);

                // getJSONObject throws JSONException when "s" is present but is not an object, and
                // the catch below then returns the partly filled result.
                if (obj.has("s")) {
                    JSONObject sampling = obj.getJSONObject("s");
                    SessionConfig sc = new SessionConfig();

                    // When absent, "a" falls back to 0, while "ea" and "eb" fall back to 100.
                    long sessionInterval = JsonUtils.optLong(sampling, "a", 0L);
                    sc.setSessionInterval(sessionInterval);

                    long eventAInterval = JsonUtils.optLong(sampling, "ea", 100L);
                    sc.setEventAInterval(eventAInterval);

                    long eventBInterval = JsonUtils.optLong(sampling, "eb", 100L);
                    sc.setEventBInterval(eventBInterval);

                    result.sessionConfig = sc;
                }
                if (obj.has("g")) {
                    JSONObject network = obj.getJSONObject("g");
                    // Every key has a default, so a partial "g" object still yields a full
                    // NetworkConfig. The cast applies to the first factor, so (long) 10 * 60 gives
                    // 600 and (long) 50 * 1024 * 1024 gives 52428800, both computed as long.
                    NetworkConfig networkConfig = new NetworkConfig();
                    networkConfig.setRetryCount(JsonUtils.optLong(network, "r", (long) 1)); // 重试策略
                    networkConfig.setG2Interval(JsonUtils.optLong(network, "G2", (long) 10 * 60));  // 2G网络
                    networkConfig.setG3Interval(JsonUtils.optLong(network, "G3", (long) (5 * 60)));  // 3G网络
                    networkConfig.setG4Interval(JsonUtils.optLong(network, "G4", (long) (3 * 60)));  // 4G网络
                    networkConfig.setBackgroundInterval(JsonUtils.optLong(network, "BG", (long) 28800)); //后台上报周期
                    networkConfig.setWifiInterval(JsonUtils.optLong(network, "W", (long) (60))); // wifi网络
                    networkConfig.setExpireHours(JsonUtils.optLong(network, "t", (long) 24)); // 本地缓存最大时间
                    networkConfig.setSampleInterval(JsonUtils.optLong(network, "s", (long) 30000));  // 超时时长
                    networkConfig.setPacketSize(JsonUtils.optLong(network, "p", (long) 5120));      // 压缩包大小
                    networkConfig.setBufferSize(JsonUtils.optLong(network, "b", (long) 2048 * 1024)); // 最大缓存
                    networkConfig.setMaxStorage(JsonUtils.optLong(network, "ms", (long) 50 * 1024 * 1024));// 最小内存
                    networkConfig.setRetryTimes(JsonUtils.optLong(network, "rt", (long) 3)); // 最大重试次数
                    networkConfig.setRetryPeriod(JsonUtils.optLong(network, "rp", (long) 1234));    // 重试周期

                    result.networkConfig = networkConfig;
                }

                if (obj.has("t")) {
                    JSONObject eventCountJson = obj.getJSONObject("t");
                    result.eventCounters = EventCounters.fromJson(eventCountJson);
                }
            }
        } catch (JSONException e) {
            // Fields assigned before the failure stay set, so a malformed body can still return
            // flags and sampling without network settings.
            if (StatAgent.isDebugModeFlag()) {
                e.printStackTrace();
            }
        }
        return result;
    }

    /**
     * Performs a blocking HTTP GET on the calling thread. Every exception is printed and
     * swallowed, so callers never see a failure.
     */
    public static void updateConfig(Context context) {
        try {
            long interval = ReportConfig.getTimeIntervalConfig(context);
            // The interval read here is later overwritten by the network "t" value, so the server
            // decides how often this refetch runs.
            if (TimeCache.isIntervalElapsed(context, TimeCache.TimeKey.ControlUpdateTime.name(), interval)) {
                // The time is recorded before the request, so a failed fetch still waits a full
                // interval before the next attempt.
                TimeCache.recordTime(context, TimeCache.TimeKey.ControlUpdateTime.name());
                boolean debug = StatAgent.isBetaVersion(context);

                String appKey = DeviceInfoUtils.getAppKey(context);
                // Beta builds ask for a separate config: key abc becomes abc_beta.
                if (debug) {
                    appKey = appKey + "_beta";
                }

                // With key abc, the URL is reportUrlOverride + "abc.html?m2=" + the device IMEI.
                String urlStr = ReportConfig.reportUrlOverride + appKey + ".html?";
                String imei = DeviceInfoUtils.getImei(context);
                urlStr += "m2=" + imei;
                String data = "";
                HttpGet request = new HttpGet(urlStr);
                // A new client is created per call. The finally block shuts its connection manager
                // even when parsing or applying throws.
                HttpClient httpClient = new DefaultHttpClient();
                try {
                HttpResponse response = httpClient.execute(request);
                StatusLine status = response.getStatusLine();
                int statusCode = status.getStatusCode();

                String tailMessage = urlStr + " : " + statusCode;
                // Only 2xx bodies are parsed; any other status leaves the stored settings
                // unchanged.
                boolean isSuccess = statusCode >= 200 && statusCode < 300;
                DeviceInfoUtils.logDebug("QHStatAgent");
                if (isSuccess) {
                    data = EntityUtils.toString(response.getEntity());
                    RemoteConfig updateResult = parse(data);
                    if (updateResult != null) {
                        if (updateResult.networkConfig != null) {
                            // The report policy takes retryCount narrowed to int, which is 1 when
                            // "r" is absent.
                            StatAgent.setReportPolicy(context, (int)updateResult.networkConfig.retryCount);
                            // Several setters below differ from the field names: expireHours sets
                            // the refresh interval this method reads first, sampleInterval sets
                            // the session timeout, maxStorage sets the minimum storage size and
                            // retryPeriod sets the report protocol.
                            ReportConfig.setTimeIntervalBackground(context, updateResult.networkConfig.backgroundInterval);
                            // 本地缓存最大时间
                            ReportConfig.setTimeIntervalConfig(context, updateResult.networkConfig.expireHours);
                             // 最大重试次数
                            ReportConfig.setReportToSleepTimes(context,  updateResult.networkConfig.retryTimes);
                            // 服务段超时时间 30s
                            ReportConfig.setSessionTimeout(context, updateResult.networkConfig.sampleInterval);
                            // 压缩包大小 5120
                            ReportConfig.setPackageMaxSize(context, updateResult.networkConfig.packetSize);
                            // 最大缓存 2048K
                            ReportConfig.setMaxBackupSize(context, updateResult.networkConfig.bufferSize);
                            // 本地最大存储 50M
                            ReportConfig.setMinStorageSize(context, updateResult.networkConfig.maxStorage);
                             // 重试机制周期，默认值 1234
                            ReportConfig.setReportProtocol(context, updateResult.networkConfig.retryPeriod);
                        }

                        if (updateResult.sessionConfig != null) {
                            // The "a", "ea" and "eb" values become the sampling settings keyed
                            // "activity", A and B.
                            ReportConfig.setSampling(context, "activity", updateResult.sessionConfig.getSessionInterval());
                            ReportConfig.setSampling(context, StatAgent.SampleType.A.name(), updateResult.sessionConfig.getEventAInterval());
                            ReportConfig.setSampling(context, StatAgent.SampleType.B.name(), updateResult.sessionConfig.getEventBInterval());
                            // This check runs after setSampling, so it sees the new activity
                            // value.
                            if (!ReportConfig.isSamplingDropped(context, "activity")) {
                                ReportCacheProxy.removeKey(context, "activity");
                            }
                        }
                        // 检查上报控制位
                        if (!updateResult.eventFlags.isEnabled()) {
                            // Reached only when the mask is not -1. The mask is stored, cached
                            // headers are filtered by it, and each cached type whose bit is clear
                            // is removed. For example, mask 67584 sets bits 11 and 16, so
                            // terminate (bit 12) and social (bit 17) are removed, while activity
                            // and event stay.
                            ReportConfig.setLimitItems(context, updateResult.eventFlags.getFlags());
                            ReportCacheProxy.filterHeaders(context, updateResult.eventFlags);
                            if (!updateResult.eventFlags.isFlagSet(12)) {
                                ReportCacheProxy.removeKey(context, "terminate");
                            }
                            if (!updateResult.eventFlags.isFlagSet(11)) {
                                ReportCacheProxy.removeKey(context, "activity");
                            }
                            if (!updateResult.eventFlags.isFlagSet(16)) {
                                ReportCacheProxy.removeKey(context, "event");
                            }
                            if (!updateResult.eventFlags.isFlagSet(17)) {
                                ReportCacheProxy.removeKey(context, "social");
                            }
                        }
                        // 跟新event最小间隔时间戳
                        if (updateResult.eventCounters != null) {
                            // Each entry is stored with putTime under its event name. The Long
                            // cast holds because fromJson puts only values from getLong.
                            HashMap tmp = updateResult.eventCounters.getCounters();
                            Iterator<String> it = tmp.keySet().iterator();
                            while (it.hasNext()) {
                                String eventName = it.next();
                                Long value = (Long)tmp.get(eventName);
                                ReportConfig.putTime(context, eventName, value.longValue());
                            }
                        }
                    }
                }
                } finally {
                    httpClient.getConnectionManager().shutdown();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Holds the network settings from "g". parse fills it through the setters, and updateConfig
     * reads the fields directly.
     */
    public static final class NetworkConfig { // 网络策略
        private long retryCount;     // 重试策略
        private long backgroundInterval;
        private long g2Interval;
        private long g3Interval;
        private long g4Interval;
        private long wifiInterval;
        private long expireHours;
        private long sampleInterval;
        private long packetSize;
        private long bufferSize;
        private long maxStorage;
        private long retryTimes;
        private long retryPeriod;

        // 上报策略
        public final void setRetryCount(long value) {
            this.retryCount = value;
        }
        // 上报频率
        public final void setG2Interval(long value) {
            this.g2Interval = value;
        }
        public final void setG3Interval(long value) {
            this.g3Interval = value;
        }
        public final void setG4Interval(long value) {
            this.g4Interval = value;
        }
        public final void setBackgroundInterval(long value) {
            this.backgroundInterval = value;
        }
        public final void setWifiInterval(long value) {
            this.wifiInterval = value;
        }
        public final void setExpireHours(long value) {
            this.expireHours = value;
        }
        public final void setSampleInterval(long value) {
            this.sampleInterval = value;
        }
        public final void setPacketSize(long value) {
            this.packetSize = value;
        }
        public final void setBufferSize(long value) {
            this.bufferSize = value;
        }
        public final void setMaxStorage(long value) {
            this.maxStorage = value;
        }
        public final void setRetryTimes(long value) {
            this.retryTimes = value;
        }
        public final void setRetryPeriod(long value) {
            this.retryPeriod = value;
        }
    }

    public static final class SessionConfig { // 采样策略
        private long sessionInterval;
        private long eventAInterval;
        private long eventBInterval;

        public final long getSessionInterval() {
            return this.sessionInterval;
        }
        public final void setSessionInterval(long value) {
            this.sessionInterval = value;
        }
        public final long getEventAInterval() {
            return this.eventAInterval;
        }
        public final void setEventAInterval(long value) {
            this.eventAInterval = value;
        }
        public final long getEventBInterval() {
            return this.eventBInterval;
        }
        public final void setEventBInterval(long value) {
            this.eventBInterval = value;
        }
    }

    /**
     * Holds the per-event values from "t", which updateConfig stores with putTime.
     */
    public static final class EventCounters { // 事件或页面的时间间隔控制
        private HashMap counters;

        /**
         * Copies every key whose value getLong can read. A key holding a non-numeric string is
         * skipped with a printed trace, and the rest are kept; an empty object gives an empty map.
         */
        public static EventCounters fromJson (JSONObject json) {
            EventCounters eventCounters = new EventCounters();
            eventCounters.counters = new HashMap();
            Iterator<String> it = json.keys();
            while (it.hasNext()) {
                String key = it.next();
                try {
                    eventCounters.counters.put(key, json.getLong(key));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            return eventCounters;
        }

        /**
         * Returns the internal map itself, not a copy.
         */
        public final HashMap getCounters() {
            return this.counters;
        }
    }
}
