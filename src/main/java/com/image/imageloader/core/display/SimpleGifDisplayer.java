/*
 * Displays a GIF file by building a GifDrawable from the file's path, setting its loop count,
 * attaching the animation listener carried by a GifImageViewAware when there is one, and handing
 * the drawable to the ImageAware. If any step throws, a drawable that was already built is
 * detached and recycled so its native memory is freed, and the exception is not passed on.
 */
package com.image.imageloader.core.display;

import com.nostra13.universalimageloader.core.assist.LoadedFrom;
import com.image.imageloader.core.imageaware.GifImageViewAware;
import com.nostra13.universalimageloader.core.imageaware.ImageAware;

import java.io.File;

import pl.droidsonroids.gif.AnimationListener;
import pl.droidsonroids.gif.GifDrawable;
import pl.droidsonroids.gif.GifDrawableBuilder;

public final class SimpleGifDisplayer implements GifDisplayer {

	/**
	 * Passed straight to GifDrawable.setLoopCount, where 0 means loop forever.
	 */
	private final int loopCount;

	public SimpleGifDisplayer() {
		// Defaults to looping forever.
		this(0);
	}

	public SimpleGifDisplayer(int loopCount) {
		this.loopCount = loopCount;
	}

	@Override
	public void display(File file, ImageAware imageAware,
			LoadedFrom loadedFrom) {
		GifDrawableBuilder builder = new GifDrawableBuilder();
		// Declared outside the try so the catch block can still recycle it when build succeeded
		// but a later step threw.
		GifDrawable gifD = null;
		try {
			builder.from(file.getPath()); 
            gifD = builder.build(); 
            gifD.setLoopCount(loopCount);
            // Only GifImageViewAware carries a listener; other ImageAware types get a drawable
            // with no listener attached.
            if (imageAware instanceof GifImageViewAware) {
            	AnimationListener animation = ((GifImageViewAware) imageAware).getAnimationListener();
            	if (animation != null) {
            		gifD.addAnimationListener(animation);
            	}
            }
			imageAware.setImageDrawable(gifD);
		} catch (Exception e) {
			// Release the native GIF resources if displaying failed
			if (gifD != null) {
				try {
					gifD.setCallback(null);
					if (!gifD.isRecycled()) {
						gifD.recycle();
					}
				} catch (Exception ex) {
				}
			}
		}

	}

}
