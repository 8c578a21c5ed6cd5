package com.video.http.task;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.FutureTask;

/**
 * The app's AsyncTask: doInBackground runs on an executor, the result is handed to
 * onPostExecute on the main thread unless the task was cancelled.
 */
public abstract class HttpAsyncTask<Params, Progress, Result> {
    // Run tasks side by side, or one after another in posting order.
    public static final Executor THREAD_POOL_EXECUTOR = AsyncTask.THREAD_POOL_EXECUTOR;
    public static final Executor SERIAL_EXECUTOR = AsyncTask.SERIAL_EXECUTOR;

    private static volatile Handler sHandler;
    private FutureTask<Result> mFuture;

    /**
     * Binds result delivery to the main thread; called once at start-up.
     */
    public static void init() {
        sHandler = new Handler(Looper.getMainLooper());
    }

    @SuppressWarnings("unchecked")
    protected abstract Result doInBackground(Params... params);

    protected void onPostExecute(Result result) {
    }

    @SuppressWarnings("unchecked")
    public HttpAsyncTask<Params, Progress, Result> execute(Params... params) {
        return executeOnExecutor(SERIAL_EXECUTOR, params);
    }

    @SuppressWarnings("unchecked")
    public final HttpAsyncTask<Params, Progress, Result> executeOnExecutor(Executor exec, final Params... params) {
        mFuture = new FutureTask<Result>(() -> doInBackground(params)) {
            @Override
            protected void done() {
                if (isCancelled()) {
                    return;
                }
                final Result result;
                try {
                    result = get();
                } catch (InterruptedException e) {
                    return;
                } catch (ExecutionException e) {
                    throw new RuntimeException("An error occurred while executing doInBackground()", e.getCause());
                }
                final Handler handler = sHandler;
                if (handler != null) {
                    handler.post(() -> onPostExecute(result));
                }
            }
        };
        exec.execute(mFuture);
        return this;
    }

    public final boolean cancel(boolean mayInterruptIfRunning) {
        return mFuture != null && mFuture.cancel(mayInterruptIfRunning);
    }
}
