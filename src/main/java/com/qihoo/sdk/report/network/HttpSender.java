/*
 * Posts report JSON to the configured report URL through Apache HttpClient and drains the stored
 * backlog of pending reports. buildPost adds or refreshes the payload header, may merge the
 * current session into the "terminate" array, and then compresses the JSON into a form-encoded
 * body. postEvents sends that body and treats any 2xx status as success. On success it bumps the
 * total send counter, records the last send date and stores the report host's resolved address
 * under "LastIP", which the next buildPost copies into the header. flush decodes the cached
 * reports and feeds them through postEvents one at a time in list order, stopping at the first
 * failure.
 */
package com.qihoo.sdk.report.network;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import com.qihoo.sdk.report.StatAgent;
import com.qihoo.sdk.report.cache.ReportCacheProxy;
import com.qihoo.sdk.report.common.DeviceInfoUtils;
import com.qihoo.sdk.report.common.JsonUtils;
import com.qihoo.sdk.report.common.ReportConfig;
import com.qihoo.sdk.report.common.SessionManager;
import com.qihoo.sdk.report.common.TimeCache;
import com.qihoo.sdk.report.common.UserDataStore;

import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Singleton; every post goes to ReportConfig.reportUrl as it is when the post is made.
 */
public final class HttpSender implements NetworkSender {
    private static HttpSender instance;
    /**
     * Overwritten on every getInstance call and read by buildPost, postEvents and flush, so
     * getInstance has to run before any of them.
     */
    private static Context appContext;

    private HttpSender() {

        // On API levels below 8, HTTP keep-alive is switched off for the whole process through
        // this system property.
        if (Build.VERSION.SDK_INT < 8) {
            System.setProperty("http.keepAlive", "false");
        }

    }

    public static NetworkSender getInstance(Context context) {

        appContext = context.getApplicationContext();
        if (instance == null) {
            instance = new HttpSender();
        }

        return instance;
    }

    /**
     * Mutates data in place by adding or updating its header and possibly appending to
     * "terminate", so a payload that is posted again carries the header from its latest build.
     */
    private static HttpPost buildPost(JSONObject data) throws UnsupportedEncodingException {
        String url = ReportConfig.reportUrl;
        HttpPost post = new HttpPost(url);
        try {
            JSONObject header;
            // A payload that has an "exception" key is collected as a crash report, but only when
            // a fresh header is being created.
            boolean isCrash = data.has("exception");
            // A payload without a header gets a newly collected device header. One that already
            // has a header, such as a payload built earlier, only gets "ti" and "tt" overwritten
            // with a new id and the current total send count.
            if (!data.has("header")) {
                header = StatAgent.collectDeviceInfo(appContext, isCrash);
                data.put("header", header);
            } else {

                header = data.getJSONObject("header");
                // A failure while refreshing these two keys is recorded as an internal event, and
                // header handling then continues.
                try {
                    header.put("ti", DeviceInfoUtils.generateId());
                    header.put("tt", ReportConfig.getTotalTimes(appContext));
                } catch (Exception e2) {
                    StatAgent.recordEvent(appContext,
                            DeviceInfoUtils.stackTraceToString(e2),
                            "dcsdk");
                    e2.printStackTrace();
                }
            }
            // Copies the address saved by the last successful post. Before any post has succeeded,
            // the stored value is null.
            JsonUtils.putIntoNested(header, "LIP", UserDataStore.getString(
                    appContext, "LastIP", null));

            // Session merging only happens when the item limiter reports flag 12 as set.
            if (ReportConfig.getItemLimiter(appContext).isFlagSet(12)) {
                JSONObject session = SessionManager
                        .getSessionJson(appContext);

                if (session != null) {
                    JSONArray array = JsonUtils.getOrCreateJsonArray(data,
                            "terminate");

                    // Sessions are compared case-insensitively by their "session" string, so
                    // building the same payload again after a failed send does not add the current
                    // session a second time.
                    boolean exist = false;

                    for (int j = 0; j < array.length(); ++j) {
                        JSONObject itemObj = array.getJSONObject(j);
                        String itemSession = itemObj.getString("session");
                        if (itemSession.equalsIgnoreCase(session.getString("session"))) {
                            exist = true;
                            break;
                        }
                    }

                    if (!exist) {
                        array.put(session);
                    }

                    // An existing "sn" is rewritten to the array length; for example, two stored
                    // sessions plus the newly appended current one gives 3. The key is not added
                    // when it is absent.
                    if (header.has("sn")) {
                        header.put("sn", array.length());
                    }
                } else {
                    DeviceInfoUtils.logDebug("QHStatAgent");
                }
            }

        } catch (Exception e1) {
            // Any JSON or lookup failure is recorded, and the post is still built from whatever
            // data holds at this point.
            StatAgent.recordEvent(appContext,
                    DeviceInfoUtils.stackTraceToString(e1),
                    "dcsdk");
        }

        String dataString = data.toString();
        DeviceInfoUtils.logDebug("postUrl");
        DeviceInfoUtils.logDebug("postdata");
        // The final body is "p=sdk&content=" followed by the compressed JSON text, sent as UTF-8
        // form-urlencoded.
        dataString = "content="
                + DeviceInfoUtils.compress(dataString);

        String originalData = "p=sdk&" + dataString;
        DeviceInfoUtils.logDebug("postdata");

        StringEntity entity = new StringEntity(originalData, "UTF-8");

        entity.setContentType("application/x-www-form-urlencoded");
        post.setEntity(entity);

        return post;
    }

    /**
     * Synchronized on the class, so only one report is in flight at a time. Each call creates its
     * own client and shuts down its connection manager in finally. Any exception makes the method
     * return the current value of x.
     */
    private static synchronized boolean postEvents(Context context,
                                                   JSONObject data) {
        boolean x = false;
        HttpClient client = null;

        try {
            HttpPost post = buildPost(data);

            client = new DefaultHttpClient();
            HttpResponse response = client.execute(post);
            int responseCode = response.getStatusLine().getStatusCode();

            String statusMsg = responseCode + "";
            DeviceInfoUtils.logDebug("QHStatAgent");
            // Success covers status codes 200 to 299 inclusive, so redirects and all error codes
            // count as failures.
            x = responseCode >= 200 && responseCode < 300;

            if (!x && StatAgent.isDebugModeFlag()) {

                String logmsg = "HTTP error response code was " + responseCode
                        + " from submitting event data: " + data;

            } else if (x) {
                // update the last sent date cache
                TimeCache.setCurrentDate(appContext,
                        TimeCache.TimeKey.LastSendDate.name());
            }

            if (x) {

                // These success-side effects run only after a 2xx response.
                ReportSender.increaseSendCount(context);

                // Resolves the report host and stores its IP address; port 80 is used only to
                // build the socket address. If this lookup throws, the catch block runs but x is
                // already true, so the send still counts as successful.
                URL url = new URL(ReportConfig.reportUrl);
                InetSocketAddress inetAddr = new InetSocketAddress(
                        url.getHost(), 80);
                UserDataStore.putString(appContext, "LastIP", inetAddr
                        .getAddress().getHostAddress());
            }

        } catch (Exception e) {
            if (StatAgent.isDebugModeFlag()) {

                String logmsg = "Got exception while trying to submit event data: "
                        + data;
                Log.w("QHStatAgent", logmsg, e);

            }

        } finally {
            if (client != null) {
                client.getConnectionManager().shutdown();
            }
        }

        return x;
    }

    @Override
    public final void flush() {
        // Always processes the first entry of the list. An entry that decodes to "{}" or cannot be
        // decoded is dropped from both the list and the backup store. A successful post removes
        // the entry and clears the report-on-network flag. A failed or throwing post sets the flag
        // and leaves the entry in place for the next flush.
        List<String> pendingList = ReportCacheProxy
                .loadPendingReports(appContext);

        while (pendingList != null && pendingList.size() != 0) {
            String key = pendingList.get(0);
            String content;
            JSONObject reportData = null;
            try {

                content = DeviceInfoUtils.decompress(key);

                // An empty object has nothing to send, so it is discarded without a network call.
                if (content.equals("{}")) {
                    pendingList.remove(key);
                    ReportCacheProxy.removeBackup(appContext, key);
                    continue;
                } else {
                    reportData = new JSONObject(content);
                    String log = "SendData: " + reportData.toString();
                    DeviceInfoUtils.logDebug("QHStatAgent");
                }
            } catch (Exception e2) {

                DeviceInfoUtils.logDebug("QHStatAgent");
                e2.printStackTrace();

                pendingList.remove(key);
                ReportCacheProxy.removeBackup(appContext, key);
                StatAgent.recordEvent(appContext,
                        DeviceInfoUtils.stackTraceToString(e2),
                        "dcsdk");
                continue;
            }

            try {

                // Breaking out on the first failure avoids retrying every remaining entry against
                // a server or network that has just failed.
                if (postEvents(appContext, reportData)) {
                    pendingList.remove(key);
                    ReportCacheProxy.removeBackup(appContext, key);
                    StatAgent.setReportOnNetwork(false);

                } else {
                    StatAgent.setReportOnNetwork(true);
                    break;
                }
            } catch (Exception e) {
                if (StatAgent.isDebugModeFlag()) {

                    String logmsg = "Got exception while trying to submit event data: "
                            + reportData.toString();

                }
                StatAgent.setReportOnNetwork(true);
                break;
            }
        }
    }

    @Override
    public final boolean sendData(Context context, JSONObject data) {
        return postEvents(context, data);
    }
}
