/*
 * Horizontal slider drawn as a rounded track, a rounded progress bar, an optional anchor dot and a
 * circular thumb. Colors and sizes are read once from XML attributes in the constructor.
 * onSizeChanged computes the geometry: the track is inset by the thumb radius and centered
 * vertically, and calculateProgressDrawParams and calculateAnchorDrawParams turn values into pixel
 * positions. A touch-down on the thumb starts a drag, moves update progress, and a release or
 * cancel ends it; a short tap also jumps the thumb. While a finger is down, programmatic progress
 * changes are ignored.
 */
package com.video.chat.baseui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class MoodSeekBar extends View {

    /** 可用 */
    private final int FLAG_AVAILABLE_TOUCHING = 1;
    /** 触摸拖动中 */
    private final int FLAG_TOUCH_DRAGGING = 2;
    /** 绘制锚点 */
    private final int FLAG_DRAW_ANCHOR = 4;
    /** 所有触摸标志 */
    private final int MASK_ALL_TOUCH_FLAGS = FLAG_TOUCH_DRAGGING | FLAG_AVAILABLE_TOUCHING;
    private Paint mBackgroundPaint;
    private int mBackgroundHeight;
    private Paint mProgressPaint;
    private int mProgressHeight;
    private Paint mThumbPaint;
    /**
     * Half of the thumbSize attribute; it also insets both track ends and sets the wrap-content
     * height.
     */
    private float mThumbRadius;
    /**
     * Upper bound of progress; setMax ignores negatives, set clamps them to 0, and 0 pins the
     * thumb at the track start.
     */
    private int mMax;
    private int mProgress;
    /**
     * Value where the anchor dot sits; it stays -1 unless the attribute sets it, and the dot is
     * drawn only while progress is below it.
     */
    private int mAnchor;
    /**
     * Extra pixels added on every side of the thumb when testing whether a touch-down lands on it.
     */
    private float mThumbTouchExtraSize;
    /** 锚点笔 */
    private Paint mAnchorPaint;
    /** 锚点半径 */
    private float mAnchorRadius;
    /** 进度条半径 */
    private float mProgressRadius;
    /** 背景半径 */
    private float mBackgroundRadius;
    /**
     * Bit set of the FLAG_ constants: available-touching lasts from a down until up or cancel,
     * dragging is set when the down hit the thumb, and draw-anchor comes from the drawAnchor
     * attribute.
     */
    private int mFlags;

    /** 绘制起始位置，圆半径+间距的后的位置 */
    private float mDrawStartX;
    /** 绘制终止位置，减圆半径+间距的位置 */
    private float mDrawEndX;
    /** 实际绘制长度 */
    private int mDrawWidth;
    /** 进度条绘制开始绘制y */
    private float mProgressDrawStartY;
    private float mProgressDrawEndY;
    /** 背景总长度位置 */
    private final RectF mBackgroundRectF = new RectF();
    private float mBackgroundDrawStartY;
    private float mBackgroundDrawEndY;
    /** 已完成的进度 */
    private final RectF mProgressRectF = new RectF();
    /** 拇指位置绘制y */
    private float mThumbDrawY;
    /** 进度位置绘制x */
    private int mProgressDrawX;
    /** 锚点x位置 */
    private float mAnchorDrawX;
    private OnSeekListener mSeekListener;
    /**
     * Down position, kept so that an up without dragging counts as a tap when it moved at most 20
     * px on each axis.
     */
    private float mTouchDownX;
    private float mTouchDownY;
    public MoodSeekBar(Context context) {
        this(context, null);
    }

    public MoodSeekBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MoodSeekBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initAttributes(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        final int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        final int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int width;
        int height;

        if (widthMode == MeasureSpec.EXACTLY) {
            width = MeasureSpec.getSize(widthMeasureSpec);
        } else {
            width = 480;
        }

        if (heightMode == MeasureSpec.EXACTLY) {
            height = MeasureSpec.getSize(heightMeasureSpec);
        } else {
            // Without an exact height the view is as tall as the thumb diameter, rounded; the
            // default thumbSize of 4 gives 4 px.
            height = (int) (mThumbRadius * 2 + 0.5f);
        }
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // Stored for calculateDrawParams, which needs the laid-out size to place the track and the
        // thumb.
        mLaidOutWidth = w;
        mLaidOutHeight = h;
        calculateDrawParams();

    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Drawn back to front, so the progress bar covers the track, and the thumb, drawn last,
        // covers everything else.
        canvas.drawRoundRect(mBackgroundRectF, mBackgroundRadius, mBackgroundRadius, mBackgroundPaint);
        canvas.drawRoundRect(mProgressRectF, mProgressRadius, mProgressRadius, mProgressPaint);
        if ((mFlags & FLAG_DRAW_ANCHOR) == FLAG_DRAW_ANCHOR && mProgress < mAnchor) {
            canvas.drawCircle(mAnchorDrawX, mThumbDrawY, mAnchorRadius, mAnchorPaint);
        }
        canvas.drawCircle(mProgressDrawX, mThumbDrawY, mThumbRadius, mThumbPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (isEnabled()) {
            int action = event.getAction();
            // Only a down starts handling; later events are consumed only while the
            // available-touching flag from an earlier down is still set, otherwise they return
            // false.
            if (action == MotionEvent.ACTION_DOWN || (mFlags & FLAG_AVAILABLE_TOUCHING) == FLAG_AVAILABLE_TOUCHING) {
                switch (action) {
                    case MotionEvent.ACTION_DOWN:
                        mTouchDownX = event.getX();
                        mTouchDownY = event.getY();
                        // A down away from the thumb does not start a drag; it only marks the
                        // gesture so the up can be checked as a tap.
                        if (isTouchingThumb(mTouchDownX, mTouchDownY)) {
                            mFlags |= FLAG_TOUCH_DRAGGING;
                            // on seek start
                            if (mSeekListener != null) {
                                mSeekListener.onSeekStart();
                            }
                        }
                        mFlags |= FLAG_AVAILABLE_TOUCHING;
                        break;
                    case MotionEvent.ACTION_MOVE:
                        if ((mFlags & FLAG_TOUCH_DRAGGING) == FLAG_TOUCH_DRAGGING) {
                            updateProgressByTouch(event.getX(), true);
                        }
                        break;
                    case MotionEvent.ACTION_UP:
                        if ((mFlags & FLAG_TOUCH_DRAGGING) == FLAG_TOUCH_DRAGGING) {
                            updateProgressByTouch(event.getX(), false);
                        }else{
                            float x = event.getX();
                            float y = event.getY();
                            if(Math.abs(mTouchDownX-x)<=20&&Math.abs(mTouchDownY-y)<=20){
                                updateProgressByTouch(x, false);
                            }
                        }
                    // ACTION_UP falls through to here to clear the touch flags and skips
                    // onSeekEnd, which updateProgressByTouch already sent; cancel or any other
                    // action during a drag sends it here.
                    default:
                        if (action != MotionEvent.ACTION_UP && (mFlags & FLAG_TOUCH_DRAGGING) == FLAG_TOUCH_DRAGGING
                                && mSeekListener != null) {
                            mSeekListener.onSeekEnd(mProgress);
                        }
                        mFlags &= ~MASK_ALL_TOUCH_FLAGS;
                        break;
                }
                return true;
            }
            return false;
        } else {
            return false;
        }
    }

    public void setThumbColor(int color) {
        mThumbPaint.setColor(color);
    }

    public void setMax(int max) {
        // Negatives are ignored and an unchanged max does nothing; a smaller max pulls progress
        // down to it before the thumb is repositioned.
        if (max < 0) {
            return;
        }
        if (max != mMax) {
            mMax = max;
            if (mProgress > max) {
                mProgress = max;
            }
            calculateProgressDrawParams();
        }
    }

    public int getMax() {
        return mMax;
    }

    public void setProgress(int progress) {
        // Ignored while a finger is down, so outside updates cannot move the thumb under the
        // finger; values are clamped to 0..max, e.g. 150 with max 100 becomes 100.
        if ((mFlags & FLAG_AVAILABLE_TOUCHING) == FLAG_AVAILABLE_TOUCHING) {
            return;
        }
        if (progress < 0) {
            progress = 0;
        } else if (progress > mMax) {
            progress = mMax;
        }
        if (mProgress != progress) {
            mProgress = progress;
            calculateProgressDrawParams();
        }
    }
    public int getProgress() {
        return mProgress;
    }

    public void setProgressColor(int progressColor) {
        if (mProgressPaint.getColor() != progressColor) {
            mProgressPaint.setColor(progressColor);
            postInvalidate();
        }
    }

    /**
     * Updates progress, anchor and max with one redraw; negatives become 0, progress is left alone
     * while a finger is down, and it is lowered to a new smaller max after being set.
     */
    public void set(int progress, int anchor, int max) {

        if (progress < 0) {
            progress = 0;
        }

        boolean hasChanged = false;
        if ((mFlags & FLAG_AVAILABLE_TOUCHING) == 0 && mProgress != progress) {
            mProgress = progress;
            hasChanged = true;
        }

        if (anchor < 0) {
            anchor = 0;
        }
        if (mAnchor != anchor) {
            mAnchor = anchor;
            hasChanged = true;
        }

        if (max < 0) {
            max = 0;
        }
        if (max != mMax) {
            mMax = max;
            if (mProgress > max) {
                mProgress = max;
            }
            hasChanged = true;
        }

        if (hasChanged) {
            // A full recalculation is needed because the anchor position depends on anchor and
            // max, which setProgress and setMax do not recompute.
            calculateDrawParams();
            postInvalidate();
        }
    }

    public void setSeekListener(OnSeekListener l) {
        this.mSeekListener = l;
    }

    /**
     * Defaults when there are no XML attributes: black progress and thumb, grey track, red anchor,
     * 2 px bars, 4 px thumb, max 100, a 10 px touch margin and no anchor.
     */
    private void initAttributes(Context context, AttributeSet attrs) {
        int progressColor = Color.BLACK;
        int backgroundColor = 0xFFAAAAAA;
        int thumbColor = Color.BLACK;
        int anchorColor = Color.RED;
        mProgressHeight = 2;
        mBackgroundHeight = 2;
        int thumbSize = 4;
        int anchorSize = -1;
        mMax = 100;
        mProgress = 0;
        mThumbTouchExtraSize = 10;
        mAnchor = -1;
        boolean drawAnchor = false;
        if (attrs != null) {
            TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.MoodSeekBar);
            if (ta != null) {
                progressColor = ta.getColor(R.styleable.MoodSeekBar_moodSeekBar_progressColor, progressColor);
                backgroundColor = ta.getColor(R.styleable.MoodSeekBar_moodSeekBar_backgroundColor, backgroundColor);
                thumbColor = ta.getColor(R.styleable.MoodSeekBar_moodSeekBar_thumbColor, thumbColor);
                anchorColor = ta.getColor(R.styleable.MoodSeekBar_moodSeekBar_anchorColor, anchorColor);
                mProgressHeight = ta.getDimensionPixelSize(R.styleable.MoodSeekBar_moodSeekBar_progressHeight, mProgressHeight);
                mBackgroundHeight = ta.getDimensionPixelSize(R.styleable.MoodSeekBar_moodSeekBar_progressHeight, mBackgroundHeight);
                thumbSize = ta.getDimensionPixelSize(R.styleable.MoodSeekBar_moodSeekBar_thumbSize, thumbSize);
                anchorSize = ta.getDimensionPixelSize(R.styleable.MoodSeekBar_moodSeekBar_anchorSize, anchorSize);
                mMax = ta.getInt(R.styleable.MoodSeekBar_moodSeekBar_max, mMax);
                mProgress = ta.getInt(R.styleable.MoodSeekBar_moodSeekBar_progress, mProgress);
                mAnchor = ta.getInt(R.styleable.MoodSeekBar_moodSeekBar_anchor, mAnchor);
                mThumbTouchExtraSize = ta.getDimensionPixelSize(R.styleable.MoodSeekBar_moodSeekBar_thumbTouchExtraSize, 10);
                drawAnchor = ta.getBoolean(R.styleable.MoodSeekBar_moodSeekBar_drawAnchor, drawAnchor);
                ta.recycle();
            }
        }
        mBackgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mBackgroundPaint.setColor(backgroundColor);
        mProgressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mProgressPaint.setColor(progressColor);
        mThumbPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mThumbPaint.setColor(thumbColor);
        mThumbRadius = thumbSize / 2f;
        mAnchorPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mAnchorPaint.setColor(anchorColor);
        mAnchorRadius = anchorSize / 2f;

        if (drawAnchor) {
            mFlags |= FLAG_DRAW_ANCHOR;
        } else {
            mFlags &= ~FLAG_DRAW_ANCHOR;
        }

        // A corner radius of half the bar height makes the bar ends fully round.
        mProgressRadius = mProgressHeight / 2f;
        mBackgroundRadius = mBackgroundHeight / 2f;

    }

    private void calculateProgressDrawParams() {
        int progressDrawX;
        // A max of 0 or less would divide by zero, so the thumb is put at the track start.
        if (mMax <= 0) {
            progressDrawX = (int) (mDrawStartX + 0.5f);
        } else {
            // Example: track from x=10, width 400, progress 25 of 100 gives 400*0.25+10+0.5 =
            // 110.5, truncated to 110.
            progressDrawX = (int) (mDrawWidth * (mProgress * 1f / mMax) + mDrawStartX + 0.5f);
        }
        mProgressDrawX = progressDrawX;
        mProgressRectF.set(mDrawStartX, mProgressDrawStartY, progressDrawX, mProgressDrawEndY);
        postInvalidate();
    }

    /**
     * Same mapping as the progress position but for the anchor; it runs only from
     * calculateDrawParams, on size change or set().
     */
    private void calculateAnchorDrawParams() {
        float anchorDrawX;
        if (mMax <= 0) {
            anchorDrawX = (int) (mDrawStartX + 0.5f);
        } else {
            anchorDrawX = (int) (mDrawWidth * (mAnchor * 1f / mMax) + mDrawStartX + 0.5f);
        }
        if (anchorDrawX != mAnchorDrawX) {
            mAnchorDrawX = anchorDrawX;
            postInvalidate();
        }
    }

    /** 控件总宽 */
    private int mLaidOutWidth;
    /** 控件总高 */
    private int mLaidOutHeight;

    private void calculateDrawParams() {
        // Both ends are inset by the thumb radius so the whole thumb circle stays inside the
        // padding at 0 and at max.
        mDrawStartX = getPaddingStart() + mThumbRadius;
        mDrawEndX = mLaidOutWidth - getPaddingEnd() - mThumbRadius;
        // 绘制宽度
        mDrawWidth = (int) (mDrawEndX - mDrawStartX);
        // 实际绘制高度（共减掉pt，pb高度）
        int realDrawHeight = mLaidOutHeight - getPaddingTop() - getPaddingBottom();
        // 进度条，绘制y位置
        mProgressDrawStartY = (realDrawHeight - mProgressHeight) / 2f + getPaddingTop();
        // 只要上部计算为已知的就行
        mProgressDrawEndY = mProgressDrawStartY + mProgressHeight;
        // 背景，绘制y位置
        mBackgroundDrawStartY = (realDrawHeight - mBackgroundHeight) / 2f + getPaddingTop();
        // 只要上部计算为已知的就行
        mBackgroundDrawEndY = mBackgroundDrawStartY + mBackgroundHeight;
        // 绘制整个控件背景的位置

        mBackgroundRectF.set(mDrawStartX, // 绘制x始起位置
                mBackgroundDrawStartY, // y始起位置
                mDrawEndX, // x终止位置
                mBackgroundDrawEndY);
        // 进度初始为零宽度
        mProgressRectF.set(mDrawStartX, mProgressDrawStartY, mDrawStartX, mProgressDrawEndY);
        // mThumbDrawY，拇指位置的y
        mThumbDrawY = realDrawHeight / 2f + getPaddingTop();

        // The zero-width progress rectangle set above is replaced here with the real progress
        // position, and the anchor is placed.
        calculateProgressDrawParams();
        calculateAnchorDrawParams();
    }

    /**
     * Hit test against a square around the thumb center, not a circle: radius 2 plus 10 extra
     * accepts touches within 12 px on each axis.
     */
    private boolean isTouchingThumb(float x, float y) {
        return (x <= mProgressDrawX + mThumbRadius + mThumbTouchExtraSize) &&//
                (x >= mProgressDrawX - mThumbRadius - mThumbTouchExtraSize) &&//
                (y <= mThumbDrawY + mThumbRadius + mThumbTouchExtraSize) &&//
                (y >= mThumbDrawY - mThumbRadius - mThumbTouchExtraSize);
    }

    private void updateProgressByTouch(float touchX, boolean touchStillMoving) {
        // 控制点x位置
        float thumbX;
        // Clamped to the track, so dragging past either end holds the thumb at 0 or max.
        if (touchX > mDrawEndX) {
            thumbX = mDrawEndX;
        } else if (touchX < mDrawStartX) {
            thumbX = mDrawStartX;
        } else {
            thumbX = touchX;
        }
        // 点的位置y轴应为thumbY，控件中心，而x轴计算已知
        int progressDrawX = (int) (0.5f + thumbX);// 四舍五入
        // Progress is recomputed only when the rounded pixel changes, so sub-pixel moves do no
        // work.
        if (progressDrawX != mProgressDrawX) {
            mProgressDrawX = progressDrawX;

            // Maps the pixel back to a rounded value: start 10, width 400, max 100 and thumbX 212
            // give 202/400*100 = 50.5, plus 0.5, truncated to 51.
            int rawProgress = (int) (0.5f + (thumbX - mDrawStartX) * 1f / mDrawWidth * mMax);
            int progress;
            if (rawProgress < 0) {
                progress = 0;
            } else if (rawProgress > mMax) {
                progress = mMax;
            } else {
                progress = rawProgress;
            }

            // onSeeking fires only when the integer value changes, so several pixels can map to
            // one report.
            if (progress != mProgress) {
                mProgress = progress;
                // on seeking
                if (mSeekListener != null) {
                    mSeekListener.onSeeking(progress);
                }
            }

            // 更新进度条绘制区域
            // progressDrawY,保持在控件中心不变，同mThumbDrawY
            mProgressRectF.set(mDrawStartX, mProgressDrawStartY, mProgressDrawX, mProgressDrawEndY);

            postInvalidate();
        }

        // A release always reports onSeekEnd, even when the final position did not change.
        if (!touchStillMoving) {
            // on seek end
            if (mSeekListener != null) {
                mSeekListener.onSeekEnd(mProgress);
            }
        }
    }

    /**
     * Receives the start of a drag, each value change during it, and the final value on release or
     * cancel.
     */
    public interface OnSeekListener {
        void onSeekStart();

        void onSeeking(int progress);

        void onSeekEnd(int progress);
    }
}
