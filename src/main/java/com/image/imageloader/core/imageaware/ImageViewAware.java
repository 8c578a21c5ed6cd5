/*
 * Wraps an ImageView for the image loader. Width and height fall back to the view's max width or
 * height when the base class reports none, and the scale type is read from the ImageView. Before a
 * drawable or bitmap is set, any GifDrawable the view currently shows is detached and recycled.
 * Errors while setting an image are logged rather than thrown.
 */
package com.image.imageloader.core.imageaware;

import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import com.image.imageloader.core.assist.ViewScaleType;

import pl.droidsonroids.gif.GifDrawable;

public class ImageViewAware extends ViewAware {

	public ImageViewAware(ImageView imageView)
			throws IllegalViewAwareException {
		super(imageView);
	}

	public ImageViewAware(ImageView imageView, boolean checkActualViewSize)
			throws IllegalViewAwareException {
		super(imageView, checkActualViewSize);
	}

	public int getWidth() {
		int width = super.getWidth();
		// An unset max width is Integer.MAX_VALUE, so both bounds are checked; for example, a base
		// width of 0 with maxWidth 300 gives 300, while maxWidth MAX_VALUE keeps 0.
		if (width <= 0) {
			// If the view is gone, get yields null, instanceof is false and width stays as the
			// base class gave it.
			View view = (View) this.viewRef.get();
			if ((view instanceof ImageView)) {
				int maxWidth = ((ImageView) view).getMaxWidth();
				if ((maxWidth > 0) && (maxWidth < 2147483647)) {
					width = maxWidth;
				}
			}
		}
		return width;
	}

	public int getHeight() {
		int height = super.getHeight();
		// Same fallback as getWidth, using the max height.
		if (height <= 0) {
			View view = (View) this.viewRef.get();
			if ((view instanceof ImageView)) {
				int maxHeight = ((ImageView) view).getMaxHeight();
				if ((maxHeight > 0) && (maxHeight < 2147483647)) {
					height = maxHeight;
				}
			}
		}
		return height;
	}

	public ViewScaleType getScaleType() {
		View view = (View) this.viewRef.get();
		if ((view instanceof ImageView)) {
			return ViewScaleType.fromImageView((ImageView) view);
		}
		return super.getScaleType();
	}

	public ImageView getWrappedView() {
		return (ImageView) super.getWrappedView();
	}

	protected void setImageDrawableInto(Drawable drawable, View view) {
		if ((view instanceof ImageView)) {
			try {
				ImageView imageView = (ImageView) view;
				// The old GIF is recycled before it is replaced, so its native buffers are freed
				// while it is still reachable through the view.
				gifDrawableRecycle(imageView);
				imageView.setImageDrawable(drawable);
				// An AnimationDrawable does not play on its own, so it is started once it is in
				// the view.
				if ((drawable instanceof AnimationDrawable)) {
					((AnimationDrawable) drawable).start();
				}
			} catch (Exception e) {
				Log.e("setImageDrawableInto", e.toString());
			}
		}
	}

	protected void setImageBitmapInto(Bitmap bitmap, View view) {
		if ((view instanceof ImageView)) {
			try {
				ImageView imageView = (ImageView) view;
				gifDrawableRecycle(imageView);
				imageView.setImageBitmap(bitmap);
			} catch (Exception e) {
				Log.e("setImageBitmapInto", e.toString());
			}
		}
	}

	private void gifDrawableRecycle(ImageView imageView) {
		if (imageView == null) {
			return;
		}
		Drawable drawable = imageView.getDrawable();
		if ((drawable instanceof GifDrawable)) {
			GifDrawable gifDrawable = (GifDrawable) drawable;
			// Detaching the callback first stops the recycled drawable from asking this view to
			// redraw.
			gifDrawable.setCallback(null);
			if (!gifDrawable.isRecycled()) {
				gifDrawable.recycle();
			}
		}
	}
}
