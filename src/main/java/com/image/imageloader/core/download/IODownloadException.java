/*
 * Checked exception that keeps a response code and puts it, with the image URI, into its message;
 * a null URI is written as the text null.
 */
package com.image.imageloader.core.download;

public class IODownloadException extends Exception {

	private final int mResponseCode;

	IODownloadException(int responseCode, String imageUri) {
		super("response " + responseCode + "," + ((imageUri == null ? "null"
				: imageUri)));
		this.mResponseCode = responseCode;
	}

	public IODownloadException(String imageUri) {
		super("response null," + ((imageUri == null ? "null" : imageUri)));
		// 0 marks that no response code was received.
		this.mResponseCode = 0;
	}

	public int getResponseCode() {
		return this.mResponseCode;
	}

}
