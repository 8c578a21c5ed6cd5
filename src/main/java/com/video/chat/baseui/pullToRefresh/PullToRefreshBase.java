package com.video.chat.baseui.pullToRefresh;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

/**
 * A vertical scrolling view that the user can pull past its start (top) or end (bottom) to ask
 * for a refresh. A pull longer than the indicator's height calls the listener and keeps the
 * indicator showing until {@link #onRefreshComplete()}.
 *
 * @param <T> the scrolling view, made by {@link #createRefreshableView(Context, AttributeSet)}
 */
public abstract class PullToRefreshBase<T extends View> extends LinearLayout {

    public enum Mode {
        /** No pull. */
        DISABLED,
        /** Pull down at the top. */
        PULL_FROM_START,
        /** Pull up at the bottom. */
        PULL_FROM_END,
        /** Both. */
        BOTH;

        boolean showHeader() {
            return this == PULL_FROM_START || this == BOTH;
        }

        boolean showFooter() {
            return this == PULL_FROM_END || this == BOTH;
        }
    }

    public interface OnRefreshListener2<V extends View> {
        /** The user pulled at the top. */
        void onPullDownToRefresh(PullToRefreshBase<V> refreshView);

        /** The user pulled at the bottom. */
        void onPullUpToRefresh(PullToRefreshBase<V> refreshView);
    }

    /** A pull moves the view by half the finger's way. */
    private static final float FRICTION = 2f;

    private final T mRefreshableView;
    private final View mHeader;
    private final View mFooter;
    private final int mIndicatorSize;
    private final int mTouchSlop;

    private Mode mMode = Mode.PULL_FROM_START;
    private OnRefreshListener2<T> mOnRefreshListener;
    private boolean mRefreshing;
    private boolean mBeingDragged;
    /** Which end the current drag pulls: true = start. */
    private boolean mPullingStart;
    private float mInitialY;

    public PullToRefreshBase(Context context) {
        this(context, null);
    }

    public PullToRefreshBase(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        // 56 dp; for example, density 3 gives 168 px. This is both the indicator's height and how
        // far a pull must go before it refreshes.
        mIndicatorSize = (int) (56 * getResources().getDisplayMetrics().density);
        mHeader = newIndicator(context);
        // Called from this constructor, before the subclass's field initializers run, so an
        // implementation must not rely on its own fields.
        mRefreshableView = createRefreshableView(context, attrs);
        mFooter = newIndicator(context);
        addView(mHeader, new LayoutParams(LayoutParams.MATCH_PARENT, mIndicatorSize));
        // The order header, view, footer is what makes a negative scrollY show the header and a
        // positive one the footer.
        addView(mRefreshableView, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f));
        addView(mFooter, new LayoutParams(LayoutParams.MATCH_PARENT, mIndicatorSize));
        updateIndicators();
    }

    private static View newIndicator(Context context) {
        FrameLayout frame = new FrameLayout(context);
        frame.addView(new ProgressBar(context), new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        return frame;
    }

    protected abstract T createRefreshableView(Context context, AttributeSet attrs);

    /** @return true when the view shows its first item at the top, so a pull down may start */
    protected abstract boolean isReadyForPullStart();

    /** @return true when the view shows its last item at the bottom, so a pull up may start */
    protected abstract boolean isReadyForPullEnd();

    public final T getRefreshableView() {
        return mRefreshableView;
    }

    public final Mode getMode() {
        return mMode;
    }

    public final void setMode(Mode mode) {
        // A null mode is ignored and the current one is kept.
        if (mode != null && mode != mMode) {
            mMode = mode;
            updateIndicators();
        }
    }

    public final void setOnRefreshListener(OnRefreshListener2<T> listener) {
        mOnRefreshListener = listener;
    }

    /** Ends the refresh and hides the indicator. */
    public final void onRefreshComplete() {
        mRefreshing = false;
        // Scrolling back to 0 hides whichever indicator was showing.
        scrollTo(0, 0);
    }

    /**
     * The indicators sit just outside the view's bounds, seen only while pulled; the scrolling
     * view, weighted, fills the visible height.
     */
    private void updateIndicators() {
        // INVISIBLE rather than GONE keeps each indicator's height in the layout, which the
        // negative padding relies on.
        mHeader.setVisibility(mMode.showHeader() ? VISIBLE : INVISIBLE);
        mFooter.setVisibility(mMode.showFooter() ? VISIBLE : INVISIBLE);
        // A negative padding of one indicator height moves the header just above the top edge and
        // the footer just below the bottom. scrollY of -mIndicatorSize shows the header,
        // +mIndicatorSize the footer.
        setPadding(getPaddingLeft(), -mIndicatorSize, getPaddingRight(), -mIndicatorSize);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // While a refresh runs, touches go to the scrolling view and no second refresh can start.
        if (mMode == Mode.DISABLED || mRefreshing) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mInitialY = event.getY();
                mBeingDragged = false;
                break;
            case MotionEvent.ACTION_MOVE:
                float dy = event.getY() - mInitialY;
                // The direction is fixed once the move passes the touch slop. That end must also
                // be at its limit, so an ordinary scroll of the list is never taken as a pull.
                if (dy > mTouchSlop && mMode.showHeader() && isReadyForPullStart()) {
                    mBeingDragged = true;
                    mPullingStart = true;
                } else if (dy < -mTouchSlop && mMode.showFooter() && isReadyForPullEnd()) {
                    mBeingDragged = true;
                    mPullingStart = false;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                mBeingDragged = false;
                break;
            default:
                break;
        }
        // Once this is true, the rest of the gesture comes to onTouchEvent.
        return mBeingDragged;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (mMode == Mode.DISABLED || mRefreshing) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mInitialY = event.getY();
                // DOWN reaches here only when no child took it; returning true keeps the gesture
                // with this view.
                return true;
            case MotionEvent.ACTION_MOVE:
                if (mBeingDragged) {
                    // Example: a finger 300 px below the start point while pulling down gives dy
                    // 150 and scrollY -150. A move the other way is clamped to 0, so the other
                    // indicator never shows.
                    float dy = (event.getY() - mInitialY) / FRICTION;
                    scrollTo(0, mPullingStart ? (int) -Math.max(0, dy) : (int) Math.max(0, -dy));
                    return true;
                }
                // Not dragging yet: the same slop test decides whether this move starts a pull.
                return onInterceptTouchEvent(event);
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (mBeingDragged) {
                    mBeingDragged = false;
                    // A CANCEL never refreshes, however far the view was pulled; only a release
                    // past the indicator's height does.
                    if (Math.abs(getScrollY()) >= mIndicatorSize && event.getActionMasked() == MotionEvent.ACTION_UP) {
                        startRefresh();
                    } else {
                        scrollTo(0, 0);
                    }
                    return true;
                }
                return false;
            default:
                return false;
        }
    }

    private void startRefresh() {
        mRefreshing = true;
        // Snaps to exactly one indicator height, so the indicator stays fully in view while the
        // listener works.
        scrollTo(0, mPullingStart ? -mIndicatorSize : mIndicatorSize);
        // Without a listener the indicator stays until onRefreshComplete() is called.
        if (mOnRefreshListener != null) {
            if (mPullingStart) {
                mOnRefreshListener.onPullDownToRefresh(this);
            } else {
                mOnRefreshListener.onPullUpToRefresh(this);
            }
        }
    }
}
