/*
 * Builds a multipart/form-data body by hand and sends it through the inherited send, keeping the
 * parameters as text fields instead of a form body. setParams is overridden to store the fields
 * here, so the inherited fetch would post an empty form. execute is the entry point and returns
 * the answer as UTF-8 text.
 */
package com.qihoo360.accounts.api.http;

import org.apache.http.NameValuePair;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.List;

/**
 * A multipart upload to the account server: the signed parameters as fields, and the data as the
 * file part.
 */
public class HttpResponse2 extends HttpConnection {
    private static final String BOUNDARY = "----qihoo360accounts";

    private ByteArrayOutputStream data;
    private String filePath;
    private List<NameValuePair> fields;

    /**
     * A null cookie adds no header, because addHeader drops null values.
     */
    public void setCookie(String cookie) {
        addHeader("Cookie", cookie);
    }

    public void setData(ByteArrayOutputStream data) {
        this.data = data;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    @Override
    public void setParams(List<NameValuePair> params) {
        this.fields = params;
    }

    public String execute() throws NetworkException {
        try {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            if (fields != null) {
                for (NameValuePair field : fields) {
                    write(body, "--" + BOUNDARY + "\r\nContent-Disposition: form-data; name=\"" + field.getName()
                            + "\"\r\n\r\n" + field.getValue() + "\r\n");
                }
            }
            // The file part is always written, so with no data the server still gets a part,
            // holding an empty file.
            write(body, "--" + BOUNDARY + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\"" + filePath
                    + "\"\r\nContent-Type: application/octet-stream\r\n\r\n");
            if (data != null) {
                data.writeTo(body);
            }
            // The closing boundary ends with two extra dashes, which mark the last part.
            write(body, "\r\n--" + BOUNDARY + "--\r\n");
            return new String(send("multipart/form-data; boundary=" + BOUNDARY, body.toByteArray()), "UTF-8");
        } catch (IOException e) {
            throw new NetworkException(ERROR_CONNECT, e.getMessage(), e);
        }
    }

    private static void write(ByteArrayOutputStream out, String text) throws UnsupportedEncodingException {
        byte[] bytes = text.getBytes("UTF-8");
        out.write(bytes, 0, bytes.length);
    }
}
