/*
 * Image downloader that sets up the library's base downloader with a 5000 ms connect timeout and a
 * 20000 ms read timeout.
 */
package com.image.imageloader.core.download;

import android.content.Context;

import com.nostra13.universalimageloader.core.download.BaseImageDownloader;

public class AuthImageDownloader extends BaseImageDownloader {

	/**
	 * @param context
	 *            Application context
	 */
	public AuthImageDownloader(Context context) {
		this(context, 5000, 20000);
	}

	/**
	 * Private, so callers can only get the fixed timeouts.
	 */
	private AuthImageDownloader(Context context, int connectTimeout,
			int readTimeout) {
		super(context, connectTimeout, readTimeout);
	}
}
