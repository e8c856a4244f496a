/*
 * Reads a whole stream into a string, and joins map entries into one string using caller-chosen
 * separators.
 */
package com.qihoo360.accounts.net;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Set;

/**
 * 流工具类
 */
public final class StreamUtils {
	/**
	 * 读取流数据
	 */
	public static String readStream(final InputStream in, final String encoding) {
		try {
			final ByteArrayOutputStream baos = new ByteArrayOutputStream();

			final byte[] buffer = new byte[1024];
			int len = 0;
			while ((len = in.read(buffer)) != -1) {
				baos.write(buffer, 0, len);
			}
			final byte[] data = baos.toByteArray();
			baos.close();
			return new String(data, encoding);
		} catch (IOException e) {
			e.printStackTrace();
		}
		return "";
	}


	/**
	 * 把参数列表转变为字符串
	 */
	public static String buildQuery(final HashMap<String, String> params,
									final String line_end, final String two_end) {
		final StringBuilder query = new StringBuilder();
		final Set<String> keys = params.keySet();
		for (final String key : keys) {
			final String value = params.get(key);
			query.append(key + line_end + value + two_end);
		}
		return query.toString();
	}
}
