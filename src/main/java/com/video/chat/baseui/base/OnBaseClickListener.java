/*
 * Click listener that tells single clicks from rapid repeats on each view. A click within
 * minimumInterval milliseconds of the same view's previous click goes to onMultiClick with a
 * running count, and any other click goes to onBaseClick and resets the count to one. The last
 * click time and count are kept per view in a weak map.
 */
package com.video.chat.baseui.base;

import android.os.SystemClock;
import android.util.Pair;
import android.view.View;

import java.util.WeakHashMap;

public abstract class OnBaseClickListener implements View.OnClickListener {
    /**
     * 两次点击算作连续的最大间隔
     */
    private static final long DEFAULT_DELAY_TIME = 500;

    private final long minimumInterval;
    /**
     * Weak keys, so an entry does not keep a discarded view alive.
     */
    private final WeakHashMap<View, Pair<Long, Integer>> lastClickMap;

    public OnBaseClickListener() {
        this(DEFAULT_DELAY_TIME);
    }

    public OnBaseClickListener(long minimumIntervalMsec) {
        this.minimumInterval = minimumIntervalMsec;
        this.lastClickMap = new WeakHashMap<>();
    }

    @Override
    public void onClick(View clickedView) {
        if (clickedView == null) {
            return;
        }
        long currentClickTime = SystemClock.uptimeMillis();
        Pair<Long, Integer> previousClickInfo = lastClickMap.get(clickedView);
        // With 500 ms, clicks at 0, 300 and 700 ms give onBaseClick, then onMultiClick with 2,
        // then 3, because each gap is measured from the previous click, not the first.
        if (previousClickInfo != null && currentClickTime - previousClickInfo.first <= minimumInterval) {
            // 多次连续点击
            Pair<Long, Integer> clickInfo = new Pair<>(currentClickTime, previousClickInfo.second + 1);
            lastClickMap.put(clickedView, clickInfo);
            onMultiClick(clickedView, clickInfo.second);
            return;
        }
        Pair<Long, Integer> clickInfo = new Pair<>(currentClickTime, 1);
        lastClickMap.put(clickedView, clickInfo);
        onBaseClick(clickedView);
    }

    /**
     * Does nothing by default; subclasses override it to react to repeated clicks.
     */
    protected void onMultiClick(View v, int clickCount) {

    }

    /**
     * 单次点击回调
     */
    public abstract void onBaseClick(View v);
}
