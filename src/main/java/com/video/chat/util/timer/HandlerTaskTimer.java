package com.video.chat.util.timer;

import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * A timer on the main thread, kept under a tag so that it can be cancelled by name:
 * <pre>HandlerTaskTimer.newBuilder().tag("t").period(1, TimeUnit.SECONDS).loopExecute().accept(cb).start();</pre>
 * Without loopExecute() the callback runs once, after one period.
 */
public final class HandlerTaskTimer implements Runnable {

    public interface TaskCallback {
        void onTick();
    }

    private static final Handler HANDLER = new Handler(Looper.getMainLooper());
    private static final Map<String, HandlerTaskTimer> TIMERS = new HashMap<>();

    private String tag;
    private long periodMillis;
    private boolean loop;
    private TaskCallback callback;
    private volatile boolean cancelled;

    private HandlerTaskTimer() {
    }

    public static HandlerTaskTimer newBuilder() {
        return new HandlerTaskTimer();
    }

    public HandlerTaskTimer tag(String tag) {
        this.tag = tag;
        return this;
    }

    public HandlerTaskTimer period(long period, TimeUnit unit) {
        this.periodMillis = unit.toMillis(period);
        return this;
    }

    public HandlerTaskTimer loopExecute() {
        this.loop = true;
        return this;
    }

    public HandlerTaskTimer accept(TaskCallback callback) {
        this.callback = callback;
        return this;
    }

    /**
     * Starts the timer; one started earlier under the same tag is cancelled.
     */
    public HandlerTaskTimer start() {
        if (tag != null) {
            HandlerTaskTimer old;
            synchronized (TIMERS) {
                old = TIMERS.put(tag, this);
            }
            if (old != null) {
                old.stop();
            }
        }
        HANDLER.postDelayed(this, periodMillis);
        return this;
    }

    public static void cancel(String tag) {
        HandlerTaskTimer timer;
        synchronized (TIMERS) {
            timer = TIMERS.remove(tag);
        }
        if (timer != null) {
            timer.stop();
        }
    }

    private void stop() {
        cancelled = true;
        HANDLER.removeCallbacks(this);
    }

    @Override
    public void run() {
        if (cancelled) {
            return;
        }
        if (loop) {
            HANDLER.postDelayed(this, periodMillis);
        } else if (tag != null) {
            synchronized (TIMERS) {
                TIMERS.remove(tag, this);
            }
        }
        if (callback != null) {
            callback.onTick();
        }
    }
}
