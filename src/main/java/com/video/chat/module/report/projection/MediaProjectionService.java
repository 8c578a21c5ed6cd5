package com.video.chat.module.report.projection;

import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.Image;
import android.media.ImageReader;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.DisplayMetrics;

import java.nio.ByteBuffer;

/**
 * Foreground service (type mediaProjection) that holds the screen projection while a report takes
 * its screenshot: the screen is mirrored into an ImageReader, from which capture() takes the
 * latest picture. Bound by MediaProjectionHelper.
 */
public class MediaProjectionService extends Service {

    private static final int NOTIFICATION_ID = 0x5c;

    private final IBinder mBinder = new LocalBinder();
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    private MediaProjectionHelper.NotificationEngine mNotificationEngine;
    private MediaProjection mMediaProjection;
    private VirtualDisplay mVirtualDisplay;
    private ImageReader mImageReader;
    /**
     * True only while startForeground is in effect, so release() calls stopForeground only after
     * it.
     */
    private boolean isForeground;

    public class LocalBinder extends Binder {
        public MediaProjectionService getService() {
            return MediaProjectionService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public void onDestroy() {
        release();
        super.onDestroy();
    }

    void setNotificationEngine(MediaProjectionHelper.NotificationEngine engine) {
        mNotificationEngine = engine;
    }

    boolean hasMediaProjection() {
        return mMediaProjection != null;
    }

    /**
     * Takes the projection the user granted (resultCode and data of the permission screen) and
     * mirrors the screen into an ImageReader; listener hears each new picture. The service goes to
     * the foreground first, as the system asks before a projection is handed out.
     */
    void createVirtualDisplay(int resultCode, Intent data, boolean showNotification,
                              ImageReader.OnImageAvailableListener listener) {
        // Drops any earlier display, reader and projection first, so a second call does not leave
        // them running.
        release();
        Notification notification = mNotificationEngine == null ? null : mNotificationEngine.getNotification();
        // Without a notification the service stays in the background, and newer Android versions
        // may refuse the projection; the exception reaches the helper, which returns
        // RESULT_FAILED.
        if (showNotification && notification != null) {
            // The form that takes the mediaProjection service type exists only from API 29 (Q).
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                startForeground(NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION);
            } else {
                startForeground(NOTIFICATION_ID, notification);
            }
            isForeground = true;
        }
        MediaProjectionManager manager = (MediaProjectionManager) getSystemService(Context.MEDIA_PROJECTION_SERVICE);
        mMediaProjection = manager.getMediaProjection(resultCode, data);
        if (mMediaProjection == null) {
            throw new IllegalStateException("no projection");
        }
        // Captured so that an onStop of an earlier projection, arriving after a replacement, does
        // not release the current one.
        final MediaProjection projection = mMediaProjection;
        mMediaProjection.registerCallback(new MediaProjection.Callback() {
            @Override
            public void onStop() {
                if (projection == mMediaProjection) {
                    release();
                }
            }
        }, mHandler);
        // The mirror is the full screen in physical pixels, read once, so a later rotation keeps
        // the old size.
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        // one picture at a time is all a screenshot needs
        mImageReader = ImageReader.newInstance(metrics.widthPixels, metrics.heightPixels, PixelFormat.RGBA_8888, 1);
        mImageReader.setOnImageAvailableListener(listener, mHandler);
        mVirtualDisplay = mMediaProjection.createVirtualDisplay("screen-capture", metrics.widthPixels, metrics.heightPixels,
                metrics.densityDpi, DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR, mImageReader.getSurface(), null, mHandler);
    }

    /**
     * The latest picture of the screen, or null when there is none.
     */
    Bitmap capture() {
        if (mImageReader == null) {
            return null;
        }
        // Older pictures are dropped, and with maxImages 1 no new picture can arrive until this
        // one is closed.
        Image image = mImageReader.acquireLatestImage();
        if (image == null) {
            return null;
        }
        try {
            int width = image.getWidth();
            int height = image.getHeight();
            Image.Plane plane = image.getPlanes()[0];
            ByteBuffer buffer = plane.getBuffer();
            int pixelStride = plane.getPixelStride();
            // a row may be longer than the picture; the padding is cut off after the copy
            int rowWidth = plane.getRowStride() / pixelStride;
            // Example: width 1080, rowStride 4352 and pixelStride 4 give rowWidth 1088, so 8
            // padding columns are cropped. ARGB_8888 has the same byte order in memory as the
            // RGBA_8888 reader, so the buffer copies as it is.
            Bitmap bitmap = Bitmap.createBitmap(rowWidth, height, Bitmap.Config.ARGB_8888);
            bitmap.copyPixelsFromBuffer(buffer);
            return rowWidth == width ? bitmap : Bitmap.createBitmap(bitmap, 0, 0, width, height);
        } finally {
            image.close();
        }
    }

    void release() {
        if (mVirtualDisplay != null) {
            mVirtualDisplay.release();
            mVirtualDisplay = null;
        }
        if (mImageReader != null) {
            mImageReader.close();
            mImageReader = null;
        }
        if (mMediaProjection != null) {
            // Cleared before stop(), so the onStop it brings finds this projection no longer
            // current and does not release again.
            MediaProjection projection = mMediaProjection;
            mMediaProjection = null;
            projection.stop();
        }
        if (isForeground) {
            stopForeground(true);
            isForeground = false;
        }
    }
}
