/*
 * Base request that, in prepare(), builds an HttpConnection from a caller-supplied cookie list
 * plus the HttpRequest's URI, params, Cookie header and extra headers. It exposes that connection
 * as the result. The connection field stays null until prepare() runs.
 */
package com.qihoo360.accounts.request;

import com.qihoo360.accounts.api.http.BaseRequest;
import com.qihoo360.accounts.api.http.HttpConnection;
import com.qihoo360.accounts.api.http.HttpRequest;
import com.qihoo360.accounts.api.http.HttpResult;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 支持Cookie的HTTP请求基类
 *
 */
public abstract class CookieRequest extends BaseRequest {
	private HttpConnection connection; // HTTP链接
	private List<String> cookies; // 创建HTTP链接时使用的Cookie列表

	private final HttpRequest params; // HTTP请求入参
	private Map<String, String> headers; // HTTP请求头

	/**
	 * 构造函数
	 *
	 * @param params HTTP请求入参
	 * @param cookies 创建HTTP链接时使用的Cookie列表
	 */
	public CookieRequest(final HttpRequest params, final ArrayList<String> cookies) {
		// Stored as given, possibly null, and passed to each new HttpConnection in prepare.
		this.cookies = cookies;
		this.params = params;
		this.headers = null;
	}

	@Override
	protected final void prepare() {
		// Every prepare call builds a new connection, replacing the previous one.
		connection = new HttpConnection(cookies);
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


	/**
	 * 获取HTTP链接的响应头
	 */
	public final Map<String, String> getResponseHeaders() {
		return connection.getResponseHeaders();
	}
}
