/*
 * A FrameLayout that the user can drag around inside its parent and that, after a drag, bounces
 * horizontally to the nearer side edge. Raw screen coordinates drive it: ACTION_DOWN records the
 * start point and the parent's size and window top, ACTION_MOVE shifts the view by each step's
 * delta, clamped to the parent, and ACTION_UP picks the edge from the last recorded raw X. A touch
 * that never moves two pixels in one step goes to the normal FrameLayout handling, so clicks still
 * work.
 */
package com.video.chat.baseui

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.ViewGroup
import android.view.animation.BounceInterpolator
import android.widget.FrameLayout
import kotlin.math.sqrt

class AttachView : FrameLayout {
    private var customIsAttach = false
    private var customIsDrag = false
    private var customDistanceX = 0
    private var mLastRawX = 0f
    private var mLastRawY = 0f
    /**
     * True once a single move step of at least two pixels is seen, for example a step of (3, 4)
     * gives 5 but (1, 1) gives about 1.41; it is reset on each ACTION_DOWN and decides whether the
     * gesture is a drag or a click.
     */
    private var isDrug = false
    private var mRootMeasuredWidth = 0
    private var mRootMeasuredHeight = 0
    private var mRootTopY = 0

    constructor(context: Context) : this(context, null)
    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(
        context,
        attrs,
        defStyleAttr
    ) {
        this.isClickable = true
        this.initAttrs(context, attrs)
    }

    private fun initAttrs(context: Context, attrs: AttributeSet?) {
        // The defaults of true, true and 0 apply only when attributes are given; a view built from
        // code alone keeps both flags false, so it neither drags nor snaps.
        if (attrs != null) {
            val typedArray =
                context.obtainStyledAttributes(attrs, R.styleable.AttachView)
            customIsAttach =
                typedArray.getBoolean(R.styleable.AttachView_customIsAttach, true)
            customIsDrag = typedArray.getBoolean(
                R.styleable.AttachView_customIsDrag,
                true
            )
            customDistanceX = typedArray.getDimensionPixelSize(
                R.styleable.AttachView_customDistanceX,
                0
            )
            typedArray.recycle()
        }
    }

    /**
     * Returning true whatever the children did keeps this view receiving the MOVE and UP events of
     * every gesture that reaches it.
     */
    override fun dispatchTouchEvent(event: MotionEvent?): Boolean {
        super.dispatchTouchEvent(event)
        return true
    }

    override fun onTouchEvent(event: MotionEvent?): Boolean {
        if (event != null && customIsDrag) {
            val rawX = event.rawX
            val rawY = event.rawY
            when (event.action) {
                MotionEvent.ACTION_DOWN -> {
                    isDrug = false
                    mLastRawX = rawX
                    mLastRawY = rawY
                    val parent = parent
                    if (parent is ViewGroup) {
                        val vg = parent
                        val locationLoc = IntArray(2)
                        vg.getLocationInWindow(locationLoc)
                        mRootMeasuredHeight = vg.measuredHeight
                        mRootMeasuredWidth = vg.measuredWidth
                        mRootTopY = locationLoc[1]
                    }
                }
                // Moves outside the parent's area are ignored and do not update the last point, so
                // the next move back inside applies the whole jump at once before clamping.
                MotionEvent.ACTION_MOVE -> {
                    //范围限制
                    if (rawX >= 0 && rawX <= mRootMeasuredWidth
                        && rawY >= mRootTopY && rawY <= mRootTopY + mRootMeasuredHeight) {
                        val deltaX = rawX - mLastRawX
                        val deltaY = rawY - mLastRawY
                        if (!isDrug) {
                            val distance = sqrt((deltaX * deltaX + deltaY * deltaY).toDouble())
                            /**拉动距离*/
                            isDrug = distance >= 2
                        }
                        var x = getX()
                        var y = getY()
                        x += deltaX
                        y += deltaY
                        //范围判断
                        val x_MIN = 0f
                        val y_MIN = 0f
                        // The clamp keeps the view fully inside the parent: a parent 1080 wide and
                        // a view 200 wide give x in 0..880, so 900 becomes 880.
                        val x_MAX = mRootMeasuredWidth - getWidth().toFloat()
                        val y_MAX = mRootMeasuredHeight - getHeight().toFloat()
                        if (x < x_MIN) {
                            x = x_MIN
                        } else if (x > x_MAX) {
                            x = x_MAX
                        }
                        if (y < y_MIN) {
                            y = y_MIN
                        } else if (y > y_MAX) {
                            y = y_MAX
                        }
                        setX(x)
                        setY(y)
                        mLastRawX = rawX
                        mLastRawY = rawY
                    }
                }
                // Integer half width decides the side: with parent 1080, view 200 and
                // customDistanceX 20, a release at raw X 540 animates to x 20 and one at 541 to x
                // 860.
                MotionEvent.ACTION_UP -> if (customIsAttach && isDrug) {
                    if (mLastRawX <= mRootMeasuredWidth / 2) {
                        animate().x(customDistanceX.toFloat()).setInterpolator(BounceInterpolator())
                            .setDuration(500).start()
                    } else {
                        animate().x(mRootMeasuredWidth.toFloat() - width - customDistanceX)
                            .setInterpolator(BounceInterpolator())
                            .setDuration(500).start()
                    }
                }
            }
        }
        // Non-drag gestures fall through to FrameLayout so click listeners fire; a drag returns
        // true and skips them.
        return if (!isDrug) super.onTouchEvent(event) else isDrug
    }

    /**
     * Parent height minus the last raw Y, or 0 before any touch has recorded a point.
     */
    fun getBottomToY(): Int {
        return if (mLastRawY == 0f) 0 else (mRootMeasuredHeight - mLastRawY).toInt()
    }

}
