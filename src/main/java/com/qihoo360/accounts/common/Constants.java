/*
 * Shared static text and count fields, plus the response kinds a request can yield.
 */
package com.qihoo360.accounts.common;

public final class Constants {
	public static String sharedText;
	public static int sharedCount;

	public enum ResponseType {
		RESPONSE_INT, RESPONSE_BOOL, RESPONSE_STRING, RESPONSE_JSONOBJECT
	}

}
