/*
 * ImageViewAware that can also carry an AnimationListener, which SimpleGifDisplayer reads and
 * attaches to the GifDrawable it builds for this view.
 */
package com.image.imageloader.core.imageaware;

import android.widget.ImageView;

import com.nostra13.universalimageloader.core.imageaware.ImageViewAware;

import java.lang.ref.WeakReference;

import pl.droidsonroids.gif.AnimationListener;

public class GifImageViewAware extends ImageViewAware {
	/**
	 * Held weakly, so this object does not keep the listener alive; once it is collected,
	 * getAnimationListener returns null.
	 */
	WeakReference<AnimationListener> mAnimationListener;

	public GifImageViewAware(ImageView imageView)
			throws IllegalViewAwareException {
		super(imageView);
	}

	public GifImageViewAware(ImageView imageView,
			AnimationListener animationListener)
			throws IllegalViewAwareException {
		super(imageView);
		this.mAnimationListener = new WeakReference<AnimationListener>(
				animationListener);
	}

	public AnimationListener getAnimationListener() {
		// Null when the one-argument constructor was used.
		if (this.mAnimationListener != null) {
			return (AnimationListener) this.mAnimationListener.get();
		}
		return null;
	}
}
