package com.video.chat.controller.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.video.chat.controller.auth.SyncAdapter;

import java.lang.ref.WeakReference;

/**
 * Service to handle Sync requests. Define a Service that returns an IBinder for the sync adapter
 * class, allowing the sync adapter framework to call onPerformSync(). For more, read Creating
 * a Sync Adapter at
 * <a href="http://developer.android.com/training/sync-adapters/creating-sync-adapter.html">http://developer.android.com/training/sync-adapters/creating-sync-adapter.html</a>.
 */
public final class SyncService extends Service {
    /**
     * Static field that stores the SyncAdapter singleton for this application.
     */
    private static WeakReference<SyncAdapter> gAdapter;
    /**
     * Object to use as a thread-safe lock.
     */
    private static final Object gSyncAdapterLocker = new Object();

    /**
     * Initialize a new singleton instance of SyncAdapter
     *
     * @param applicationContext The application context
     * @return A new or existing instance of SyncAdapter
     */
    static SyncAdapter init(Context applicationContext) {
        // The outer check skips the lock when a live adapter already exists. The inner check
        // repeats it because another thread may have created one while this thread waited.
        if (gAdapter == null || gAdapter.get() == null || gAdapter.isEnqueued()) {
            synchronized (gSyncAdapterLocker) {
                if (gAdapter == null || gAdapter.get() == null || gAdapter.isEnqueued()) {
                    gAdapter = new WeakReference<>(new SyncAdapter(applicationContext, true));
                }
            }
        }
        // The reference is weak, so the adapter can already be collected here and this can return
        // null. Callers must handle null.
        return gAdapter.get();
    }

    @Override
    public void onCreate() {
        init(this.getApplicationContext());
    }

    /**
     * Get the SyncAdapter instance and return it's IBinder to the system. This is used by SyncManager,
     * which in turn uses it to kick off the sync process.
     *
     * @param intent The intent used to start this service
     * @return a SyncAdapter instance IBinder
     */
    @Override
    public IBinder onBind(Intent intent) {
        SyncAdapter adapter = init(getApplicationContext());
        // With no adapter available, the binder is null.
        return (adapter != null) ? adapter.getSyncAdapterBinder() : null;
    }

}
