package com.video.chat.module.album;

import java.io.File;

/**
 * 相册选取结果回调
 */
public interface AlbumCallback {

    /**
     * file is the processed JPEG copy in the album cache, not the picked image.
     */
    void onSelectSucceed(File file);

    /**
     * @param errNo {@link AlbumModule#ERROR_FILE_NOT_FOUND} or {@link AlbumModule#ERROR_PROCESS}
     */
    void onSelectFailed(int errNo);

    void onSelectCanceled();
}
