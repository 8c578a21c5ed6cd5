package com.video.chat.module.album.provider;

import java.io.FileDescriptor;

/**
 * Hands out the descriptor image code reads the source image from; it may be null.
 */
public interface AbsFileDescriptorProvider {
    FileDescriptor provide();
}
