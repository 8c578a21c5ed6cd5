package com.image.imageloader.core.process;

import android.graphics.Bitmap;

/**
 * Single-method hook that takes a bitmap and returns the processed bitmap.
 */
public interface BitmapProcessor {

	Bitmap process(Bitmap bitmap);
}
