/*
 * Sends a form, or a body given by a subclass, by POST over HttpURLConnection and collects what
 * the answer sets. fetch encodes the parameters and hands them to send, which applies the stored
 * headers and requires status 200. readHeaders then fills the cookie and response-header maps
 * before the body is read. The maps live as long as the object and are never cleared, so later
 * calls on the same instance add to what earlier answers set. setUri must come before fetch;
 * setParams is optional.
 */
package com.qihoo360.accounts.api.http;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpCookie;
import java.net.HttpURLConnection;
import java.net.URI;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A form POST to the account server. The cookies its answer sets (only the named ones, when names
 * are given) are the "request headers" that later calls send back; the answer's header fields
 * and those cookies are its "response headers".
 */
public class HttpConnection implements HttpResult {
    /**
     * Code for failures that have no HTTP status: a missing address or an IOException.
     */
    static final int ERROR_CONNECT = 20107;

    /**
     * Null keeps every cookie; otherwise only cookies with these names are stored.
     */
    private final List<String> cookieNames;
    private final Map<String, String> headers = new HashMap<String, String>();
    private final Map<String, String> cookies = new HashMap<String, String>();
    private final Map<String, String> responseHeaders = new HashMap<String, String>();
    private URI uri;
    private List<NameValuePair> params;

    public HttpConnection() {
        this(null);
    }

    public HttpConnection(List<String> cookieNames) {
        this.cookieNames = cookieNames;
    }

    public void setUri(URI uri) {
        this.uri = uri;
    }

    public void setParams(List<NameValuePair> params) {
        this.params = params;
    }

    public void addHeader(String name, String value) {
        // A null value is dropped, so callers may pass optional headers without checking them.
        if (value != null) {
            headers.put(name, value);
        }
    }

    public void addHeaders(Map<String, String> more) {
        if (more != null) {
            for (Map.Entry<String, String> header : more.entrySet()) {
                addHeader(header.getKey(), header.getValue());
            }
        }
    }

    public Map<String, String> getRequestHeaders() {
        return cookies;
    }

    public Map<String, String> getResponseHeaders() {
        return responseHeaders;
    }

    @Override
    public byte[] fetch() throws NetworkException {
        // Without parameters the POST goes out with an empty body.
        byte[] body = params == null ? new byte[0] : URLEncodedUtils.format(params, "UTF-8").getBytes();
        return send("application/x-www-form-urlencoded; charset=UTF-8", body);
    }

    protected final byte[] send(String contentType, byte[] body) throws NetworkException {
        if (uri == null) {
            throw new NetworkException(ERROR_CONNECT, "no server address", null);
        }
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) uri.toURL().openConnection();
            connection.setConnectTimeout(20 * 1000);
            connection.setReadTimeout(20 * 1000);
            connection.setDoOutput(true);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", contentType);
            for (Map.Entry<String, String> header : headers.entrySet()) {
                connection.setRequestProperty(header.getKey(), header.getValue());
            }
            OutputStream out = connection.getOutputStream();
            out.write(body);
            out.close();
            int status = connection.getResponseCode();
            // Any status but 200 throws with the status as the code. NetworkException is not an
            // IOException, so it passes the catch below unchanged, and the stored cookies stay as
            // they were.
            if (status != HttpURLConnection.HTTP_OK) {
                throw new NetworkException(status, connection.getResponseMessage(), null);
            }
            readHeaders(connection);
            return readAll(connection.getInputStream());
        } catch (IOException e) {
            throw new NetworkException(ERROR_CONNECT, e.getMessage(), e);
        } finally {
            // Disconnects on every exit, including the throws above.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private void readHeaders(HttpURLConnection connection) {
        for (Map.Entry<String, List<String>> field : connection.getHeaderFields().entrySet()) {
            // The status line comes back under a null key and is skipped.
            if (field.getKey() == null || field.getValue().isEmpty()) {
                continue;
            }
            // Only the first value of a repeated field is kept here, but every Set-Cookie line is
            // parsed below.
            responseHeaders.put(field.getKey(), field.getValue().get(0));
            if (field.getKey().equalsIgnoreCase("Set-Cookie")) {
                for (String line : field.getValue()) {
                    for (HttpCookie cookie : HttpCookie.parse(line)) {
                        if (cookieNames == null || cookieNames.contains(cookie.getName())) {
                            cookies.put(cookie.getName(), cookie.getValue());
                        }
                    }
                }
            }
        }
        // Cookie values are merged last, so a cookie named like a header field wins. Example: with
        // names [Q] and Set-Cookie lines Q=1 and sc=2, cookies holds {Q=1}, and responseHeaders
        // holds the first Set-Cookie line plus Q=1.
        responseHeaders.putAll(cookies);
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        // Stops once read reports the end of the stream.
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        in.close();
        return out.toByteArray();
    }
}
