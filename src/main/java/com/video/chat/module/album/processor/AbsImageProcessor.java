package com.video.chat.module.album.processor;

import com.video.chat.module.album.provider.AbsFileDescriptorProvider;

import java.io.File;

/**
 * Writes a processed copy of srcFile to the descriptor the provider returns; true means the output
 * was produced.
 */
public interface AbsImageProcessor {
    boolean process(AbsFileDescriptorProvider targetFdProvider, File srcFile);
}
