/*
 * A File subtype exposing url and localPath getters; the protected constructor passes an empty
 * path to File.
 */
package com.qihoo.mall.api;

import java.io.File;

public final class DownloadFile extends File {
	private String url;
	private String localPath;

	public final String getUrl(){
		return url;
	}

	public final String getLocalPath(){
		return localPath;
	}
	protected DownloadFile() {
		super("");
	}
}
