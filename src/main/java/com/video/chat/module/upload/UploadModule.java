/*
 * Runs a file upload as a chain of steps. First the files are validated and each is described by
 * path, size and MD5. Next the server is asked at /api/pre/upload for upload parameters for a
 * category, and HttpRequestUploadProcessor sends the data. Finally completion is confirmed with a
 * PUT to /api/upload. Each step starts the next one from its success callback, and a failure at
 * any step ends the chain. The class keeps no state between calls, and the UploadCallback may be
 * null throughout.
 */
package com.video.chat.module.upload;

import android.content.Context;

import com.video.chat.core.network.OwnRequest;
import com.video.chat.module.upload.entity.UploadEntity;
import com.video.chat.module.upload.entity.UploadResponseEntity;
import com.video.chat.module.upload.processor.AbsUploadProcessor;
import com.video.chat.module.upload.processor.HttpRequestUploadProcessor;
import com.video.chat.util.HashUtil;
import com.video.chat.util.LogUtil;
import com.video.http.httpenum.HttpMethodEnum;
import com.video.http.httpenum.HttpRequestLoadingEnum;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 上传模块
 */
public final class UploadModule {

    private static final String TAG = "VcUpload";

    /**
     * Upload types accepted by upload. Each one maps to a server category string there, and any
     * other int is rejected.
     */
    public static final int TYPE_AVATAR = 1;
    public static final int TYPE_ALBUM = 2;
    public static final int TYPE_INTRO_VIDEO = 3;
    public static final int TYPE_REPORT = 4;

    /**
     * An empty varargs call fails before any work is done. Validation then stops at the first
     * null, missing or directory file, and every such case is reported as ERROR_FILE_NOT_FOUND.
     */
    public void upload(Context context, @UploadType int type, UploadCallback callback, File... files) {
        if (files.length <= 0) {
            LogUtil.e(TAG, "upload failed with empty file.");
            if (callback != null) {
                callback.onUploadFailed(UploadErrorCode.ERROR_FILE_NOT_FOUND);
            }
            return;
        }

        // Holds one entry per file, such as {"filename":"/path/a.jpg","size":2048,"md5":"..."},
        // and is sent as a single string in the filesInfo parameter.
        JSONArray jsonArray = new JSONArray();
        boolean allFileParamsAvailable = true;
        for (File file : files) {
            if (file == null) {
                LogUtil.e(TAG, "upload failed, files array contains a null.");
                allFileParamsAvailable = false;
                break;
            } else if (!file.exists()) {
                LogUtil.e(TAG, "upload failed, file[" + file.getAbsolutePath() + "] is not exists.");
                allFileParamsAvailable = false;
                break;
            } else if (file.isDirectory()) {
                LogUtil.e(TAG, "upload failed, file[" + file.getAbsolutePath() + "] is directory.");
                allFileParamsAvailable = false;
                break;
            }

            // Any exception from hashing or building the JSON counts as a failed file and is
            // reported with the same code as a missing file.
            try {
                long fileLength = file.length();
                JSONObject fileInfo = new JSONObject();
                fileInfo.put("filename", file.getAbsolutePath());
                fileInfo.put("size", fileLength);
                fileInfo.put("md5", new HashUtil().md5File(file));
                jsonArray.put(fileInfo);
            } catch (Exception e) {
                LogUtil.e(TAG, "upload failed, file[" + file.getAbsolutePath() + "] cast to json failed.");
                allFileParamsAvailable = false;
                break;
            }
        }

        if (!allFileParamsAvailable) {
            if (callback != null) {
                callback.onUploadFailed(UploadErrorCode.ERROR_FILE_NOT_FOUND);
            }
            return;
        }

        // Category strings sent to the server are avatar, photos, intro and report. A value
        // outside the four constants leaves category null and fails with
        // ERROR_CATEGORY_NOT_SUPPORT, after the files have already been hashed.
        String category = null;
        switch (type) {
            case TYPE_AVATAR:
                category = "avatar";
                break;
            case TYPE_ALBUM:
                category = "photos";
                break;
            case TYPE_INTRO_VIDEO:
                category = "intro";
                break;
            case TYPE_REPORT:
                category = "report";
                break;
        }
        if (category == null) {
            LogUtil.e(TAG, "upload failed because can not parse category!");
            if (callback != null) {
                callback.onUploadFailed(UploadErrorCode.ERROR_CATEGORY_NOT_SUPPORT);
            }
            return;
        }

        LogUtil.e(TAG, "upload start request server.");
        requestUploadParameters(context, category, jsonArray.toString(), callback);
    }

    /**
     * Posts the category and the JSON file list, then feeds the parsed UploadResponseEntity to
     * startUpload. Any request failure is reported as ERROR_NETWORK, whatever code the server
     * returned.
     */
    private void requestUploadParameters(Context context, String category, String fileInfo, UploadCallback callback) {
        new OwnRequest.OwnRequestBuilder(context, new OwnRequest.OwnRequestCallback<UploadResponseEntity>() {

            @Override
            protected void onRequestSuccess(UploadResponseEntity data) {
                LogUtil.e(TAG, "upload request server succeed, start process.");
                startUpload(context, data, callback);
            }

            @Override
            protected void onRequestFailed(int code, String msg) {
                LogUtil.e(TAG, "upload failed because network failed!");
                if (callback != null) {
                    callback.onUploadFailed(UploadErrorCode.ERROR_NETWORK);
                }
            }

            @Override
            protected UploadResponseEntity onParseData(JSONObject data) {
                return new UploadResponseEntity(data);
            }
        }).interfaceName("/api/pre/upload")
                .httpMethodEnum(HttpMethodEnum.POST)
                .httpRequestLoadingEnum(HttpRequestLoadingEnum.HTTP_LOADING_NONE)
                .isShowToast(false)
                .param("category", category)
                .param("filesInfo", fileInfo)
                .buildOwn().enqueue();
    }

    /**
     * A new processor is built for each upload from the server-issued upload id and file info.
     * Start and progress events pass straight through. Processor failures keep the processor's own
     * error code rather than being mapped.
     */
    private void startUpload(Context context, UploadResponseEntity parameters, UploadCallback callback) {
        new HttpRequestUploadProcessor(parameters.getUploadId(), parameters.getFilesInfo()).upload(context, new AbsUploadProcessor.ProcessorCallback() {

            @Override
            public void onUploadStarted() {
                if (callback != null) {
                    callback.onUploadStarted();
                }
            }

            @Override
            public void onUploadProgressUpdated(int fileIndex, int fileCount, File file, long uploadIncrement, long currentFileUploadSize, long uploadedSize, long uploadSize) {
                if (callback != null) {
                    callback.onUploadProgressUpdated(fileIndex, fileCount, file, uploadIncrement, currentFileUploadSize, uploadedSize, uploadSize);
                }
            }

            @Override
            public void onUploadSucceed() {
                // Finishing the data transfer is not yet success, because the server must
                // acknowledge it first. The caller's onUploadSucceed therefore waits for
                // callbackServerUploadSucceed.
                callbackServerUploadSucceed(context, parameters.getUploadId(), parameters.getUploadEntities(), callback);
            }

            @Override
            public void onUploadFailed(int errorCode) {
                if (callback != null) {
                    callback.onUploadFailed(errorCode);
                }
            }
        });
    }

    /**
     * Sends a PUT carrying only the upload id. On success the caller receives that id and the
     * entities from the pre-upload response, not anything from this reply. A failed confirmation
     * is reported as ERROR_NETWORK even though the data was already sent.
     */
    private void callbackServerUploadSucceed(Context context, final String uploadId, final UploadEntity[] uploadEntities, final UploadCallback callback) {
        new OwnRequest.OwnRequestBuilder(context, new OwnRequest.OwnRequestCallback<JSONObject>() {

            @Override
            protected void onRequestSuccess(JSONObject data) {
                if (callback != null) {
                    callback.onUploadSucceed(uploadId, uploadEntities);
                }
            }

            @Override
            protected void onRequestFailed(int code, String msg) {
                if (callback != null) {
                    callback.onUploadFailed(UploadErrorCode.ERROR_NETWORK);
                }
            }

            @Override
            protected JSONObject onParseData(JSONObject data) {
                // The body is returned unparsed because only the success or failure of this
                // request is used.
                return data;
            }
        }).interfaceName("/api/upload")
                .httpMethodEnum(HttpMethodEnum.PUT)
                .httpRequestLoadingEnum(HttpRequestLoadingEnum.HTTP_LOADING_NONE)
                .isShowToast(false)
                .param("uploadId", uploadId)
                .buildOwn().enqueue();
    }
}
