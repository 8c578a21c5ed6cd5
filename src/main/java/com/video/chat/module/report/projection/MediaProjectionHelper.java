/*
 * Runs a screen capture through one shared instance. startService binds MediaProjectionService
 * and, once it is bound, opens the system screen-capture permission screen from the activity. The
 * activity passes the result to createVirtualDisplay, which has the service mirror the screen. The
 * first mirrored frame reaches every registered ScreenCaptureCallback as onImageReadSuccess, after
 * which capture() hands those same callbacks a Bitmap or onFail. mService, mConnection and
 * isImageRead are shared state that stopService resets, and stopService also drops every callback.
 */
package com.video.chat.module.report.projection;

import android.app.Activity;
import android.app.Notification;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.media.projection.MediaProjectionManager;
import android.os.IBinder;

import com.video.chat.module.report.projection.interfaces.ScreenCaptureCallback;
import com.video.chat.module.report.projection.interfaces.ServiceSuccessCallback;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Screen capture for reports: startService binds MediaProjectionService and asks the user for the
 * screen-capture permission (REQUEST_CODE); the activity hands the answer to createVirtualDisplay,
 * after which the callbacks hear the first picture and capture() takes the screenshot.
 */
public class MediaProjectionHelper {

    /**
     * Tags the permission request made in onServiceConnected; createVirtualDisplay turns away any
     * result carrying another request code.
     */
    public static final int REQUEST_CODE = 0x4d50;

    /** createVirtualDisplay results */
    public static final int RESULT_OK = 0;
    public static final int RESULT_NOT_REQUEST = -1;
    public static final int RESULT_NO_SERVICE = -2;
    public static final int RESULT_DENIED = -3;
    public static final int RESULT_FAILED = -4;

    private static final MediaProjectionHelper INSTANCE = new MediaProjectionHelper();

    /**
     * Iteration runs over a snapshot, so a callback that adds another callback while being
     * notified does not break the loop.
     */
    private final List<ScreenCaptureCallback> mCallbacks = new CopyOnWriteArrayList<>();
    private NotificationEngine mNotificationEngine;
    private MediaProjectionService mService;
    private ServiceConnection mConnection;
    /**
     * Cleared by createVirtualDisplay and stopService so that the first frame of each new display
     * fires onImageReadSuccess once more.
     */
    private boolean isImageRead;

    /** Gives the notification the capture service shows while it runs in the foreground. */
    public interface NotificationEngine {
        Notification getNotification();
    }

    private MediaProjectionHelper() {
    }

    public static MediaProjectionHelper getInstance() {
        return INSTANCE;
    }

    public void setNotificationEngine(NotificationEngine engine) {
        mNotificationEngine = engine;
        // A service that is already bound gets the engine at once; otherwise onServiceConnected
        // hands it over when binding completes.
        if (mService != null) {
            mService.setNotificationEngine(engine);
        }
    }

    /** Callbacks stay until stopService. */
    public void addCallback(ScreenCaptureCallback callback) {
        // Null and duplicates are skipped, so each callback hears each event once.
        if (callback != null && !mCallbacks.contains(callback)) {
            mCallbacks.add(callback);
        }
    }

    public void startService(Activity activity, ServiceSuccessCallback callback) {
        if (activity == null || activity.isFinishing()) {
            if (callback != null) callback.serviceFailure();
            return;
        }
        // A running projection skips both binding and the permission screen.
        if (mService != null && mService.hasMediaProjection()) {
            if (callback != null) callback.hasMediaProjectionManager();
            return;
        }
        // Unbinds an earlier connection that never got a projection, so only one binding stays
        // alive.
        if (mConnection != null) {
            activity.getApplicationContext().unbindService(mConnection);
            mConnection = null;
            mService = null;
        }
        mConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                // A connection replaced by a later startService call ignores its own late connect.
                if (mConnection != this) {
                    return;
                }
                mService = ((MediaProjectionService.LocalBinder) binder).getService();
                mService.setNotificationEngine(mNotificationEngine);
                if (callback != null) callback.serviceSuccess();
                // If the activity finished while binding, no permission screen is shown and every
                // callback gets onFail.
                if (activity.isFinishing()) {
                    callFailure();
                    return;
                }
                MediaProjectionManager manager = (MediaProjectionManager) activity.getSystemService(Context.MEDIA_PROJECTION_SERVICE);
                activity.startActivityForResult(manager.createScreenCaptureIntent(), REQUEST_CODE);
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                mService = null;
            }
        };
        Context context = activity.getApplicationContext();
        // On a false return the connection is forgotten, so stopService will not try to unbind it.
        if (!context.bindService(new Intent(context, MediaProjectionService.class), mConnection, Context.BIND_AUTO_CREATE)) {
            mConnection = null;
            if (callback != null) callback.serviceFailure();
        }
    }

    public void stopService(Context context) {
        mCallbacks.clear();
        isImageRead = false;
        if (mService != null) {
            mService.release();
            mService = null;
        }
        if (mConnection != null && context != null) {
            context.getApplicationContext().unbindService(mConnection);
        }
        mConnection = null;
    }

    /**
     * Hands on the answer of the permission screen: RESULT_OK once the screen is mirrored,
     * RESULT_DENIED when the user said no, another negative value when it could not be set up.
     */
    public int createVirtualDisplay(int requestCode, int resultCode, Intent data, boolean showNotification) {
        // For example, a result for another request code returns RESULT_NOT_REQUEST (-1) before
        // resultCode or data are read, so the activity can pass every onActivityResult here.
        if (requestCode != REQUEST_CODE) {
            return RESULT_NOT_REQUEST;
        }
        if (resultCode != Activity.RESULT_OK || data == null) {
            return RESULT_DENIED;
        }
        // The permission was granted, but the service is no longer bound, for example after
        // stopService or a disconnect.
        if (mService == null) {
            return RESULT_NO_SERVICE;
        }
        // Reset so the first frame of this new display fires onImageReadSuccess again.
        isImageRead = false;
        try {
            // The service delivers frames to this listener on the main looper.
            mService.createVirtualDisplay(resultCode, data, showNotification, reader -> {
                // the first picture tells that a capture can be taken; later ones only refresh it
                if (!isImageRead) {
                    isImageRead = true;
                    for (ScreenCaptureCallback callback : mCallbacks) {
                        callback.onImageReadSuccess();
                    }
                }
            });
        } catch (RuntimeException e) {
            // Setup can throw, for example IllegalStateException when no projection is handed out;
            // release undoes whatever part was already started.
            mService.release();
            return RESULT_FAILED;
        }
        return RESULT_OK;
    }

    public void capture() {
        Bitmap bitmap = null;
        try {
            // With no service bound, bitmap stays null.
            if (mService != null) {
                bitmap = mService.capture();
            }
        } catch (RuntimeException e) {
            bitmap = null;
        }
        // A missing service, a missing frame or an exception all end in onFail; otherwise every
        // callback receives the same Bitmap instance.
        if (bitmap == null) {
            callFailure();
            return;
        }
        for (ScreenCaptureCallback callback : mCallbacks) {
            callback.onSuccess(bitmap);
        }
    }

    /**
     * Also called by capture and by onServiceConnected when the activity has finished.
     */
    public void callFailure() {
        for (ScreenCaptureCallback callback : mCallbacks) {
            callback.onFail();
        }
    }
}
