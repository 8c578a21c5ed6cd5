package com.video.chat.test;

import android.system.ErrnoException;
import android.system.OsConstants;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.FileDescriptor;

/**
 * The host (Robolectric) cannot duplicate a file descriptor: its Os.dup answers null, which
 * ExifInterface then hands to a FileInputStream. Answer as a system that refuses the dup does, so
 * ExifInterface reports an IOException that the app's EXIF reading already handles.
 */
@Implements(className = "libcore.io.ForwardingOs", isInAndroidSdk = false)
public class ShadowForwardingOs {
    @Implementation
    protected FileDescriptor dup(FileDescriptor oldFd) throws ErrnoException {
        // EBADF is one errno a real dup can fail with; oldFd is never used.
        throw new ErrnoException("dup", OsConstants.EBADF);
    }
}
