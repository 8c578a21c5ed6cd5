/*
 * Shows an image loaded asynchronously from a URI, lets the user drag and pinch-zoom it, and in
 * clip mode keeps a fixed crop rectangle with a dimmed overlay outside it so a cropped bitmap can
 * be produced. Attaching, sizing or setUri start a load through the engine, and mCallback installs
 * the result through updateBitmap. createClipRect then computes the clip rectangle, the starting
 * matrix and the scale limits. Touch events change mCurrMatrix relative to mSavedMatrix; on
 * release the transform is clamped, possibly animated, and in clip mode a delayed region reload is
 * drawn over the clip rectangle. State is shared through the bit flags in mFlags, and
 * mExecutingBitmapTaskTag drops stale load results.
 */
package com.video.chat.baseui.base.image;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.animation.DecelerateInterpolator;

import com.video.chat.baseui.R;
import com.video.chat.baseui.base.image.callback.BitmapClipCallback;
import com.video.chat.baseui.base.image.callback.LoadCallback;
import com.video.chat.baseui.base.image.core.ImageClipCore;
import com.video.chat.baseui.base.image.core.LoadTask;
import com.video.chat.baseui.base.image.entity.BitmapLoadingInfo;

import java.lang.ref.WeakReference;

/**
 * 可裁剪的ImageView，其特性如下：
 * 1、该类支持裁剪图片的顶边、底边、左边和右边；若不执行裁剪操作，该类表现为一个超级ImageView；
 * 2、该类的裁剪框位置在该视图中是固定的，移动的是图片。
 */
public class ImageClipView extends View {
    /**
     * Scale types for the loading drawable, read from the loadingImageDrawableScaleType attribute
     * and used by onSizeChanged to compute the drawable's bounds.
     */
    private static final int ATTRS_SCALE_TYPE_CENTER = 0;
    private static final int ATTRS_SCALE_TYPE_FIT_CENTER = 1;
    private static final int ATTRS_SCALE_TYPE_CENTER_CROP = 2;

    /**
     * Bits of mFlags. FIRST_LOAD stays set until updateBitmap installs a bitmap, and while it is
     * set the next loaded bitmap replaces mBitmap instead of being treated as a region reload.
     */
    private static final int FLAG_FIRST_LOAD = 0x0001;
    /**
     * Set for the whole asynchronous load started by clipBitmap and cleared when its callback
     * fires or when the request cannot be made.
     */
    private static final int FLAG_CLIPPING = 0x0002;
    private static final int FLAG_ROTATING = 0x0004;
    /**
     * When set, loadHighQualityBitmap is called after every alignment of the transform.
     */
    private static final int FLAG_HIGH_QUALITY = 0x0008;
    private static final int FLAG_ANIMATING = 0x0010;
    /**
     * Mirrors the loader's isZipped report for the main bitmap; region reloads are only requested
     * while it is set.
     */
    private static final int FLAG_ZIPPED = 0x0020;
    private static final int FLAG_CLIP_MODE = 0x0040;// 该标记应该只存在于剪裁模式中
    private static final int FLAG_ATTACHED_TO_WINDOW = 0x0080;
    /**
     * Set when the failedImageDrawableRes attribute exists; only then does a failed load fall back
     * to that drawable.
     */
    private static final int FLAG_HAS_DEFINED_FAILURE_DRAWABLE_RES = 0x0100;
    /**
     * Set while the shown bitmap came from the failure drawable, so clipBitmap crops that drawable
     * instead of mUri.
     */
    private static final int FLAG_USING_FAILURE_DRAWABLE_RES = 0x0200;
    
    /**
     * Records that this view currently holds requestDisallowInterceptTouchEvent(true) on its
     * parent, so the request is released at most once per gesture.
     */
    private static final int FLAG_REQUESTING_DISALLOW_INTERCEPT_TOUCH_EVENT = 0x0400;

    /**
     * Touches are refused while any of these bits is set: before the first bitmap arrives, during
     * a clip, while rotating or while an alignment animation runs.
     */
    private static final int MASK_CAN_NOT_TOUCH = FLAG_FIRST_LOAD |
            FLAG_CLIPPING |
            FLAG_ROTATING |
            FLAG_ANIMATING;

    /**
     * Gesture state: DRAG from the first finger, ZOOM once a second finger is far enough away,
     * NONE after release or cancel.
     */
    private static final int TOUCH_NONE = 0;
    private static final int TOUCH_DRAG = 1;
    private static final int TOUCH_ZOOM = 2;

    /**
     * Starts with a first load pending and high quality on; initAttrs rewrites the high-quality
     * bit when attributes are supplied.
     */
    private int mFlags = FLAG_FIRST_LOAD | FLAG_HIGH_QUALITY;
    private int mTouchMode = TOUCH_NONE;

    private ImageClipCore mEngine;
    private int mClipRectMarginLeft;
    private int mClipRectMarginTop;
    private int mClipRectMarginRight;
    private int mClipRectMarginBottom;
    private float mClipRectRatios;
    private int mClipRotateDegree;

    /**
     * Tag of the newest load request, taken from the current time. A result whose tag differs is
     * ignored, and isIntercepted reports that mismatch.
     */
    private long mExecutingBitmapTaskTag;
    private String mUri;
    /**
     * Output width in pixels for clipBitmap; together with mClipRectRatios, which is width divided
     * by height, it sets the output height.
     */
    private int mClipWidth;

    /**
     * Distance between the two fingers when the pinch started; each move scales by the new
     * distance divided by this one.
     */
    private float oriDis = 1f;
    /**
     * Scale limits from attributes; initAttrs raises the maximum to the minimum if it is smaller.
     */
    private float mMinScaleFromAttrs = 0.3f;
    private float mMaxScaleFromAttrs = 1.0f;

    /**
     * -1 until createClipRect has a bitmap; alignTouchTransform ignores limits that are not
     * positive.
     */
    private float mMinScaleForClipMode = -1.0f;
    private float mMaxScaleForClipMode = -1.0f;

    /**
     * Preview limits recomputed by createClipRect from the view size and the bitmap size.
     */
    private float mMinScaleForPreviewMode = 0.3f;
    private float mMaxScaleForPreviewMode = 1.0f;

    private int mFailedImageDrawableRes;
    private Drawable mLoadingImageDrawable;
    private int mLoadingImageDrawableScaleType = ATTRS_SCALE_TYPE_CENTER;

    private Paint mPaint;
    /**
     * Click timing uses the platform double-tap and long-press timeouts; a press longer than the
     * long-press timeout or moving more than 10 px is not a click.
     */
    private final long DOUBLE_CLICK_INTERVAL = ViewConfiguration.getDoubleTapTimeout();
    private final long AVAILABLE_CLICK_INTERVAL = ViewConfiguration.getLongPressTimeout();
    private static final float AVAILABLE_CLICK_MOVE_RANGE = 10.0f;
    private long touchDownTimeMillis;
    private long preClickTimeMillis;
    private float touchDownX, touchDownY;
    /**
     * Main-looper handler used only for the delayed high-quality reload; all its messages are
     * removed on detach and before each new post.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    /**
     * Overlay path built from the whole view clockwise plus the clip rectangle counter-clockwise,
     * so under the default winding fill the clip rectangle is left unpainted.
     */
    private final Path mOverlapPath = new Path();
    private int mOverlapColor = 0xAA000000;

    /**
     * Scratch buffer for Matrix.getValues, reused to avoid allocating on every touch event and
     * frame.
     */
    private final float[] mMatrixValues = new float[9];
    /**
     * View size in pixels; loading and layout wait until both values are positive.
     */
    private final int[] mWH = new int[2];
    /**
     * Size of mBitmap as decoded and the size the loader reported for the source; the original
     * size falls back to the decoded size when the loader gave none.
     */
    private final int[] mBitmapWH = new int[2];
    private final int[] mBitmapOriginalWH = new int[2];
    /**
     * mCurrMatrix draws mBitmap. mSavedMatrix is the snapshot that drags, pinches and animation
     * frames start from. mScaleMatrix places mClipBitmap relative to the clip rectangle's top-left
     * corner.
     */
    private final Matrix mCurrMatrix = new Matrix();
    private final Matrix mSavedMatrix = new Matrix();
    private final Matrix mScaleMatrix = new Matrix();
    private final Matrix mBitmapRotateMatrix = new Matrix();
    /**
     * mBitmapRect is the on-screen rectangle of mBitmap under mCurrMatrix, kept current by
     * alignBitmapRect. mClampTranslateRect is scratch space for predicting the rectangle after a
     * scale.
     */
    private final RectF mClipRect = new RectF();
    private final RectF mBitmapRect = new RectF();
    private final RectF mClampTranslateRect = new RectF();
    private final PointF mStartPoint = new PointF();
    private final PointF mMidPoint = new PointF();
    /**
     * Receives both full loads and region reloads. A success either installs the first bitmap or
     * keeps a region bitmap. A failure may retry once with the failure drawable.
     */
    private final LoadCallback mCallback = new LoadCallback() {

        @Override
        public void onLoadedBitmap(
                BitmapLoadingInfo loadingInfo,
                long tag,
                Bitmap bitmap,
                int originalWidth,
                int originalHeight,
                boolean isZipped,
                RectF rectF,
                boolean isIntercepted
        ) {
            // Drop results from superseded requests so an older, slower load cannot overwrite a
            // newer one.
            if (tag != mExecutingBitmapTaskTag || isIntercepted) {
                return;
            }

            // The failure-drawable request is built with this callback as its last
            // BitmapLoadingInfo argument, so a result whose getTag() is this callback marks the
            // shown image as that drawable.
            if (bitmap != null && !bitmap.isRecycled()) {
                if (loadingInfo.getTag() == this) {
                    mFlags |= FLAG_USING_FAILURE_DRAWABLE_RES;
                } else {
                    mFlags &= ~FLAG_USING_FAILURE_DRAWABLE_RES;
                }

                mBitmapOriginalWH[0] = originalWidth;
                mBitmapOriginalWH[1] = originalHeight;
            } else {
                // Stop when the failed request was already the failure drawable, which prevents an
                // endless retry, or when no failure drawable is defined; the loading drawable
                // keeps showing.
                if (loadingInfo.getTag() == this || (mFlags & FLAG_HAS_DEFINED_FAILURE_DRAWABLE_RES) == 0) {
                    return;
                }
                
                final ImageClipCore engine = mEngine;
                if (engine != null) {
                    // A fresh tag makes the retry the current request. Size and percent rect are
                    // copied, so a failed region reload asks for the same region of the failure
                    // drawable.
                    mExecutingBitmapTaskTag = System.currentTimeMillis();
                    new LoadTask(
                            engine,
                            new BitmapLoadingInfo(
                                    engine.generateDrawableResUri(mFailedImageDrawableRes),
                                    loadingInfo.getTargetWidth(),
                                    loadingInfo.getTargetHeight(),
                                    loadingInfo.getPercentRectF(),
                                    this
                            ),
                            mExecutingBitmapTaskTag,
                            mCallback
                    ).loadAsync();
                }

                return;
            }

            // The first bitmap after setUri or attach becomes mBitmap and records whether the
            // loader compressed it.
            if ((mFlags & FLAG_FIRST_LOAD) != 0) {
                if (isZipped) {
                    mFlags |= FLAG_ZIPPED;
                } else {
                    mFlags &= ~FLAG_ZIPPED;
                }
                
                updateBitmap(bitmap);
            } else if (rectF != null) {// 是高清图片，预览时这句恒不成立
                // 检验是否有必要使用这张高清图片
                recycleClipBitmap();

                // Keep the region bitmap only if it is for the region last requested by
                // loadHighQualityBitmap and no gesture or animation started meanwhile; otherwise
                // the main bitmap has moved and this one would be drawn out of place.
                if (mLoadPercentRectF.left != rectF.left
                        || mLoadPercentRectF.right != rectF.right
                        || mLoadPercentRectF.top != rectF.top
                        || mLoadPercentRectF.bottom != rectF.bottom
                        || mTouchMode != TOUCH_NONE
                        || (mFlags & FLAG_ANIMATING) > 0) {
                    bitmap.recycle();
                    return;
                }

                mClipBitmap = bitmap;

                // Maps the region bitmap into the clip rectangle's local space, turning it by the
                // rotation's quarter turns and scaling its turned width to the clip width. For
                // example, a 1600 px wide unrotated region in an 800 px clip rectangle gets scale
                // 0.5.
                mScaleMatrix.reset();
                // Java keeps the sign of the remainder, so negative degrees give -1 to -3, and
                // each negative case repeats the positive case a full turn away, for example -1 as
                // 3.
                switch ((mClipRotateDegree / 90) % 4) {
                    // Shifting right by the height and then turning 90 degrees about (height, 0)
                    // sends (x, y) to (height - y, x), which keeps the turned bitmap inside a box
                    // starting at the origin.
                    case 1: {
                        final float scale = mClipRect.width() / bitmap.getHeight();
                        mScaleMatrix.postTranslate(bitmap.getHeight(), 0);
                        mScaleMatrix.postRotate(90, bitmap.getHeight(), 0);
                        mScaleMatrix.postScale(scale, scale);
                        break;
                    }
                    // A half turn about the centre keeps the bitmap in its own box, so only
                    // scaling by the width is needed.
                    case 2: {
                        final float scale = mClipRect.width() / bitmap.getWidth();
                        mScaleMatrix.postRotate(180, bitmap.getWidth() / 2f, bitmap.getHeight() / 2f);
                        mScaleMatrix.postScale(scale, scale);
                        break;
                    }
                    // Shifting left by the width and then turning -90 degrees about the origin
                    // sends (x, y) to (y, width - x), again inside a box at the origin.
                    case 3: {
                        final float scale = mClipRect.width() / bitmap.getHeight();
                        mScaleMatrix.postTranslate(-bitmap.getWidth(), 0);
                        mScaleMatrix.postRotate(-90, 0, 0);
                        mScaleMatrix.postScale(scale, scale);
                        break;
                    }
                    case -1: {
                        final float scale = mClipRect.width() / bitmap.getHeight();
                        mScaleMatrix.postTranslate(-bitmap.getWidth(), 0);
                        mScaleMatrix.postRotate(-90, 0, 0);
                        mScaleMatrix.postScale(scale, scale);
                        break;
                    }
                    case -2: {
                        final float scale = mClipRect.width() / bitmap.getWidth();
                        mScaleMatrix.postRotate(180, bitmap.getWidth() / 2f, bitmap.getHeight() / 2f);
                        mScaleMatrix.postScale(scale, scale);
                        break;
                    }
                    case -3: {
                        final float scale = mClipRect.width() / bitmap.getHeight();
                        mScaleMatrix.postTranslate(bitmap.getHeight(), 0);
                        mScaleMatrix.postRotate(90, bitmap.getHeight(), 0);
                        mScaleMatrix.postScale(scale, scale);
                        break;
                    }
                    default: {
                        final float scale = mClipRect.width() / bitmap.getWidth();
                        mScaleMatrix.postScale(scale, scale);
                    }
                }

                // Redraw so onDraw paints the new region bitmap over the clip rectangle.
                invalidate();
            } // end else doing high quality load
        }

        // True when the given tag is no longer the newest request.
        @Override
        public boolean isIntercepted(long tag) {
            return mExecutingBitmapTaskTag != tag;
        }
    };

    /**
     * Every constructor funnels here so attributes are read once.
     */
    public ImageClipView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initAttrs(context, attrs, defStyleAttr);
    }

    public ImageClipView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ImageClipView(Context context) {
        this(context, null);
    }

    /**
     * Takes a reference on the shared engine before loading; startLoadBitmap returns early until
     * the view has a size.
     */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        mEngine = ImageClipCore.addReference(getContext());
        mFlags |= FLAG_ATTACHED_TO_WINDOW;
        startLoadBitmap();
    }

    /**
     * Clears the attached flag, cancels a pending region reload, recycles both bitmaps, sets
     * FIRST_LOAD so a later attach loads again, and gives back the engine reference.
     */
    @Override
    protected void onDetachedFromWindow() {
        mFlags &= ~FLAG_ATTACHED_TO_WINDOW;
        super.onDetachedFromWindow();
        mHandler.removeCallbacksAndMessages(null);

        if (mBitmap != null && !mBitmap.isRecycled()) {
            mBitmap.recycle();
        }
        mBitmap = null;
        
        recycleClipBitmap();
        mClipBitmap = null;
        
        mFlags |= FLAG_FIRST_LOAD;
        ImageClipCore.removeReference(mEngine);
    }

    /**
     * Stores the size, centres the loading drawable and recomputes the clip rectangle. With
     * FIT_CENTER, a 200x200 drawable in a 1000x500 view gets scale min(5, 2.5) = 2.5 and bounds
     * (250, 0, 750, 500); bounds are always symmetric about the centre.
     */
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        mWH[0] = w;
        mWH[1] = h;
        if (w > 0 && h > 0 && mLoadingImageDrawable != null) {
            final int width = mLoadingImageDrawable.getIntrinsicWidth();
            final int height = mLoadingImageDrawable.getIntrinsicHeight();
            final int l, t;
            switch (mLoadingImageDrawableScaleType) {
                case ATTRS_SCALE_TYPE_FIT_CENTER: {
                    final float scale = Math.min(w * 1.0f / width, h * 1.0f / height) ;
                    final int scaledWidth = (int) (width * scale + 0.5f);
                    final int scaledHeight = (int) (height * scale + 0.5f);
                    l = (w - scaledWidth) / 2;
                    t = (h - scaledHeight) / 2;
                    break;
                }
                case ATTRS_SCALE_TYPE_CENTER_CROP: {
                    final float scale = Math.max(w * 1.0f / width, h * 1.0f / height) ;
                    final int scaledWidth = (int) (width * scale + 0.5f);
                    final int scaledHeight = (int) (height * scale + 0.5f);
                    l = (w - scaledWidth) / 2;
                    t = (h - scaledHeight) / 2;
                    break;
                }
                case ATTRS_SCALE_TYPE_CENTER:
                default: {
                    l = (w - width) / 2;
                    t = (h - height) / 2;
                }
            }
            mLoadingImageDrawable.setBounds(l, t, w - l, h - t);
        }
        
        createClipRect();
    }

    /**
     * Draws the main bitmap, or the loading drawable when none is usable, and in clip mode adds
     * the region bitmap and the overlay.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        Bitmap bitmap = mBitmap;
        if (bitmap == null || bitmap.isRecycled()) {
            if (mLoadingImageDrawable != null) {
                mLoadingImageDrawable.draw(canvas);
            }
        } else {
            canvas.drawBitmap(bitmap, mCurrMatrix, null);
        }
        
        // The region bitmap and the overlay exist only in clip mode.
        if ((mFlags & FLAG_CLIP_MODE) == 0) {
            // 预览模式不绘制下面的内容
            return;
        }

        // During a gesture or animation the main bitmap is moving, so the region bitmap no longer
        // lines up and is recycled instead of drawn.
        if (mTouchMode != TOUCH_NONE || (mFlags & FLAG_ANIMATING) > 0 || mClipBitmap == null) {
            recycleClipBitmap();
        } else {
            // 处于剪裁模式时再显示高清加载的位图
            canvas.save();
            // mScaleMatrix is built relative to the clip rectangle's corner, so the canvas is
            // moved there and restored afterwards.
            canvas.translate(mClipRect.left, mClipRect.top);
            canvas.drawBitmap(mClipBitmap, mScaleMatrix, null);
            canvas.restore();
        }
        
        // Drawn last so the overlay dims both bitmaps outside the clip rectangle.
        canvas.drawPath(mOverlapPath, mPaint);
    }

    /**
     * Returns false before any handling while a blocking flag is set, so the gesture is not
     * consumed; otherwise every event is consumed and the view invalidated.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if ((mFlags & MASK_CAN_NOT_TOUCH) != 0) {
            return false;
        }

        String preProcessedEvent;
        // Breaking out of this block skips the rest of one case; both exits still reach the
        // invalidate below.
        alwaysInvalidate:
        {
            switch (event.getAction() & MotionEvent.ACTION_MASK) {
                case MotionEvent.ACTION_DOWN: {
                    preProcessedEvent = "ACTION_DOWN";
                    
                    // A second ACTION_DOWN during an active gesture is ignored.
                    if (mTouchMode != TOUCH_NONE) {
                        break alwaysInvalidate;
                    }
                    
                    // The region bitmap is dropped as soon as the image starts to move.
                    recycleClipBitmap();
                    
                    mSavedMatrix.set(mCurrMatrix);
                    mStartPoint.set(event.getX(), event.getY());
                    mTouchMode = TOUCH_DRAG;
                    touchDownTimeMillis = System.currentTimeMillis();// 此时间可能会受系统本地时间修改影响
                    touchDownX = event.getX();
                    touchDownY = event.getY();
                    
                    mCurrMatrix.getValues(mMatrixValues);
                    // In preview mode the parent, such as a pager, is asked not to intercept from
                    // the first finger on; in clip mode this happens only when a second finger
                    // lands.
                    if ((mFlags & FLAG_CLIP_MODE) == 0) {
                        getParent().requestDisallowInterceptTouchEvent(true);
                        mFlags |= FLAG_REQUESTING_DISALLOW_INTERCEPT_TOUCH_EVENT;
                    }
                    break;
                }
                case MotionEvent.ACTION_POINTER_DOWN: {
                    preProcessedEvent = "ACTION_POINTER_DOWN";
                    
                    // A second finger without a tracked first finger is ignored.
                    if (mTouchMode == TOUCH_NONE) {
                        break alwaysInvalidate;
                    }
                    
                    if ((mFlags & FLAG_REQUESTING_DISALLOW_INTERCEPT_TOUCH_EVENT) == 0) {
                        getParent().requestDisallowInterceptTouchEvent(true);
                        mFlags |= FLAG_REQUESTING_DISALLOW_INTERCEPT_TOUCH_EVENT;
                    }
                    
                    // Zoom starts only when the fingers are more than 10 px apart, so later scales
                    // never divide by a tiny distance; closer fingers leave the gesture as a drag.
                    oriDis = calculateDistance(event);
                    if (oriDis > AVAILABLE_CLICK_MOVE_RANGE) {
                        mSavedMatrix.set(mCurrMatrix);
                        calculateMiddle(event, mMidPoint);
                        mTouchMode = TOUCH_ZOOM;
                    }
                    
                    // Clearing the click timing ensures a multi-finger gesture never ends in a
                    // click or double click.
                    touchDownTimeMillis = 0;
                    preClickTimeMillis = 0;
                    touchDownX = 0;
                    touchDownY = 0;
                    break;
                }
                case MotionEvent.ACTION_UP: {
                    preProcessedEvent = "ACTION_UP";
                    
                    if (mTouchMode == TOUCH_NONE) {
                        break alwaysInvalidate;
                    }
                    
                    if ((mFlags & FLAG_REQUESTING_DISALLOW_INTERCEPT_TOUCH_EVENT) != 0) {
                        getParent().requestDisallowInterceptTouchEvent(false);
                        mFlags &= ~FLAG_REQUESTING_DISALLOW_INTERCEPT_TOUCH_EVENT;
                    }
                    
                    // The finished transform becomes the new snapshot that alignment and animation
                    // start from.
                    mSavedMatrix.set(mCurrMatrix);
                    mTouchMode = TOUCH_NONE;

                    // Clicks are only detected in preview mode. For example, down then up 100 ms
                    // later with 3 px of movement and the last click 2 s ago performs a click and
                    // records the time; a second such tap within the double-tap timeout toggles
                    // the zoom.
                    boolean performClick = false;
                    if ((mFlags & FLAG_CLIP_MODE) != 0) {
                        touchDownTimeMillis = 0;
                    } else if (touchDownTimeMillis != 0) {
                        final long currTimeMillis = System.currentTimeMillis();
                        if (currTimeMillis - touchDownTimeMillis > AVAILABLE_CLICK_INTERVAL) {
                            touchDownTimeMillis = 0;
                        } else if (Math.abs(touchDownX - event.getX()) > AVAILABLE_CLICK_MOVE_RANGE
                                || Math.abs(touchDownY - event.getY()) > AVAILABLE_CLICK_MOVE_RANGE) {
                            touchDownTimeMillis = 0;
                        } else if (currTimeMillis - preClickTimeMillis > DOUBLE_CLICK_INTERVAL) {
                            preClickTimeMillis = currTimeMillis;
                            performClick = true;
                            performClick();
                            touchDownTimeMillis = 0;
                        } else {
                            preClickTimeMillis = 0;
                            touchDownTimeMillis = 0;
                            processDoubleClicked(touchDownX, touchDownY);
                            break alwaysInvalidate;
                        }
                    }

                    // Aligns around the bitmap centre, without animation when a click was just
                    // performed.
                    alignTouchTransform(performClick, mBitmapRect.centerX(), mBitmapRect.centerY());// 触发了点击时不使用动画对齐
                    break;
                }
                case MotionEvent.ACTION_POINTER_UP: {
                    preProcessedEvent = "ACTION_POINTER_UP";
                    
                    if (mTouchMode == TOUCH_NONE) {
                        break alwaysInvalidate;
                    }
                    
                    if ((mFlags & FLAG_REQUESTING_DISALLOW_INTERCEPT_TOUCH_EVENT) != 0) {
                        getParent().requestDisallowInterceptTouchEvent(false);
                        mFlags &= ~FLAG_REQUESTING_DISALLOW_INTERCEPT_TOUCH_EVENT;
                    }
                    
                    // Lifting any finger ends the whole gesture and aligns around the pinch
                    // midpoint, even if another finger stays down.
                    mSavedMatrix.set(mCurrMatrix);
                    mTouchMode = TOUCH_NONE;
                    alignTouchTransform(false, mMidPoint.x, mMidPoint.y);
                    break;
                }
                case MotionEvent.ACTION_CANCEL: {
                    preProcessedEvent = "ACTION_CANCEL";
                    
                    if (mTouchMode == TOUCH_NONE) {
                        break alwaysInvalidate;
                    }
                    
                    if ((mFlags & FLAG_REQUESTING_DISALLOW_INTERCEPT_TOUCH_EVENT) != 0) {
                        getParent().requestDisallowInterceptTouchEvent(false);
                        mFlags &= ~FLAG_REQUESTING_DISALLOW_INTERCEPT_TOUCH_EVENT;
                    }
                    
                    // Cancel also resets click timing so an interrupted gesture cannot count as a
                    // click.
                    mSavedMatrix.set(mCurrMatrix);
                    final boolean isZoom = mTouchMode == TOUCH_ZOOM;
                    mTouchMode = TOUCH_NONE;
                    touchDownTimeMillis = 0;
                    preClickTimeMillis = 0;
                    touchDownX = 0;
                    touchDownY = 0;
                    
                    if (isZoom) {
                        alignTouchTransform(false, mMidPoint.x, mMidPoint.y);
                    } else {
                        alignTouchTransform(false, mBitmapRect.centerX(), mBitmapRect.centerY());
                    }
                    break;
                }
                case MotionEvent.ACTION_MOVE: {
                    preProcessedEvent = "ACTION_MOVE";
                    
                    if (mTouchMode == TOUCH_DRAG) {
                        // Each move rebuilds from the snapshot plus the total offset since
                        // ACTION_DOWN, so small steps do not pile up rounding errors.
                        mCurrMatrix.set(mSavedMatrix);
                        
                        final float tx = event.getX() - mStartPoint.x;
                        mCurrMatrix.postTranslate(tx, event.getY() - mStartPoint.y);
                        alignBitmapRect();
                        
                        // In preview mode the parent regains the gesture once an edge gap shows.
                        // With a clip width of 1000 and a leftward drag, this happens when the
                        // bitmap's right edge comes inside 950.
                        if ((mFlags & FLAG_CLIP_MODE) == 0
                                && (mFlags & FLAG_REQUESTING_DISALLOW_INTERCEPT_TOUCH_EVENT) != 0
                                && ((tx < 0
                                    && mBitmapRect.right < mClipRect.width() * 0.95f)
                                    || (tx > 0
                                    && mBitmapRect.left > mClipRect.width() * 0.05f))) {
                            // 非剪裁模式下开启了申请ViewPager2等父控件不拦截事件
                            // 但是发现已经显示了边缘空白的位图时，就应该停止申请不拦截事件
                            getParent().requestDisallowInterceptTouchEvent(false);
                            mFlags &= ~FLAG_REQUESTING_DISALLOW_INTERCEPT_TOUCH_EVENT;
                        }
                    } else if (mTouchMode == TOUCH_ZOOM) {
                        // The scale is the current finger distance divided by the starting one,
                        // applied to the snapshot about the starting midpoint; 200 px growing to
                        // 300 px gives 1.5 times. Distances of 10 px or less are skipped.
                        float newDistance = calculateDistance(event);
                        if (newDistance > AVAILABLE_CLICK_MOVE_RANGE) {
                            mCurrMatrix.set(mSavedMatrix);
                            
                            final float scale = newDistance / oriDis;
                            mCurrMatrix.postScale(scale, scale, mMidPoint.x, mMidPoint.y);
                            alignBitmapRect();
                        }
                    }
                    break;
                }
                // Other actions change nothing and keep the previously stored action name.
                default: {
                    preProcessedEvent = this.preProcessedEvent;
                }
            }
        }

        invalidate();
        this.preProcessedEvent = preProcessedEvent;
        return true;
    }
    
    /**
     * Forces FIRST_LOAD so the result replaces the current bitmap; the load waits for the engine
     * and a size.
     */
    public void setUri(String uri) {
        mUri = uri;
        mFlags |= FLAG_FIRST_LOAD;
        startLoadBitmap();
    }

    /**
     * Scales back to the preview minimum about the bitmap centre without animation, then clamps
     * the position; it does nothing when already at that scale.
     */
    public void resetDragState() {
        mCurrMatrix.getValues(mMatrixValues);
        final float currScale = mMatrixValues[0];
        if (mMinScaleForPreviewMode == currScale) {
            return;
        }
        
        processAlignTransform(
                mMinScaleForPreviewMode / currScale,
                false,
                mBitmapRect.centerX(),
                mBitmapRect.centerY()
        );
    }
    
    /**
     * Positive width and ratio switch to clip mode, anything else to preview mode; the same pair
     * again changes nothing.
     */
    public void setClipSize(int clipWidth, float clipRectRatios) {
        if (clipWidth == mClipWidth && clipRectRatios == mClipRectRatios) {
            return;
        }
        
        if (clipWidth > 0 && clipRectRatios > 0) {
            mFlags |= FLAG_CLIP_MODE;
        } else {
            mFlags &= ~FLAG_CLIP_MODE;
        }
        
        mClipWidth = clipWidth;
        mClipRectRatios = clipRectRatios;
        createClipRect();
    }
    
    /**
     * A clip can start only with a bitmap shown and no clip, animation or gesture in progress.
     */
    public boolean canClip() {
        return mBitmap != null 
                && (mFlags & FLAG_CLIPPING) == 0 
                && (mFlags & FLAG_ANIMATING) == 0
                && mTouchMode == TOUCH_NONE;
    }
    
    /**
     * Computes which fraction of the source is inside the clip rectangle and asks the engine to
     * decode that region at the output size. The callback gets the result, possibly null, and the
     * CLIPPING bit is then cleared; without a URI or a size it gets null at once.
     */
    public void clipBitmap(final BitmapClipCallback callback) {
        if (callback == null) {
            return;
        }
        final ImageClipCore engine = mEngine;
        if (engine == null) {
            callback.onClipCompleted(null);
            return;
        }
        
        mFlags |= FLAG_CLIPPING;
        
        // 剪裁指定Rect的位图
        String uri = mUri;
        if (uri != null && mWH[0] > 0 && mWH[1] > 0) {
            RectF loadPercentRect = new RectF();
            final float dl, dt, dr, db;

            // 先求出loadPercentRect的值，这里先转成源图像的百分比
            dl = -(mBitmapRect.left >= mClipRect.left ? 0.0f : (mBitmapRect.left - mClipRect.left)
                    / mBitmapRect.width());
            dr = (mBitmapRect.right <= mClipRect.right ? 1.0f : 1.0f
                    - (mBitmapRect.right - mClipRect.right) / mBitmapRect.width());
            dt = -(mBitmapRect.top >= mClipRect.top ? 0.0f : (mBitmapRect.top - mClipRect.top)
                    / mBitmapRect.height());
            db = (mBitmapRect.bottom <= mClipRect.bottom ? 1.0f : 1.0f
                    - (mBitmapRect.bottom - mClipRect.bottom) / mBitmapRect.height());

            // 再转成百分比（相对于按mClipRotateDegree旋转后的图像）
            calculateRectFByCurrentRotate(loadPercentRect, dl, dt, dr, db);
            if ((mFlags & FLAG_USING_FAILURE_DRAWABLE_RES) != 0) {
                uri = engine.generateDrawableResUri(mFailedImageDrawableRes);
            }
            final int targetWidth = mClipWidth;
            // Height is the width divided by the ratio, rounded; width 1080 with ratio 1.5 gives
            // 720.
            final int targetHeight = (int) ((mClipWidth / mClipRectRatios) + 0.5f);
            BitmapLoadingInfo loadingInfo = new BitmapLoadingInfo(uri, targetWidth, targetHeight, loadPercentRect, null);
            // This callback never reports itself intercepted and ignores mExecutingBitmapTaskTag,
            // so a clip result is not dropped by later loads.
            final long startLoadTimeMills = System.currentTimeMillis();
            LoadCallback clipCallback = new LoadCallback() {

                @Override
                public void onLoadedBitmap(
                        BitmapLoadingInfo loadingInfo,
                        long tag,
                        Bitmap bitmap,
                        int originalWidth,
                        int originalHeight,
                        boolean isZipped,
                        RectF rectF,
                        boolean isIntercepted
                ) {
                    callback.onClipCompleted(bitmap);
                    mFlags &= ~FLAG_CLIPPING;
                }

                @Override
                public boolean isIntercepted(long tag) {
                    return false;
                }
            };
            LoadTask loadImageTask = new LoadTask(engine, loadingInfo, startLoadTimeMills, clipCallback);
            loadImageTask.loadAsync();
        } else {
            mFlags &= ~FLAG_CLIPPING;
            callback.onClipCompleted(null);
        }
    }

    /**
     * Reads the styled attributes and builds the overlay paint; without attributes the field
     * defaults are kept.
     */
    private void initAttrs(Context context, AttributeSet attrs, int defStyleAttr) {
        if (attrs != null) {
            TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.ImageClipView);
            if (ta != null) {
                mOverlapColor = ta.getColor(R.styleable.ImageClipView_clipPhotoView_OverlapColor, mOverlapColor);
                mClipRectMarginLeft = ta.getDimensionPixelSize(R.styleable.ImageClipView_clipPhotoView_clipRectMarginLeft, 0);
                mClipRectMarginTop = ta.getDimensionPixelSize(R.styleable.ImageClipView_clipPhotoView_clipRectMarginTop, 0);
                mClipRectMarginRight = ta.getDimensionPixelSize(R.styleable.ImageClipView_clipPhotoView_clipRectMarginRight, 0);
                mClipRectMarginBottom = ta.getDimensionPixelSize(R.styleable.ImageClipView_clipPhotoView_clipRectMarginBottom, 0);
                mClipRectRatios = ta.getFloat(R.styleable.ImageClipView_clipPhotoView_clipRectRatios, 1);
                mClipWidth = ta.getDimensionPixelSize(R.styleable.ImageClipView_clipPhotoView_clipWidth, 0);

                mMinScaleFromAttrs = ta.getFloat(R.styleable.ImageClipView_clipPhotoView_minScale, mMinScaleFromAttrs);
                mMaxScaleFromAttrs = ta.getFloat(R.styleable.ImageClipView_clipPhotoView_maxScale, mMaxScaleFromAttrs);
                
                if (ta.hasValue(R.styleable.ImageClipView_clipPhotoView_failedImageDrawableRes)) {
                    mFlags |= FLAG_HAS_DEFINED_FAILURE_DRAWABLE_RES;
                    mFailedImageDrawableRes = ta.getResourceId(R.styleable.ImageClipView_clipPhotoView_failedImageDrawableRes, 0);
                } else {
                    mFlags &= ~FLAG_HAS_DEFINED_FAILURE_DRAWABLE_RES;
                }
                
                if (ta.hasValue(R.styleable.ImageClipView_clipPhotoView_loadingImageDrawableRes)) {
                    mLoadingImageDrawable = ta.getDrawable(R.styleable.ImageClipView_clipPhotoView_loadingImageDrawableRes);
                }
                mLoadingImageDrawableScaleType = ta.getInt(
                        R.styleable.ImageClipView_clipPhotoView_loadingImageDrawableScaleType,
                        ATTRS_SCALE_TYPE_CENTER
                );
                boolean highQualityImage = ta.getBoolean(R.styleable.ImageClipView_clipPhotoView_highQualityImage, false);
                boolean clipMode = ta.getBoolean(R.styleable.ImageClipView_clipPhotoView_clipMode, false);
                ta.recycle();

                if (highQualityImage) {
                    mFlags |= FLAG_HIGH_QUALITY;
                } else {
                    mFlags &= ~FLAG_HIGH_QUALITY;
                }

                if (clipMode) {
                    mFlags |= FLAG_CLIP_MODE;
                } else {
                    mFlags &= ~FLAG_CLIP_MODE;
                }
            }
        }
        
        // Keeps the attribute range valid, since later scale limits assume the maximum is at least
        // the minimum.
        if (mMaxScaleFromAttrs < mMinScaleFromAttrs) {
            mMaxScaleFromAttrs = mMinScaleFromAttrs;
        }
        
        // Fill paint in the overlay colour used only for mOverlapPath.
        mPaint = new Paint();// 画笔
        mPaint.setAntiAlias(true); // 抗锯齿
        mPaint.setColor(mOverlapColor); // 画笔颜色
        mPaint.setStyle(Paint.Style.FILL); // 填充
        mPaint.setFilterBitmap(true); // 缩放过滤
        mPaint.setStrokeWidth(0); // 边框宽度
    }

    /**
     * Requests the whole image sized to the view under a new tag, which supersedes any running
     * request.
     */
    private void startLoadBitmap() {
        final ImageClipCore engine = mEngine;
        final String uri = mUri;
        if (engine == null || uri == null || mWH[0] <= 0 || mWH[1] <= 0) {
            return;
        }
        
        mExecutingBitmapTaskTag = System.currentTimeMillis();
        new LoadTask(
                engine,
                new BitmapLoadingInfo(uri, mWH[0], mWH[1], null, null),
                mExecutingBitmapTaskTag,
                mCallback
        ).loadAsync();
    }

    /**
     * Requests only the given fraction of the source with -1 sizes; unlike the full load it does
     * not wait for a view size.
     */
    private void startLoadBitmap(RectF percentRectF) {
        final ImageClipCore engine = mEngine;
        final String uri = mUri;
        if (engine == null || uri == null) {
            return;
        }
        
        mExecutingBitmapTaskTag = System.currentTimeMillis();
        new LoadTask(
                engine,
                new BitmapLoadingInfo(uri, -1, -1, percentRectF, null),
                mExecutingBitmapTaskTag,
                mCallback
        ).loadAsync();
    }

    /**
     * Clears FIRST_LOAD, recycles the old bitmap and recomputes layout and scale limits for the
     * new one.
     */
    private void updateBitmap(Bitmap bitmap) {
        mFlags &= ~FLAG_FIRST_LOAD;
        if (mBitmap != null && !mBitmap.isRecycled()) {
            mBitmap.recycle();
        }
        mBitmap = bitmap;
        
        createClipRect();
    }
    
    /**
     * Lays out the clip rectangle, then centres and scales the bitmap in it; with no bitmap it
     * starts a load instead.
     */
    private void createClipRect() {
        if (mWH[0] <= 0 || mWH[1] <= 0) {
            return;
        }
        
        // In clip mode the rectangle takes the largest size of the given ratio that fits within
        // the margins. A 1080x1920 view with 40 px margins leaves 1000x1840; ratio 1 gives a
        // 1000x1000 rectangle at left 40, top 460.
        if ((mFlags & FLAG_CLIP_MODE) == FLAG_CLIP_MODE) {
            int clipRectWidth = mWH[0] - mClipRectMarginLeft - mClipRectMarginRight;
            int clipRectHeight = mWH[1] - mClipRectMarginTop - mClipRectMarginBottom;
            if (mClipRectRatios >= 1) {
                final int tempClipRectWidth = (int) ((clipRectWidth / mClipRectRatios) + 0.5f);
                if (tempClipRectWidth > clipRectHeight) {// 准备使用MarginTop和MarginBottom的宽度
                    // 计算得宽度大于剩余高度
                    clipRectWidth = (int) ((clipRectHeight * mClipRectRatios) + 0.5f);
                } else {
                    clipRectHeight = tempClipRectWidth;
                }
            } else {// ratio < 1时，高度超过边距高即可
                // For ratios below 1 the width is derived from the height; ratio 0.5 in 1000x1840
                // gives 920 wide and 1840 high, and a width that would not fit makes the height
                // follow the width.
                final int tempClipRectHeight = (int) ((clipRectHeight * mClipRectRatios) + 0.5f);
                if (tempClipRectHeight > clipRectWidth) {// 准备使用MarginLeft和MarginRight的高度
                    // 计算得高度大于剩余宽度
                    clipRectHeight = (int) ((clipRectWidth / mClipRectRatios) + 0.5f);
                } else {
                    clipRectWidth = tempClipRectHeight;
                }
            }

            mClipRect.left = (mWH[0] - clipRectWidth) / 2f;
            mClipRect.top = (mWH[1] - clipRectHeight) / 2f;
            mClipRect.right = mClipRect.left + clipRectWidth;
            mClipRect.bottom = mClipRect.top + clipRectHeight;

            mOverlapPath.reset();
            mOverlapPath.addRect(0, 0, mWH[0], mWH[1], Path.Direction.CW);
            mOverlapPath.addRect(mClipRect, Path.Direction.CCW);
        } else {
            // In preview mode the clip rectangle is the whole view and no overlay path is built.
            mClipRect.left = 0;
            mClipRect.right = mWH[0];
            mClipRect.top = 0;
            mClipRect.bottom = mWH[1];
        }

        if (mBitmap != null) {
            mBitmapWH[0] = mBitmap.getWidth();
            mBitmapWH[1] = mBitmap.getHeight();

            if (mBitmapOriginalWH[0] <= 0 || mBitmapOriginalWH[1] <= 0) {
                mBitmapOriginalWH[0] = mBitmapWH[0];
                mBitmapOriginalWH[1] = mBitmapWH[1];
            }

            mBitmapRect.left = 0;
            mBitmapRect.right = mBitmapWH[0];
            mBitmapRect.top = 0;
            mBitmapRect.bottom = mBitmapWH[1];

            final float tx = mClipRect.centerX() - mBitmapRect.centerX();
            final float ty = mClipRect.centerY() - mBitmapRect.centerY();
            
            mCurrMatrix.setTranslate(tx, ty);

            // Clip mode's minimum scale makes the bitmap cover the rectangle, while preview's
            // minimum makes it fit. For a 1000x1000 rectangle and a 2000x1000 bitmap these are 1
            // and 0.5. The preview maximum is the minimum times the attribute maximum unless that
            // minimum already exceeds it.
            final float clipModeMinScale = Math.max(mClipRect.width() / mBitmapWH[0], mClipRect.height() / mBitmapWH[1]);
            mMinScaleForClipMode = clipModeMinScale;
            mMaxScaleForClipMode = mMaxScaleFromAttrs < clipModeMinScale ? clipModeMinScale : mMaxScaleFromAttrs;
            final float previewModeMinScale = Math.min(mClipRect.width() / mBitmapWH[0], mClipRect.height() / mBitmapWH[1]);
            mMinScaleForPreviewMode = previewModeMinScale;
            mMaxScaleForPreviewMode = previewModeMinScale > mMaxScaleFromAttrs ? previewModeMinScale : previewModeMinScale * mMaxScaleFromAttrs;

            // Centring first and then scaling about the clip centre keeps the bitmap centred at
            // the starting scale.
            if ((mFlags & FLAG_CLIP_MODE) != 0) {
                // 剪裁模式默认图片截取裁剪框在图片中的大小
                mCurrMatrix.postScale(mMinScaleForClipMode, mMinScaleForClipMode, mClipRect.centerX(), mClipRect.centerY());
            } else {
                // 预览模式默认图片缩放后的中心点为裁剪框的中心点
                mCurrMatrix.postScale(previewModeMinScale, previewModeMinScale, mClipRect.centerX(), mClipRect.centerY());
            }

            // 重置初始值并初始化相应的状态值
            alignBitmapRect();
        } else {
            // 如果没有bitmap则尝试开始加载
            startLoadBitmap();
        }
        
        // 刷新一遍
        postInvalidate();
    }
    
    /**
     * Distance between the first two pointers; if reading the second pointer throws, the result is
     * 0, which the callers treat as below the 10 px threshold.
     */
    private float calculateDistance(MotionEvent event) {
        float x;
        float y;
        try {
            x = event.getX(0) - event.getX(1);
            y = event.getY(0) - event.getY(1);
            return (float) Math.sqrt(x * x + y * y);
        } catch (Exception e) {
            return 0f;
        }
    }

    /**
     * Midpoint of the first two pointers, written into the given point and returned.
     */
    private PointF calculateMiddle(MotionEvent event, PointF point) {
        float x = event.getX(0) + event.getX(1);
        float y = event.getY(0) + event.getY(1);
        point.set(x / 2, y / 2);
        return point;
    }

    /**
     * Turns a fraction rectangle measured on the displayed image into one on the unrotated source
     * by quarter turns. For case 1, left 0.1, top 0.2, right 0.5, bottom 0.6 becomes left 0.2, top
     * 0.5, right 0.6, bottom 0.9.
     */
    private void calculateRectFByCurrentRotate(RectF rectF, float l, float t, float r, float b) {
        switch ((mClipRotateDegree / 90) % 4) {
            case 0: {
                rectF.left = l;
                rectF.top = t;
                rectF.right = r;
                rectF.bottom = b;
                break;
            }
            case 1: {
                rectF.left = t;
                rectF.top = 1 - r;
                rectF.right = b;
                rectF.bottom = 1 - l;
                break;
            }
            case 2: {
                rectF.left = 1 - r;
                rectF.top = 1 - b;
                rectF.right = 1 - l;
                rectF.bottom = 1 - t;
                break;
            }
            case 3: {
                rectF.left = 1 - b;
                rectF.top = l;
                rectF.right = 1 - t;
                rectF.bottom = r;
                break;
            }
            case -1: {
                rectF.left = 1 - b;
                rectF.top = l;
                rectF.right = 1 - t;
                rectF.bottom = r;
                break;
            }
            case -2: {
                rectF.left = 1 - r;
                rectF.top = 1 - b;
                rectF.right = 1 - l;
                rectF.bottom = 1 - t;
                break;
            }
            case -3: {
                rectF.left = t;
                rectF.top = 1 - r;
                rectF.right = b;
                rectF.bottom = 1 - l;
                break;
            }
        }
    }

    /**
     * Rebuilds mBitmapRect from the matrix's X scale and translation, which assumes a uniform
     * scale and no rotation in mCurrMatrix.
     */
    private void alignBitmapRect() {
        mCurrMatrix.getValues(mMatrixValues);

        final float currScale = mMatrixValues[Matrix.MSCALE_X];
        mBitmapRect.set(0, 0, mBitmapWH[0] * currScale, mBitmapWH[1] * currScale);
        mBitmapRect.offsetTo(mMatrixValues[Matrix.MTRANS_X], mMatrixValues[Matrix.MTRANS_Y]);
    }

    /**
     * Picks the scale range for the mode and computes the factor that brings the current scale
     * into it. When preview's minimum equals its maximum, the range runs from the attribute
     * minimum up to that value. A current scale of 2.0 with a maximum of 1.5 gives 0.75.
     */
    private void alignTouchTransform(boolean isPerformedClick, float pivotX, float pivotY) {
        final float minRectScale, maxRectScale;
        if ((mFlags & FLAG_CLIP_MODE) != 0) {
            minRectScale = mMinScaleForClipMode;
            maxRectScale = mMaxScaleForClipMode;
        } else {
            if (mMinScaleForPreviewMode == mMaxScaleForPreviewMode) {
                minRectScale = mMinScaleFromAttrs;
                maxRectScale = mMinScaleForPreviewMode;
            } else {
                minRectScale = mMinScaleForPreviewMode;
                maxRectScale = mMaxScaleForPreviewMode;
            }
        }

        mCurrMatrix.getValues(mMatrixValues);
        final float postScale;
        if (minRectScale > 0 && mMatrixValues[Matrix.MSCALE_X] < minRectScale) {
            final float currScale = mMatrixValues[Matrix.MSCALE_X];
            postScale = minRectScale / currScale;
        } else if (maxRectScale > 0 && mMatrixValues[Matrix.MSCALE_X] > maxRectScale) {
            final float currScale = mMatrixValues[Matrix.MSCALE_X];
            postScale = maxRectScale / currScale;
        } else {
            postScale = 1.0f;
        }

        processAlignTransform(postScale, !isPerformedClick, pivotX, pivotY);
    }

    /**
     * Double tap toggles: within 0.001 of the preview minimum it zooms to the preview maximum, or
     * to the attribute minimum when those limits are equal; otherwise it returns to the minimum,
     * always animated about the tap point.
     */
    private void processDoubleClicked(float pivotX, float pivotY) {
        mCurrMatrix.getValues(mMatrixValues);
        
        final float targetScale;
        final float currScale = mMatrixValues[Matrix.MSCALE_X];
        if (mMinScaleForPreviewMode == mMaxScaleForPreviewMode) {
            targetScale = Math.abs(currScale - mMinScaleForPreviewMode) < 0.001f ? mMinScaleFromAttrs : mMinScaleForPreviewMode;
        } else {
            targetScale = Math.abs(currScale - mMinScaleForPreviewMode) < 0.001f ? mMaxScaleForPreviewMode : mMinScaleForPreviewMode;
        }
        final float postScale = targetScale / currScale;
        
        processAlignTransform(postScale, true, pivotX, pivotY);
    }
    
    /**
     * Predicts the bitmap rectangle after scaling about the pivot, then finds the shift that
     * closes any gap inside the clip rectangle, centring an axis where the bitmap is smaller. With
     * a predicted span of 50 to 900 and a clip span of 0 to 1000, the shift -50 still leaves a
     * gap, so it becomes 500 - 475 = 25.
     */
    private void processAlignTransform(float postScale, boolean useAnimation, float pivotX, float pivotY) {
        mCurrMatrix.getValues(mMatrixValues);
        mClampTranslateRect.set(mBitmapRect);
        final float rWidth = mClampTranslateRect.width();
        final float rHeight = mClampTranslateRect.height();
        final float xRatio = (pivotX - mClampTranslateRect.left) / rWidth;
        final float xRatio_ = (mClampTranslateRect.right - pivotX) / rWidth;
        final float yRatio = (pivotY - mClampTranslateRect.top) / rHeight;
        final float yRatio_ = (mClampTranslateRect.bottom - pivotY) / rHeight;

        final float scaledWidth = postScale * rWidth;
        final float scaledHeight = postScale * rHeight;
        mClampTranslateRect.left = pivotX - xRatio * scaledWidth;
        mClampTranslateRect.right = pivotX + xRatio_ * scaledWidth;
        mClampTranslateRect.top = pivotY - yRatio * scaledHeight;
        mClampTranslateRect.bottom = pivotY + yRatio_ * scaledHeight;

        float tx = 0;
        float ty = 0;
        if (mClampTranslateRect.left > mClipRect.left) {
            tx = mClipRect.left - mClampTranslateRect.left;
            if (mClampTranslateRect.right + tx < mClipRect.right) {
                tx = mClipRect.centerX() - mClampTranslateRect.centerX();
            }
        } else if (mClampTranslateRect.right < mClipRect.right) {
            tx = mClipRect.right - mClampTranslateRect.right;
            if (mClampTranslateRect.left + tx > mClipRect.left) {
                tx = mClipRect.centerX() - mClampTranslateRect.centerX();
            }
        }

        if (mClampTranslateRect.top > mClipRect.top) {
            ty = mClipRect.top - mClampTranslateRect.top;
            if (mClampTranslateRect.bottom + ty < mClipRect.bottom) {
                ty = mClipRect.centerY() - mClampTranslateRect.centerY();
            }
        } else if (mClampTranslateRect.bottom < mClipRect.bottom) {
            ty = mClipRect.bottom - mClampTranslateRect.bottom;
            if (mClampTranslateRect.top + ty > mClipRect.top) {
                ty = mClipRect.centerY() - mClampTranslateRect.centerY();
            }
        }

        // Nothing to change: the animation bit is cleared and a region reload may be scheduled at
        // once.
        if (tx == 0 && ty == 0 && postScale == 1.0f) {
            mFlags &= ~FLAG_ANIMATING;
            if ((mFlags & FLAG_HIGH_QUALITY) == FLAG_HIGH_QUALITY) {
                loadHighQualityBitmap();
            }
        } else if (useAnimation) {
            final float dX = tx;
            final float dY = ty;
            final float toScale = postScale;

            // The duration is the smaller of ten times the larger shift and fifty times the scale
            // factor, held between 250 and 500 ms. A 30 px shift with factor 0.75 gives min(300,
            // 37.5), which is raised to 250.
            final long duration = (long) Math.min(
                    500,// 500ms at most
                    Math.max(
                            250,// 250ms at least
                            Math.min(
                                    Math.max(
                                            Math.abs(dX),
                                            Math.abs(dY)
                                    ) * 10,
                                    Math.abs(postScale * 50)
                            )
                    )
            );
            // Animates the scale factor from 1 to its target. Each frame restarts from
            // mSavedMatrix, which the touch handlers set just before alignment, then applies the
            // share of the shift done so far and scales about the pivot moved by that same shift.
            final ValueAnimator animator = ValueAnimator.ofFloat(1.0f, postScale);
            animator.setDuration(duration);
            animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    mCurrMatrix.set(mSavedMatrix);// 每帧都从保存的矩阵开始变换

                    float tx = 0;
                    float ty = 0;
                    if (dX != 0 || dY != 0) {
                        final float fraction = animation.getAnimatedFraction();
                        tx = fraction * dX;
                        ty = fraction * dY;
                        mCurrMatrix.postTranslate(tx, ty);
                    }
                    if (toScale != 1.0f) {
                        final float scale = (float) animation.getAnimatedValue();
                        mCurrMatrix.getValues(mMatrixValues);
                        mCurrMatrix.postScale(scale, scale, pivotX + tx, pivotY + ty);
                    }

                    invalidate();
                }
            });

            animator.addListener(new AnimatorListenerAdapter() {

                @Override
                public void onAnimationEnd(Animator animation) {
                    // Listeners are removed first, and then the final matrix becomes the snapshot
                    // and mBitmapRect is updated before touches are allowed again.
                    animator.removeAllListeners();
                    animator.removeAllUpdateListeners();

                    mSavedMatrix.set(mCurrMatrix);
                    alignBitmapRect();
                    invalidate();

                    mFlags &= ~FLAG_ANIMATING;

                    if ((mFlags & FLAG_HIGH_QUALITY) == FLAG_HIGH_QUALITY) {
                        loadHighQualityBitmap();
                    }
                }
            });
            animator.setInterpolator(new DecelerateInterpolator());
            // Set before starting so touches are refused and onDraw drops the region bitmap while
            // the animation runs.
            mFlags |= FLAG_ANIMATING;
            animator.start();
        } else {
            // Without animation the scale and shift apply in one step, in the same order the
            // animation uses.
            mCurrMatrix.postScale(postScale, postScale, pivotX, pivotY);
            mCurrMatrix.postTranslate(tx, ty);
            mSavedMatrix.set(mCurrMatrix);
            alignBitmapRect();
            invalidate();

            mFlags &= ~FLAG_ANIMATING;

            if ((mFlags & FLAG_HIGH_QUALITY) == FLAG_HIGH_QUALITY) {
                loadHighQualityBitmap();
            }
        }
    }

    /**
     * Name of the last touch action handled by onTouchEvent; actions outside the handled set keep
     * the previous name.
     */
    private String preProcessedEvent;
    
    /**
     * Schedules a reload of only the visible source region, in clip mode only, when the main
     * bitmap was compressed, a URI is set and no gesture is active. The region is saved in
     * mLoadPercentRectF so the callback can reject results for older regions.
     */
    private void loadHighQualityBitmap() {
        if ((mFlags & FLAG_ZIPPED) == 0 || mUri == null || mTouchMode != TOUCH_NONE
                || (mFlags & FLAG_CLIP_MODE) == 0) {
            // 1.图片未被压缩，或2.触屏事件未完全结束，或3.非剪裁模式
            return;
        }

        // 根据剪裁Rect裁剪指定位图
        mLoadPercentRectF = new RectF();
        final float dl, dt, dr, db;

        // 先求出loadPercentRect的值，这里先转成源图像的百分比
        dl = -(mBitmapRect.left >= mClipRect.left ? 0.0f : (mBitmapRect.left - mClipRect.left)
                / mBitmapRect.width());
        dr = (mBitmapRect.right <= mClipRect.right ? 1.0f : 1.0f
                - (mBitmapRect.right - mClipRect.right) / mBitmapRect.width());
        dt = -(mBitmapRect.top >= mClipRect.top ? 0.0f : (mBitmapRect.top - mClipRect.top)
                / mBitmapRect.height());
        db = (mBitmapRect.bottom <= mClipRect.bottom ? 1.0f : 1.0f
                - (mBitmapRect.bottom - mClipRect.bottom) / mBitmapRect.height());

        // 再转成百分比
        calculateRectFByCurrentRotate(mLoadPercentRectF, dl, dt, dr, db);

        // 这里开始异步加载对应的RectF中的图像
        // 这里需要1秒后才开始更新质量比较高的图片，类似一种防抖的效果
        mHandler.removeCallbacksAndMessages(null);
        // Each call cancels any pending post, so only the request made 1 s after the last
        // alignment runs.
        mHandler.postDelayed(new LoadHighQualityRunnable(this, mLoadPercentRectF), 1000L);
    }

    /**
     * mBitmap is the main image drawn with mCurrMatrix; mClipBitmap is the region image drawn over
     * the clip rectangle; this view recycles both when replacing them or detaching.
     */
    private Bitmap mBitmap;
    private Bitmap mClipBitmap;
    private RectF mLoadPercentRectF;
    
    /**
     * Recycles and clears the region bitmap; calling it again when there is none does nothing.
     */
    private void recycleClipBitmap() {
        if (mClipBitmap != null && !mClipBitmap.isRecycled()) {
            mClipBitmap.recycle();
        }
        mClipBitmap = null;
    }
    
    /**
     * Holds the view weakly so a pending delayed post does not keep a detached view alive, and
     * copies the region so later changes to mLoadPercentRectF do not alter this request.
     */
    private static class LoadHighQualityRunnable implements Runnable {
        private final WeakReference<ImageClipView> mView;
        private final RectF mLoadingRect = new RectF();

        private LoadHighQualityRunnable(ImageClipView view, RectF rectF) {
            mView = new WeakReference<>(view);
            mLoadingRect.set(rectF);
        }

        @Override
        public void run() {
            ImageClipView view = mView.get();
            if (view != null) {
                view.startLoadBitmap(mLoadingRect);
            }
        }
    }
}
