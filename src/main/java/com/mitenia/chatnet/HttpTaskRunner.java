/*
 * Runs HTTP GET, form-encoded POST and multipart POST requests. Each outcome goes to an Android
 * Handler as what 10 with the response text or what 20 with an error string. The static request
 * methods block, so the enqueue methods wrap them in runnables on a shared cached thread pool.
 * Each runnable keeps its ProgressTicker in a static queue while its request runs. The executor,
 * the queue and the future map are created again whenever they are found null.
 */
package com.mitenia.chatnet;

import android.os.Handler;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

/**
 * 网络管理器
 * 
 */
public final class HttpTaskRunner {
	/**
	 * Lazily created singleton. The request helpers themselves are static and need no instance.
	 */
	private static HttpTaskRunner instance = null;
	/**
	 * Holds the tickers of requests running on the pool. Each one is added when its runnable
	 * starts and removed when the request returns or throws.
	 */
	private static ConcurrentLinkedQueue<ProgressTicker> taskQueue = new ConcurrentLinkedQueue<ProgressTicker>();
	private static ConcurrentMap<Future, ProgressTicker> futureMap = new ConcurrentHashMap<Future, ProgressTicker>();
	/**
	 * A cached pool gives each enqueued request an idle or new thread, so requests run side by
	 * side rather than in turn.
	 */
	private static ExecutorService executor = Executors.newCachedThreadPool();
	private static boolean active = true;
	private static Handler handler = null;

	/**
	 * Size of the buffer each postMultipart call reads its files through.
	 */
	private static final int BUFFER_SIZE = 10240;
	/**
	 * notifyWaiters calls notifyAll on this lock only while pending is true and then sets pending
	 * to false. No method in this class sets it back, so only the first call wakes waiting
	 * threads.
	 */
	private Object lock = new Object();
	private boolean pending = true;
	public static HttpTaskRunner getInstance() {
		if (instance == null)
			instance = new HttpTaskRunner();
		return instance;
	}
	/**
	 * multipart格式的POST请求
	 * @param handler
	 * @param requestURL
	 * @param map
	 * @param file
	 */
	public static void postMultipart(Handler handler, String requestURL,
			Map<String, String> map, Map<String, File> file) {
		// 数据分隔线
		String BOUNDARY = UUID.randomUUID().toString();
		String PREFIX = "--", LINE_END = "\r\n";
		String CONTENT_TYPE = "multipart/form-data";
		String CHARSET = "UTF-8";

		HttpURLConnection conn = null;
		DataOutputStream outStream = null;
		try {
			URL url = new URL(requestURL);
			conn = (HttpURLConnection) url.openConnection();
			// Only a read timeout of 15 seconds is set, so connecting uses the connection's
			// default.
			conn.setReadTimeout(15 * 1000);
			conn.setDoInput(true);
			conn.setDoOutput(true);
			conn.setUseCaches(false);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("connection", "keep-alive");
			conn.setRequestProperty("Charsert", CHARSET);
			conn.setRequestProperty("Content-Type", CONTENT_TYPE
					+ ";boundary=" + BOUNDARY);

			StringBuilder sb = new StringBuilder();
			// map must not be null, because a NullPointerException here is caught by neither
			// handler below. Each entry becomes one part: the boundary line, a disposition naming
			// the key, the text type and encoding lines, a blank line, then the value and CRLF.
			for (Map.Entry<String, String> entry : map.entrySet()) {

				sb.append(PREFIX);
				sb.append(BOUNDARY);
				sb.append(LINE_END);
				sb
						.append("Content-Disposition: form-data; name=\""
								+ entry.getKey() + "\"" + LINE_END);
				sb.append("Content-Type: text/plain" + "; charset=" + CHARSET
						+ LINE_END);
				sb.append("Content-Transfer-Encoding: 8bit" + LINE_END);
				sb.append(LINE_END);
				sb.append(entry.getValue());
				sb.append(LINE_END);
			}
			outStream = new DataOutputStream(conn
					.getOutputStream());
			outStream.write(sb.toString().getBytes());
			// file may be null, in which case only the text parts are sent.
			if (file != null) {

				for (Map.Entry<String, File> entry : file.entrySet()) {
					StringBuilder fileSB = new StringBuilder();
					fileSB.append(PREFIX);
					fileSB.append(BOUNDARY);
					fileSB.append(LINE_END);
					fileSB
							.append("Content-Disposition: form-data; name=\""
									+ entry.getKey()
									+ "\"; filename=\""
									+ entry.getValue().getName() + "\""
									+ LINE_END);
					fileSB
							.append(					
									"Content-Type: application/octet-stream; charset="
											+ CHARSET + LINE_END);
					fileSB.append(LINE_END);
					outStream.write(fileSB.toString().getBytes());

					// Each file is streamed through a BUFFER_SIZE buffer instead of being loaded
					// whole. Its stream is closed in finally even when a write fails, and the CRLF
					// after it ends the part.
					InputStream is = new FileInputStream(entry.getValue());
					byte[] fileBuffer = new byte[BUFFER_SIZE];
					int byteSize;
					try {
					while ((byteSize = is.read(fileBuffer)) != -1) {
					
						outStream.write(fileBuffer, 0, byteSize);
					}

					} finally {
						is.close();
					}
					outStream.write(LINE_END.getBytes());
				}

			}

			// The closing delimiter is the boundary with -- on both sides, and it ends the body.
			byte[] end_data = (PREFIX + BOUNDARY + PREFIX + LINE_END).getBytes();
			outStream.write(end_data);
			outStream.flush();

			// Lines are joined without their breaks, so a reply of a, newline, b arrives as ab.
			// getInputStream throws IOException for error statuses, which ends as what 20.
			int res = conn.getResponseCode();
			InputStream in = conn.getInputStream();
			InputStreamReader isReader = new InputStreamReader(in);
			BufferedReader bufReader = new BufferedReader(isReader);
			String line = null;
			String data = "";
			while ((line = bufReader.readLine()) != null) {

				data += line;
			}
			if (res == 200) {
				int ch;
				StringBuilder sb2 = new StringBuilder();
				while ((ch = in.read()) != -1) {
					sb2.append((char) ch);
				}
			}

			outStream.close();
			in.close();
			conn.disconnect();
			// Any response that could be read is sent as what 10, whatever its status code.
			handler.sendMessage(handler.obtainMessage(10,
					data));
		} catch (IOException e) {
			handler.sendMessage(handler.obtainMessage(20, "网络异常"));

		} catch (OutOfMemoryError e) {
			handler.sendMessage(handler.obtainMessage(20, "内存异常"));
		} finally {
			// Closing and disconnecting again here covers the exception paths that never reached
			// the calls above.
			if (outStream != null) {
				try {
					outStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (conn != null) {
				conn.disconnect();
			}
		}
	
	}
	
	/**
	 * get请求
	 * @param url			请求路径
	 * @param handler		回调handler
	 */

	protected static void httpGet(String url, Handler handler) {
		// A 200 reply is read fully into memory and sent as what 10, decoded as UTF-8. A 404 or
		// any other status sends what 20 with the text 404, and any exception sends what 20 with
		// the network error text.
		URL mURL = null;
		InputStream inputStream = null;
		ByteArrayOutputStream outputStream = null;
		try {
			mURL = new URL(url);
			HttpURLConnection connection = (HttpURLConnection) mURL
					.openConnection();

			// 网络连接超时时间
			connection.setConnectTimeout(5 * 1000);
			// 网络读取到服务器上获取数据流的超时时间
			connection.setReadTimeout(10 * 1000);
			// 设置请求方式，默认为GET
			connection.setRequestMethod("GET");

			outputStream = new ByteArrayOutputStream();
			if (connection.getResponseCode() == 404) {
				handler
						.sendMessage(handler.obtainMessage(20,
								"404"));
			} else if (connection.getResponseCode() == 200) {
				inputStream = connection.getInputStream();
				byte[] buffers = new byte[1024 * 8];
				int hasRead = 0;
				while ((hasRead = inputStream.read(buffers)) != -1) {
					outputStream.write(buffers, 0, hasRead);
				}

				outputStream.flush();
				buffers = outputStream.toByteArray();
				handler.sendMessage(handler.obtainMessage(10,
						new String(buffers, 0, buffers.length, "utf-8")));
			} else {
				handler.sendMessage(handler.obtainMessage(20,
						"404"));
			}
		} catch (Exception e) {
			handler.sendMessage(handler.obtainMessage(20, "网络异常"));
		} finally {
			try {
				if (inputStream != null) {
					inputStream.close();
				}
				if (outputStream != null) {
					outputStream.close();

				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

	}

	/**
	 * post请求
	 * 
	 * @param POST_PARAMETERS
	 * @param POST_URL
	 * @param mHandler
	 */
	public static void httpPost(final List<NameValuePair> POST_PARAMETERS,
			final String POST_URL, Handler mHandler) {
		// Parameters are form-encoded as UTF-8 and sent with a new DefaultHttpClient on each call.
		// Only status 200 gives what 10 with the body as text. Every other status or exception
		// gives what 20 with Net Exception.
		String result = "";
		HttpPost httpPost = new HttpPost(POST_URL);
		DefaultHttpClient httpClient = new DefaultHttpClient();
		try {
			httpPost.setEntity(new UrlEncodedFormEntity(POST_PARAMETERS,
					"UTF-8"));
			HttpResponse response = httpClient.execute(httpPost);
			if (response.getStatusLine().getStatusCode() == 200) {

				result = EntityUtils.toString(response.getEntity());

				mHandler.sendMessage(mHandler.obtainMessage(10,
						result));

			} else {
				mHandler
						.sendMessage(mHandler.obtainMessage(20,
								"Net Exception"));

			}
		} catch (ClientProtocolException e) {
			mHandler.sendMessage(mHandler.obtainMessage(20,
					"Net Exception"));
		} catch (IOException e) {
			mHandler.sendMessage(mHandler.obtainMessage(20,
					"Net Exception"));
		} catch (Exception e) {
			mHandler.sendMessage(mHandler.obtainMessage(20,
					"Net Exception"));
		} finally {
			// Shutting the client down in finally releases its connections whether or not the
			// request succeeded.
			httpClient.getConnectionManager().shutdown();
		}
	}

	private void notifyWaiters() {
		synchronized (lock) {
			if (pending == true) {
				lock.notifyAll();
				pending = !pending;
			}

		}
	}

	/**
	 * httpget执行
	 * @param ticker		进度任务
	 * @param url			Url路径
	 * @param handler		回调handler
	 */
	public final void enqueueGet(final ProgressTicker ticker,
			final String url, Handler handler) {
		// The pool is created again only if it is null, and notifyWaiters then wakes blocked
		// threads if the pending flag still allows it.
		if (executor == null) {
			executor = Executors.newCachedThreadPool();
			notifyWaiters();
		}
		if (taskQueue == null) {
			taskQueue = new ConcurrentLinkedQueue<ProgressTicker>();
		}
		if (futureMap == null) {
			futureMap = new ConcurrentHashMap<Future, ProgressTicker>();
		}

		// The request runs on a pool thread, so this method returns at once and the result arrives
		// only through the handler.
		executor.execute(new Runnable() {
			public void run() {
				// Because removal happens in finally, the queue holds only the tickers of requests
				// still running, even when a request throws.
				taskQueue.offer(ticker);
				notifyWaiters();
				try {
					httpGet(url, handler);
				} finally {
					taskQueue.remove(ticker);
				}
			}
		});

	}
	/**
	 * httppost执行
	 * @param ticker
	 * @param url
	 * @param handler
	 * @param list
	 */

	public final void enqueuePost(final ProgressTicker ticker,
			final String url, final Handler handler,
			final List<NameValuePair> list) {
		if (executor == null) {
			executor = Executors.newCachedThreadPool();
			notifyWaiters();
		}
		if (taskQueue == null) {
			taskQueue = new ConcurrentLinkedQueue<ProgressTicker>();
		}
		if (futureMap == null) {
			futureMap = new ConcurrentHashMap<Future, ProgressTicker>();
		}

		// Works like enqueueGet, except that the runnable calls httpPost with the parameter list.
		executor.execute(new Runnable() {
			public void run() {
				taskQueue.offer(ticker);
				notifyWaiters();
				try {
					httpPost(list, url, handler);
				} finally {
					taskQueue.remove(ticker);
				}
			}
		});

	}

	/**
	 * Queues its work the same way as enqueuePost but runs postMultipart, so map must be non-null
	 * while file may be null.
	 */
	public final void enqueueMultipart(final ProgressTicker ticker,
			final String requestURL, final Handler handler,
			final Map<String, String> map, final Map<String, File> file) {
		if (executor == null) {
			executor = Executors.newCachedThreadPool();
			notifyWaiters();
		}
		if (taskQueue == null) {
			taskQueue = new ConcurrentLinkedQueue<ProgressTicker>();
		}
		if (futureMap == null) {
			futureMap = new ConcurrentHashMap<Future, ProgressTicker>();
		}

		executor.execute(new Runnable() {
			public void run() {
				taskQueue.offer(ticker);
				notifyWaiters();
				try {
					HttpTaskRunner.postMultipart(handler, requestURL, map, file);
				} finally {
					taskQueue.remove(ticker);
				}
			}
		});

	}

}
