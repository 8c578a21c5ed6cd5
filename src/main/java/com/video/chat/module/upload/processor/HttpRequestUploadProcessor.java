/*
 * Uploads files one after another, each as an HTTP PUT of the file to its own URL, and reports
 * progress, success or failure through ProcessorCallback. upload checks that every file exists and
 * sums their sizes, then processUpload sends file 0. Each success callback starts the next index,
 * so only one request runs at a time. Progress is cumulative: bytes of finished files plus bytes
 * written of the current file. canceled stops the active request by its shared tag and sets a flag
 * that suppresses progress and success callbacks.
 */
package com.video.chat.module.upload.processor;

import android.content.Context;
import android.media.MediaMetadataRetriever;

import com.video.chat.module.upload.UploadErrorCode;
import com.video.chat.module.upload.entity.FilesInfoEntity;
import com.video.http.HttpClientEx;
import com.video.http.client.handler.StringHttpResponseHandler;
import com.video.http.client.interfaces.WriteProgressCallback;
import com.video.http.httpenum.HttpMethodEnum;
import com.video.http.request.HttpFileUploadRequest;

import java.io.File;
import java.util.HashMap;

import lombok.SneakyThrows;

public final class HttpRequestUploadProcessor implements AbsUploadProcessor {
    private final String uploadId;
    private final int filesCount;
    private final FilesInfoEntity[] filesInfo;
    private boolean hasUploaded;
    private boolean isCanceled;

    private long totalProgress;
    private long totalLength;
    /**
     * Every request this processor enqueues uses this one tag, built from the construction time in
     * milliseconds, so cancelRequest reaches whichever file is uploading.
     */
    private final String requestTag;

    /**
     * filesInfo must be non-null because its length is read here; the array reference is kept as
     * given.
     */
    public HttpRequestUploadProcessor(String uploadId, FilesInfoEntity[] filesInfo) {
        this.uploadId = uploadId;
        this.filesInfo = filesInfo;
        this.filesCount = filesInfo.length;
        this.hasUploaded = false;
        this.isCanceled = false;
        this.requestTag = String.valueOf(System.currentTimeMillis());
    }

    @Override
    public void upload(Context context, ProcessorCallback callback) {
        if (hasUploaded) {
            return;
        }
        totalLength = 0;
        totalProgress = 0;
        File file;
        // A first pass only checks existence and adds up sizes; nothing is sent until every file
        // is found.
        for (FilesInfoEntity uploadEntity : filesInfo) {
            file = new File(uploadEntity.getFilePath());
            // 文件不存在了
            if (!file.exists()) {
                // A missing file reports failure once and no upload is started.
                callback.onUploadFailed(UploadErrorCode.ERROR_FILE_NOT_FOUND);
                return;
            }
            totalLength += file.length();
        }
        // totalLength counts every file, since all of them exist at this point.
        processUpload(0, 0, totalLength, callback);
    }

    @Override
    public void canceled() {
        // The flag is set before cancelling, so progress or success callbacks that arrive
        // afterwards are ignored.
        isCanceled = true;
        HttpClientEx.get().cancelRequest(requestTag);
    }

    private void processUpload(final int position, final long uploadedLength, final long uploadTotal, final ProcessorCallback callback) {
        // 没有找到上传队列
        if (position < 0 || position >= filesInfo.length) {
            {
                // An empty filesInfo array reaches this branch from upload's call with position 0,
                // so it reports ERROR_UNKNOWN rather than success.
                if (!isCanceled) callback.onUploadFailed(UploadErrorCode.ERROR_UNKNOWN);
            }
            return;
        }
        final FilesInfoEntity uploadEntity = filesInfo[position];
        try {
            final File file = new File(uploadEntity.getFilePath());
            // 文件不存在了
            if (!file.exists()) {
                // The file is checked again because it may have been removed after upload's first
                // pass, for example while earlier files were sending.
                callback.onUploadFailed(UploadErrorCode.ERROR_FILE_NOT_FOUND);
                return;
            }
            final long fileLength = file.length();
            HttpFileUploadRequest fileUploadRequest =
                    HttpFileUploadRequest.getBuilder().host(uploadEntity.getUrl())
                            .method(HttpMethodEnum.PUT).file(file).hideCommonHeaders(true).mediaType(getMime(file))
                            .listenWriteProgress(new WriteProgressCallback() {
                                @Override
                                public void onWriteProgress(long curr, long total) {
                                    if (!isCanceled) {
                                        // Overall progress is uploadedLength + curr. With files of
                                        // 100 and 50 bytes (uploadTotal 150), writing 20 bytes of
                                        // the second file reports 120 of 150.
                                        callback.onUploadProgressUpdated(position, filesCount, file, curr, total, uploadedLength + curr, uploadTotal);
                                    }
                                }
                            }).build();

            HttpClientEx.get().enqueue(requestTag, fileUploadRequest, new StringHttpResponseHandler(2) {
                @Override
                protected void onSuccess(int parseType, int statusCode, HashMap<String, String> headers, String responseBody, long responseBytesLength) {
                    // 走完了最后一个队列
                    if (position == (filesInfo.length - 1)) {
                        if (!isCanceled) {
                            callback.onUploadSucceed();
                        }
                    } else if (!isCanceled) { // 继续上传下一个文件
                        processUpload(position + 1, fileLength + uploadedLength, uploadTotal, callback);
                    }
                }

                @Override
                protected void onRetry(int retryNo) {

                }

                @Override
                protected void onRetry(int retryNo, String host) {

                }

                @Override
                protected void onFailure(int statusCode, HashMap<String, String> headers, byte[] binaryData, Throwable error) {
                    // A failed request ends the whole upload, and later files are not attempted.
                    callback.onUploadFailed(UploadErrorCode.ERROR_UNKNOWN);
                }
            });
        } catch (Exception e) {
            // An exception while building or enqueuing the request becomes ERROR_UNKNOWN.
            if (!isCanceled) callback.onUploadFailed(UploadErrorCode.ERROR_UNKNOWN);
        }
    }

    @SneakyThrows
    private String getMime(File file) {
        MediaMetadataRetriever mmr = new MediaMetadataRetriever();
        if (null == file || !file.exists()) {
            return "image/*";
        }
        String result;
        try {
            mmr.setDataSource(file.getAbsolutePath());
            result = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_MIMETYPE);
        } catch (Exception e) {
            result = "image/*";
        } finally {
            try {
                mmr.close();
            } catch (Error err) {
            }
        }
        return result;
    }
}
