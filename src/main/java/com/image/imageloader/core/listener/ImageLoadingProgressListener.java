package com.image.imageloader.core.listener;

import android.view.View;

/**
 * Receives load progress for a URI as current and total counts.
 */
public interface ImageLoadingProgressListener {

	void onProgressUpdate(String imageUri, View view, int current, int total);
}
