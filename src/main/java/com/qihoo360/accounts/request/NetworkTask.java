/*
 * AsyncTask that sends a byte payload, read from a DataInputStream, through HttpResponse2 together
 * with the HttpRequest's URI, params, cookie and headers. It then decrypts the reply.
 * doInBackground runs requestWithRetry, which retries once when the decrypted body equals a fixed
 * errno/errmsg JSON string. The resulting TaskResult is dispatched to onSuccess or onError in
 * onPostExecute on the UI thread. The stream is drained into a shared buffer on the first send,
 * and the retry reuses those bytes.
 */
package com.qihoo360.accounts.request;

import android.os.AsyncTask;

import com.qihoo360.accounts.api.http.HttpRequest;
import com.qihoo360.accounts.api.http.HttpResponse2;
import com.qihoo360.accounts.api.http.NetworkException;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.net.URI;
import java.util.Map;

/**
 * 网络请求任务
 */
public abstract class NetworkTask extends AsyncTask {
	private HttpResponse2 response; // 返回结果
	private final HttpRequest params; // HTTP请求入参
	private Map<String, String> headers; // HTTP请求头
	/**
	 * Chunk size for each read from the input stream.
	 */
	private int bufferSize = 1024;
	private DataInputStream input;
	/**
	 * Holds the entire payload in memory; it is filled once and then handed to each HttpResponse2.
	 */
	private ByteArrayOutputStream buffer = new ByteArrayOutputStream();
	private String path;

	/**
	 * 初始化请求
	 *
	 * @param headers 头部信息
	 * @param in      文件输入流
	 * @param params  HTTP请求入参
	 */
	public NetworkTask(Map<String, String> headers, DataInputStream in, String path, final HttpRequest params) {
		this.params = params;
		this.headers = headers;
		this.input = in;
		this.path = path;
	}

	/**
	 * 向服务器发送HTTP请求
	 */
	private void sendRequest() throws NetworkException {
		response = new HttpResponse2();
		final URI uri = params.getUri();
		// Drains the stream only while the buffer is empty, so a retry sends the bytes gathered by
		// the first call.
		if (buffer.size() <= 0) {
			byte[] bufferOut = new byte[bufferSize];
			try {
				if (input != null) {
					int bytes;
					while ((bytes = input.read(bufferOut)) != -1) {
						buffer.write(bufferOut, 0, bytes);
					}
				}
			} catch (Exception e) {
				// Read failures become NetworkException code 20107, which requestWithRetry stores
				// as the task's status.
				throw new NetworkException(20107, e.getMessage(), e);
			} finally {
				try {
					// Runs whether or not reading succeeded; a failed close, including the
					// exception from a null input, is ignored.
					input.close();
				} catch (Exception ignore) {
				}
			}
		}
		response.setUri(uri);
		response.setParams(params.getParams());
		response.setCookie(params.getCookie());
		response.addHeaders(params.getHeaders());
		response.setData(buffer);
		response.setFilePath(path);
	}

	/**
	 * status stays 1 unless a NetworkException is caught, so a decrypted error body still counts
	 * as success and goes to onSuccess.
	 */
	private TaskResult requestWithRetry() {
		TaskResult result = new TaskResult();
		try {
			sendRequest();
			result.body = response.execute();
			result.body = params.decrypt(result.body);

			final String r = "{\"errno\":\"1021001\",\"errmsg\":\"RSA解密错误\"}";

			if (r.equals(result.body)) {
				sendRequest();
				result.body = response.execute();
				result.body = params.decrypt(result.body);
			}
		} catch (NetworkException e) {
			result.status = e.getErrorCode();
		}
		return result;
	}


	/**
	 * 请求成功
	 */
	protected abstract void onSuccess(String response);

	/**
	 * 请求出错
	 */
	public abstract void onError(int errorCode);


	/**
	 * 获取服务器返回的头部信息
	 */
	public final Map<String, String> getResponseHeaders() {
		return response.getResponseHeaders();
	}

	@Override
	protected Object doInBackground(Object[] params) {
		return requestWithRetry();
	}

	@Override
	protected void onCancelled() {
		super.onCancelled();
	}


	@Override
	protected void onPostExecute(Object result) {
		super.onPostExecute(result);
		// The cast holds because doInBackground returns the TaskResult from requestWithRetry.
		TaskResult res = (TaskResult) result;
		// Example: a read failure sets status 20107, so onError(20107) runs.
		if (res.status == 1) {
			onSuccess(res.body);
		} else {
			onError(res.status);
		}
	}

	@Override
	protected void onProgressUpdate(Object[] values) {
		super.onProgressUpdate((Integer[]) values);
	}

	public static final class TaskResult //结果
	{
		public int status = 1; // 1 表示成功，其他为错误码
		public String body;
	}
}
