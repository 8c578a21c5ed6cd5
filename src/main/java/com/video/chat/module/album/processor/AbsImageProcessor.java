package com.video.chat.module.album.processor;

import com.video.chat.module.album.provider.AbsFileDescriptorProvider;

import java.io.File;

/**
 * Reads the image from the descriptor the provider returns and writes a processed copy to dstFile;
 * true means the output was produced.
 */
public interface AbsImageProcessor {
    boolean process(AbsFileDescriptorProvider srcFdProvider, File dstFile);
}
