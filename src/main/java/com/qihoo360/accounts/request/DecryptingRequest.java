/*
 * Runs a request through AbstractRequest.execute and decrypts the body with the HttpRequest. If
 * the decrypted body equals one specific errno/errmsg JSON string, it rebuilds the connection and
 * sends exactly once more, returning the second decrypted body whatever it is.
 */
package com.qihoo360.accounts.request;

import com.qihoo360.accounts.api.http.AbstractRequest;
import com.qihoo360.accounts.api.http.HttpConnection;
import com.qihoo360.accounts.api.http.HttpRequest;
import com.qihoo360.accounts.api.http.HttpResult;
import com.qihoo360.accounts.api.http.NetworkException;

import java.io.IOException;
import java.net.URI;
import java.util.Map;

/**
 * 解密请求
 *
 */
public final class DecryptingRequest extends AbstractRequest {

	private HttpConnection connection;

	private final HttpRequest params;
	private Map<String, String> headers;

	/**
	 * 构造函数
	 *
	 */
	public DecryptingRequest(final HttpRequest params) {
		this(params, (byte) 0);
	}

	/**
	 * The byte argument is ignored; it only separates this constructor from the public one.
	 */
	private DecryptingRequest(final HttpRequest params, final byte unused) {
		this.params = params;
		headers = null;
	}

	/**
	 * Builds a fresh connection with no cookie list; execute calls it before each attempt so the
	 * retry runs on a new connection.
	 */
	private void prepare() {
		connection = new HttpConnection();
		final URI uri = params.getUri();

		connection.setUri(uri);
		connection.setParams(params.getParams());
		connection.addHeader("Cookie", params.getCookie());
		connection.addHeaders(params.getHeaders());
	}

	@Override
	public final HttpResult getResult() {
		return connection;
	}

	@Override
	public final String execute() throws IOException, NetworkException {
		prepare();
		final String r = super.execute();
		String response = params.decrypt(r);

		// Exact string comparison: any other body, including other error responses, is returned
		// without a retry.
		if ("{\"errno\":\"1021001\",\"errmsg\":\"RSA解密错误\"}".equals(response)) {
			prepare();
			final String r2 = super.execute();
			response = params.decrypt(r2);

			return response;
		}
		return response;
	}


	/**
	 * 获取HTTP链接的请求头
	 */
	public final Map<String, String> getRequestHeaders() {
		return connection.getRequestHeaders();

	}
}
