package com.video.chat.module.upload.processor;

import android.content.Context;

import java.io.File;

/**
 * Description: <上传处理器基类>
 */
public interface AbsUploadProcessor {

    /**
     * 回调类
     */
    interface ProcessorCallback {

        /**
         * Progress indexes are zero-based; failure reasons used are 2 for a missing file and 5 for
         * other errors.
         */
        void onUploadStarted();

        /**
         * {@code uploadedFileIndex} 是从0开始,0表示第一个文件下标
         *
         * @param uploadedFileIndex    当前上传的文件下标
         * @param uploadFilesCount     总服务器端地址数
         * @param file                 文件本地地址
         * @param fileUploadedProgress 当前文件上传的进度
         * @param fileLength           文件大小
         * @param uploadedProgress     上传总进度
         * @param uploadTotal          总进度
         */
        void onUploadProgressUpdated(int uploadedFileIndex, int uploadFilesCount, File file, long fileUploadedProgress, long fileLength, long uploadedProgress, long uploadTotal);

        /**
         * 上传成功
         */
        void onUploadSucceed();

        /**
         * 上传失败
         */
        void onUploadFailed(int reason);
    }

    /**
     * 开始上传
     */
    void upload(Context context, ProcessorCallback callback);

    /**
     * 上传取消了
     */
    void canceled();

}
