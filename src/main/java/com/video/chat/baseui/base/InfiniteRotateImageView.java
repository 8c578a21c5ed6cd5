/*
 * Spins an image view continuously, one full turn per rotateCircleDuration milliseconds, while it
 * is visible and attached to a window. Becoming visible, being attached and getting a first
 * non-zero size each try to start the animator, while hiding or detaching cancels it. startRotate
 * and stopRotate share the single mAnimation field, so null means nothing is spinning and non-null
 * blocks a second animator.
 */
package com.video.chat.baseui.base;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.animation.LinearInterpolator;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.core.view.ViewCompat;

import com.video.chat.baseui.R;

public class InfiniteRotateImageView extends AppCompatImageView {
    /**
     * Running rotation animator, or null when stopped; startRotate builds a new one only while
     * this is null.
     */
    private ObjectAnimator mAnimation;
    /**
     * 转一圈所耗时间
     */
    private long rotateCircleDuration = 1000;
    public InfiniteRotateImageView(Context context) {
        this(context, null, 0);
    }

    public InfiniteRotateImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public InfiniteRotateImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        if (attrs != null) {
            TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.InfiniteRotateImageView);
            if (array != null) {
                rotateCircleDuration = array.getColor(R.styleable.InfiniteRotateImageView_infiniteRotateImageView_duration, 1000);
                array.recycle();
            }
        }
    }

    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);
        if (visibility == VISIBLE) {
            // A view made visible before it is attached waits for onAttachedToWindow or
            // onSizeChanged to start spinning.
            if (ViewCompat.isAttachedToWindow(this)) {
                startRotate();
            }
        } else {
            stopRotate();
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // A zero size at attach time, before layout, defers the start to onSizeChanged.
        if (getVisibility() == VISIBLE && getWidth() > 0 && getHeight() > 0) {
            startRotate();
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // The null check keeps later resizes from restarting the animator and resetting the angle.
        if (w > 0 && h > 0 && getVisibility() == VISIBLE && isAttachedToWindow() && mAnimation == null) {
            startRotate();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        stopRotate();
    }

    private void startRotate() {
        if (mAnimation == null) {
            // Goes from 0 to 359 degrees rather than 360, and each repeat starts again at 0.
            mAnimation = ObjectAnimator.ofFloat(this, "rotation", 0f, 359f).setDuration(rotateCircleDuration);
            mAnimation.setInterpolator(new LinearInterpolator());
            mAnimation.setRepeatCount(ValueAnimator.INFINITE);
            mAnimation.start();
        }
    }

    private void stopRotate() {
        if (mAnimation != null) {
            mAnimation.cancel();
            clearAnimation();
            // Clearing the field lets the next startRotate build a fresh animator.
            mAnimation = null;
        }
    }
}
