/*
 * Adapts a ParcelFileDescriptor to the provider interface by returning its underlying descriptor,
 * or null when it was built with null.
 */
package com.video.chat.module.album.provider;

import android.os.ParcelFileDescriptor;

import java.io.FileDescriptor;

public final class ParcelFileDescriptorProvider implements AbsFileDescriptorProvider {
    private final ParcelFileDescriptor mPfd;

    public ParcelFileDescriptorProvider(ParcelFileDescriptor pfd) {
        mPfd = pfd;
    }

    @Override
    public FileDescriptor provide() {
        return mPfd == null ? null : mPfd.getFileDescriptor();
    }
}
