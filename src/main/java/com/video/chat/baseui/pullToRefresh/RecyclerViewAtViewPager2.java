/*
 * Claims each gesture from its parent chain at touch-down, then gives it back once the finger has
 * moved further sideways than up or down, so the pager can only take horizontal swipes. This runs
 * in dispatchTouchEvent, before the pull-to-refresh interception, and the normal dispatch follows
 * unchanged.
 */
package com.video.chat.baseui.pullToRefresh;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewParent;

/**
 * {@link PullToRefreshRecyclerView} for a page of a ViewPager2: a vertical move stays with this
 * view, a mostly horizontal one is left to the pager.
 */
public class RecyclerViewAtViewPager2 extends PullToRefreshRecyclerView {
    /**
     * Touch-down point, in this view's coordinates; each later move is measured from it.
     */
    private float mStartX;
    private float mStartY;

    public RecyclerViewAtViewPager2(Context context) {
        super(context);
    }

    public RecyclerViewAtViewPager2(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        ViewParent parent = getParent();
        // With no parent there is nothing to keep out, so events go straight to the normal
        // dispatch.
        if (parent != null) {
            switch (ev.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    mStartX = ev.getX();
                    mStartY = ev.getY();
                    parent.requestDisallowInterceptTouchEvent(true);
                    break;
                case MotionEvent.ACTION_MOVE:
                    // Example: 40 px sideways and 10 px down gives 40 > 10, so the parent may
                    // intercept again; a tie keeps it blocked. Once released, it is not blocked
                    // again during the same gesture.
                    if (Math.abs(ev.getX() - mStartX) > Math.abs(ev.getY() - mStartY)) {
                        parent.requestDisallowInterceptTouchEvent(false);
                    }
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    // Releases the parent at the end of every gesture, including one the pager
                    // never took.
                    parent.requestDisallowInterceptTouchEvent(false);
                    break;
                default:
                    break;
            }
        }
        return super.dispatchTouchEvent(ev);
    }
}
