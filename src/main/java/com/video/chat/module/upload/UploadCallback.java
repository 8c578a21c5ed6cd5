/*
 * Receives the events of an upload run by UploadModule: a start notice, per-file progress, and
 * then either success with the upload id and entities or failure with an error code.
 */
package com.video.chat.module.upload;

import com.video.chat.module.upload.entity.UploadEntity;

import java.io.File;

/**
 * 上传结果回调
 */
public interface UploadCallback {

    void onUploadStarted();

    void onUploadProgressUpdated(int fileIndex, int fileCount, File file, long uploadIncrement,
                                 long currentFileUploadSize, long uploadedSize, long uploadSize);

    void onUploadSucceed(String uploadId, UploadEntity[] uploadEntities);

    void onUploadFailed(int errorCode);
}
