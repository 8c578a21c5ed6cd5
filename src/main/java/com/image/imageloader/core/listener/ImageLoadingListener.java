/*
 * Callbacks for the stages of an image load, each given the image URI and target view: start,
 * failure with a reason, completion with the bitmap, and cancellation.
 */
package com.image.imageloader.core.listener;

import android.graphics.Bitmap;
import android.view.View;

import com.image.imageloader.core.assist.FailReason;

public interface ImageLoadingListener {

	void onLoadingStarted(String imageUri, View view);

	void onLoadingFailed(String imageUri, View view, FailReason failReason);

	void onLoadingComplete(String imageUri, View view, Bitmap loadedImage);

	void onLoadingCancelled(String imageUri, View view);
}
