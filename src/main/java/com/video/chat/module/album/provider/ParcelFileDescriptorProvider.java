package com.video.chat.module.album.provider;

import android.os.ParcelFileDescriptor;

import java.io.FileDescriptor;

public final class ParcelFileDescriptorProvider implements AbsFileDescriptorProvider {
    private final ParcelFileDescriptor PDF;

    public ParcelFileDescriptorProvider(ParcelFileDescriptor pdf) {
        PDF = pdf;
    }

    @Override
    public FileDescriptor provide() {
        // A null wrapped descriptor yields null instead of throwing.
        return PDF == null ? null : PDF.getFileDescriptor();
    }
}
