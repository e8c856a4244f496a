/*
 * Runs one HTTP exchange as a background task and hands the parsed result to a listener.
 * Subclasses supply the URL, parameters, headers, client settings, upload files and a parser.
 * doInBackground picks GET, form-encoded POST or multipart upload from requestMode and passes the
 * body text to parseResponse. onPostExecute then closes the optional progress dialog and calls the
 * listener. Each transport method records its outcome in resultCode and, on an exception, calls
 * retry, which re-runs the same mode while the shared retryCount stays under 3. Call setListener
 * and useGetMode before the task starts, because doInBackground is the only place that reads
 * requestMode.
 */
package com.qihoo.mall.api;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.net.Uri;
import android.net.Uri.Builder;
import android.os.Build;

import com.qihoo.mall.util.ResponseUtil;
import com.qihoo.mall.view.LoadingDialog;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HTTP;

public abstract class HttpRequestTask extends BaseTask {
    /**
     * uploadFile also sets -4, for a non-200 status or for any exception other than a timeout. A
     * retry that succeeds overwrites the failed attempt's code with 0.
     */
    public int resultCode = 0;// 0表示正常，-1表示一般错误，-2表示超时错误
    /**
     * Starts as POST. useGetMode is the only method that changes it.
     */
    private int requestMode = 1;// 0 = GET, 1 = POST, 2 = 上传文件

    /**
     * Stays null unless both title and msg were given; the show and dismiss steps check for that.
     */
    public ProgressDialog progressDialog;
    protected Context context;
    private ResultListener listener;

    //
    // 上传文件
    //
    private ProgressObserver observer;
    /**
     * Running total of file bytes read, used for progress. It is never reset, so it keeps counting
     * across every file and every retry.
     */
    private int uploadedBytes = 0;
    /**
     * Shared by every nested retry of one run. retry puts it back to 0 only after it gives up.
     */
    public int retryCount = 0;

    public HttpRequestTask(Context context) {
        this(context, null, null);
    }

    /**
     * A dialog is built only when both title and msg are non-null. Empty strings still count and
     * give a dialog with blank text. The dialog can be cancelled with back but not by touching
     * outside it.
     */
    public HttpRequestTask(Context context, String title, String msg) {
        this.context = context;
        retryCount = 0;
        if (title != null && msg != null) {
            progressDialog = new LoadingDialog(context);
            progressDialog.setTitle(title);
            progressDialog.setMessage(msg);
            progressDialog.setCancelable(true);
            progressDialog.setCanceledOnTouchOutside(false);
        }
    }

    /**
     * 解析服务器返回的内容
     */
    public abstract Object parseResponse(String response);

    /**
     * 创建http请求的url
     */
    public abstract Builder getUrlBuilder();

    /**
     * 创建http请求的参数
     */
    public abstract Map<String, String> getParams();

    /**
     * 创建http请求的头
     */
    public abstract Map<String, String> getHeaders();

    /**
     * 配置http client
     */
    public abstract Map<String, String> getClientConfig();

    /**
     * 上传的文件集合
     */
    public abstract ArrayList<DownloadFile> getUploadFiles();

    /**
     * Unknown mode values fall back to GET. Whatever the transport returns goes to parseResponse,
     * including null after all retries fail, so subclasses must accept null.
     */
    @Override
    protected Object doInBackground(Object... params) {
        Object response = null;

        switch (requestMode) {
            case 0:
                response = parseResponse(requestGet());
                break;
            case 1:
                response = parseResponse(requestPost());
                break;
            case 2:
                response = parseResponse(uploadFile());
                break;
            default:
                response = parseResponse(requestGet());
                break;
        }
        return response;
    }

    /**
     * The cast requires context to be an Activity whenever a dialog exists. A finishing Activity
     * gets no dialog shown.
     */
    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        if (context != null && progressDialog != null && !((Activity) context).isFinishing()) {
            progressDialog.show();
        }
    }

    /**
     * The dialog is dismissed under the same Activity check before the listener is called. The
     * listener receives the task itself, so it can read resultCode.
     */
    @Override
    protected void onPostExecute(Object response) {
        super.onPostExecute(response);
        if (context != null && progressDialog != null && !((Activity) context).isFinishing()) {
            progressDialog.dismiss();
        }
        if (listener != null) {
            listener.onResult(this, response);
        }
    }

    @Override
    protected void onProgressUpdate(Object... values) {
        if (observer != null) {
            ((Integer) values[0]).intValue();
        }
    }

    private String requestGet() {
        String iRet = null;
        DefaultHttpClient httpClient = null;
        try {
            Builder newBuilder = new Uri.Builder();
            Map<String, String> params = getParams();
            for (String key : params.keySet()) {
                newBuilder.appendQueryParameter(key, params.get(key));
            }
            String urlStr = getUrlBuilder().build().toString() + newBuilder.build().toString();
            HttpGet get = new HttpGet(urlStr);

            // add header
            Map<String, String> headers = getHeaders();
            for (String name : headers.keySet()) {
                get.addHeader(name, headers.get(name));
            }

            // Each attempt gets a fresh client, and finally shuts down that client's connection
            // manager.
            httpClient = createHttpClient();
            HttpResponse httpResponse = httpClient.execute(get);

            iRet = ResponseUtil.readResponse(httpResponse);

            resultCode = 0;
        } catch (Exception e) {
            // Every failure, a timeout included, is recorded as -1 here. retry then replaces iRet
            // with the next attempt's body, or with null.
            resultCode = -1;
            e.printStackTrace();
            iRet = retry();
        } finally {
            if (httpClient != null) {
                httpClient.getConnectionManager().shutdown();
            }
        }
        return iRet;
    }

    /**
     * Sends params as a UTF-8 application/x-www-form-urlencoded body to the base URL, with no
     * query string. Header handling and failure handling are the same as in requestGet.
     */
    private String requestPost() {
        String iRet = null;
        String url = getUrlBuilder().build().toString();
        String logMessage = "requestPost url: " + url;
        DefaultHttpClient httpClient = null;
        try {
            HttpPost request = new HttpPost(getUrlBuilder().build().toString());

            // add header
            Map<String, String> headers = getHeaders();
            for (String name : headers.keySet()) {
                request.addHeader(name, headers.get(name));
            }

            List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
            Map<String, String> params = getParams();
            for (String key : params.keySet()) {
                nameValuePairs.add(new BasicNameValuePair(key, params.get(key)));
            }
            request.setEntity(new UrlEncodedFormEntity(nameValuePairs, HTTP.UTF_8));

            httpClient = createHttpClient();
            HttpResponse httpResponse = httpClient.execute(request);

            iRet = ResponseUtil.readResponse(httpResponse);
            resultCode = 0;
        } catch (Exception e) {
            e.printStackTrace();
            resultCode = -1;
            iRet = retry();
        } finally {
            if (httpClient != null) {
                httpClient.getConnectionManager().shutdown();
            }
        }

        return iRet;
    }

    /**
     * Writes a multipart/form-data body by hand over HttpURLConnection: one part per parameter,
     * then one per upload file streamed in 1024-byte chunks, then the closing delimiter. Only a
     * 200 response yields a body. Other statuses set -4 and return null without a retry, while
     * exceptions set -2 (timeout) or -4 and retry.
     */
    private String uploadFile() {
        String end = "\r\n";
        String twoHyphens = "--";
        String boundary = "*****";
        String actionUrl = getUrlBuilder().build().toString();
        String logMessage = "doPostForUploadFile  actionUrl = " + actionUrl;
        HttpURLConnection conn = null;
        DataOutputStream dos = null;
        try {
            URL url = new URL(getUrlBuilder().build().toString());
            conn = (HttpURLConnection) url.openConnection();

            // 允许Input、Output，不使用Cache
            conn.setConnectTimeout(30000);
            conn.setDoInput(true);
            conn.setDoOutput(true);
            conn.setUseCaches(false);

            // 使用POST方法
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Connection", "Keep-Alive");
            conn.setRequestProperty("Charset", "UTF-8");

            // 设置内容类型
            conn.setRequestProperty("Content-Type", "multipart/form-data" + "; boundary=" + boundary);

            // Each parameter becomes --*****, CRLF, a Content-Disposition line naming the key, a
            // blank line, the value, and CRLF. A null getParams result just yields no parameter
            // parts.
            StringBuilder sbHead = new StringBuilder();
            Map<String, String> params = getParams();
            if (params != null) {
                for (String key : params.keySet()) {
                    sbHead.append(twoHyphens);
                    sbHead.append(boundary);
                    sbHead.append("\r\n");
                    sbHead.append("Content-Disposition: form-data; name=\"" + key + "\"\r\n\r\n");
                    sbHead.append(params.get(key));
                    sbHead.append(end);
                }
            }

            // Opening the output stream connects and sends the request headers, so every
            // setRequestProperty call must come before this line.
            dos = new DataOutputStream(conn.getOutputStream());

            // --------添加普通参数-------------
            dos.write(sbHead.toString().getBytes());

            // -------添加文件--------------
            ArrayList<DownloadFile> files = getUploadFiles();
            if (files != null && files.size() > 0) {
                for (DownloadFile file : files) {
                    String fileName = file.getName();
                    String fileUrl = file.getUrl();
                    String localPath = file.getLocalPath();

                    StringBuilder sb = new StringBuilder();
                    sb.append(twoHyphens);
                    sb.append(boundary);
                    sb.append(end);

                    // The part's field name comes from getUrl and its filename from getName. The
                    // Content-Type line carries getLocalPath.
                    sb.append("Content-Disposition: form-data;name=\"" + fileUrl + "\";filename=\"" + fileName + "\""
                            + end);
                    sb.append("Content-Type: " + localPath + end + end);
                    dos.write(sb.toString().getBytes());
                    InputStream is = new FileInputStream(file);
                    try {
                        byte[] buffer = new byte[1024];
                        int len = 0;
                        // Progress is published before each chunk is written. For example, a
                        // 2500-byte file reports 1024, 2048 and 2500, each added to whatever
                        // earlier files contributed.
                        while ((len = is.read(buffer)) != -1) {
                            uploadedBytes += len;
                            publishProgress(uploadedBytes);
                            dos.write(buffer, 0, len);
                        }
                    } finally {
                        is.close();
                    }
                    // Ends the file part with CRLF so the next boundary starts on its own line.
                    dos.write(end.getBytes());
                }
            }
            // 请求结束标志
            String endCode = twoHyphens + boundary + twoHyphens + end;
            // The final delimiter is the boundary with two hyphens on both sides, --*****--, which
            // marks that no parts follow.
            dos.write(endCode.getBytes());
            dos.flush();

            // ------读取服务器返回值-----------
            int res = conn.getResponseCode();
            String responseCodeMessage = "conn.getResponseCode()" + res;
            // The reply is read one byte at a time and decoded as UTF-8 only once it is complete,
            // so multibyte characters are never split.
            if (res == HttpURLConnection.HTTP_OK) {
                InputStream is = conn.getInputStream();
                int ch;
                ByteArrayOutputStream b = new ByteArrayOutputStream();
                while ((ch = is.read()) != -1) {
                    b.write(ch);
                }

                dos.close();
                conn.disconnect();
                resultCode = 0;
                return b.toString("UTF-8");
            } else {
                resultCode = -4;
            }
        } catch (SocketTimeoutException e) {
            // Timeouts are the only case that sets -2. The 30-second connect timeout is one source
            // of them.
            resultCode = -2;
            return retry();
        } catch (Exception e) {
            resultCode = -4;
            e.printStackTrace();
            return retry();
        } finally {
            // Runs on every path, including after the success branch has already closed both.
            // Close errors are swallowed so they cannot replace the return value.
            if (dos != null) {
                try {
                    dos.close();
                } catch (Exception ignored) {
                }
            }
            if (conn != null) {
                conn.disconnect();
            }
        }
        // Reached only when the status was not 200.
        return null;
    }

    /**
     * Sends the request again on the same thread, sharing one counter, and gives its answer (and
     * resultCode) to the failed attempt, or null. A chain that keeps failing makes 4 attempts:
     * retries at counts 0, 1 and 2, then the count passes 3 and resets to 0.
     */
    private String retry() {
        if (retryCount++ < 3) {
            switch (requestMode) {
                case 1:
                    return requestPost();
                case 2:
                    return uploadFile();
                default:
                    return requestGet();
            }
        }
        retryCount = 0;
        return null;
    }

    /**
     * 创建默认的http client
     */
    private DefaultHttpClient createHttpClient() {
        // Sets 30-second connect and read timeouts and a default agent of the system http.agent
        // value plus " QikooApp-android". A "userAgent" entry from getClientConfig then overrides
        // that agent. getClientConfig must not return null.
        DefaultHttpClient httpClient = new DefaultHttpClient();
        ClientConnectionManager connMgr = httpClient.getConnectionManager();
        Map<String, String> config = getClientConfig();
        // 设置连接超时和 Socket 超时
        httpClient.getParams().setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, 30000);
        httpClient.getParams().setParameter(CoreConnectionPNames.SO_TIMEOUT, 30000);
        StringBuffer mtUA = new StringBuffer().append(System.getProperty("http.agent")).append(" QikooApp-android");
        httpClient.getParams().setParameter(CoreProtocolPNames.USER_AGENT, mtUA.toString());
        // The OS release is URL-encoded with spaces as %20 rather than +, so a release such as 4.4
        // beta becomes 4.4%20beta. That text then replaces each OSVer token in the configured
        // agent.
        String osVer = Build.VERSION.RELEASE;
        if (osVer != null) {
            try {
                osVer = URLEncoder.encode(osVer, "UTF-8");
                osVer = osVer.replaceAll("\\+", "%20");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
        if (config.get("userAgent") != null) {
            String userAgent = config.get("userAgent").replace("OSVer", osVer);
            HttpProtocolParams.setUserAgent(httpClient.getParams(), userAgent);
        }

        // The first client only supplies default params and its scheme registry. The returned
        // client reuses that same params object, timeouts and agent included, over a thread-safe
        // connection manager.
        HttpParams params = httpClient.getParams();
        httpClient = new DefaultHttpClient(new ThreadSafeClientConnManager(params, connMgr.getSchemeRegistry()), params);
        return httpClient;
    }

    /**
     * 设置监听器
     */
    public final HttpRequestTask setListener(ResultListener listener) {
        // Returns this so calls can be chained before execute.
        this.listener = listener;
        return this;
    }

    /**
     * 设置为get请求
     */
    public final HttpRequestTask useGetMode() {
        // Must be called before the task starts, because the mode is read in doInBackground.
        requestMode = 0;
        return this;
    }

    /**
     * Called from onPostExecute with the parsed result, which may be null after failed attempts.
     */
    public interface ResultListener {
        /**
         * 结果回调
         * 
         * @param task
         *            任务
         * @param result
         *            执行结果
         */
        public void onResult(HttpRequestTask task, Object result);
    }

    public interface ProgressObserver {}
}
