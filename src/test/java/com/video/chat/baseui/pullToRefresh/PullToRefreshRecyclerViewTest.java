/*
 * Drives PullToRefreshRecyclerView with synthetic vertical drags inside a started activity and
 * records which refresh callbacks fire. setUp gives the inner RecyclerView a linear layout manager
 * and registers a listener that appends "down" or "up" to the shared calls list. It then idles the
 * main looper, so the view has a height before any drag. The test walks through the three modes
 * and calls onRefreshComplete between steps to clear the refreshing state.
 */
package com.video.chat.baseui.pullToRefresh;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import org.robolectric.Robolectric;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PullToRefreshRecyclerViewTest {
    private PullToRefreshRecyclerView view;
    private final List<String> calls = new ArrayList<>();

    @Before
    public void setUp() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        view = new PullToRefreshRecyclerView(activity);
        activity.setContentView(view);
        view.getRefreshableView().setLayoutManager(new LinearLayoutManager(view.getContext()));
        view.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<RecyclerView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<RecyclerView> refreshView) {
                calls.add("down");
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<RecyclerView> refreshView) {
                calls.add("up");
            }
        });
        // drag scales its coordinates by getHeight, so pending layout work must have run before
        // the test drags.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void pullAtEitherEndCallsTheListenerAsTheModeAllows() {
        view.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
        // An upward drag from 90% to 10% of the height is a pull from the end and must fire
        // nothing in this mode; only the downward drag after it adds "down".
        drag(0.9f, 0.1f);
        drag(0.1f, 0.9f);
        assertEquals(List.of("down"), calls);

        view.onRefreshComplete();
        // Finishing the refresh must leave the view scrolled back to 0.
        assertEquals(0, view.getScrollY());
        view.setMode(PullToRefreshBase.Mode.BOTH);
        drag(0.9f, 0.1f);
        assertEquals(List.of("down", "up"), calls);

        view.onRefreshComplete();
        view.setMode(PullToRefreshBase.Mode.DISABLED);
        drag(0.1f, 0.9f);
        // Once pulling is disabled, neither a full downward drag nor a small upward move of 2% of
        // the height may fire anything, so the count stays at the earlier two.
        drag(0.9f, 0.88f);
        assertEquals(2, calls.size());
    }

    /** Drags from and to the given fractions of the view's height. */
    private void drag(float from, float to) {
        float fromY = view.getHeight() * from;
        float toY = view.getHeight() * to;
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 200, fromY, 0));
        // Ten equal MOVE steps 10 ms apart; with a height of 1000, going from 0.9 to 0.1 gives y =
        // 820, 740, … 100 at times t+10 … t+100, then UP at t+120.
        for (int i = 1; i <= 10; i++) {
            float y = fromY + (toY - fromY) * i / 10;
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, 200, y, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 120, MotionEvent.ACTION_UP, 200, toY, 0));
        // lets a fling of the list that the gesture started come to rest
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }
}
