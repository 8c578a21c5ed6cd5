/*
 * Builds a GifDrawable from a file path with the configured loop count and corner radius. It
 * attaches the view's AnimationListener when the ImageAware is a GifImageViewAware that has one,
 * then sets the drawable on the ImageAware. If reading or building the GIF throws IOException, the
 * error is not rethrown and no drawable is set.
 */
package com.image.imageloader.core.display;

import com.nostra13.universalimageloader.core.assist.LoadedFrom;
import com.image.imageloader.core.imageaware.GifImageViewAware;
import com.nostra13.universalimageloader.core.imageaware.ImageAware;

import java.io.File;
import java.io.IOException;

import pl.droidsonroids.gif.AnimationListener;
import pl.droidsonroids.gif.GifDrawable;
import pl.droidsonroids.gif.GifDrawableBuilder;

@SuppressWarnings("unused")
public final class RoundedGifDisplayer implements GifDisplayer {

    private final int loopCount;
    private final float mRadius;

    /**
     * 创建gif显示器
     *
     * @param loopCount 播放次数
     * @param radius    圆角半径
     */
    public RoundedGifDisplayer(int loopCount, float radius) {
        this.loopCount = loopCount;
        mRadius = radius;
    }

    public RoundedGifDisplayer(float radius) {
        // The radius-only constructor passes a loop count of 0 to setLoopCount.
        this(0, radius);
    }

    @Override
    public void display(File file, ImageAware imageAware, LoadedFrom loadedFrom) {
        final GifDrawableBuilder builder = new GifDrawableBuilder();
        GifDrawable drawable = null;
        try {
            builder.from(file.getPath());
            drawable = builder.build();
            drawable.setLoopCount(loopCount);
            drawable.setCornerRadius(mRadius);
            if (imageAware instanceof GifImageViewAware) {
                final AnimationListener animationListener = ((GifImageViewAware) imageAware).getAnimationListener();
                if (animationListener != null) {
                    drawable.addAnimationListener(animationListener);
                }
            }
            imageAware.setImageDrawable(drawable);

        } catch (IOException e) {
            if (drawable != null) {
                drawable.setCallback(null);
                if (!drawable.isRecycled()) {
                    drawable.recycle();
                }
            }
        }
    }
}
