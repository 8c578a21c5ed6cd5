/*
 * Integer codes for upload failures; UploadModule reports the file, network and category codes
 * through UploadCallback.
 */
package com.video.chat.module.upload;

public interface UploadErrorCode {

    int ERROR_DUPLICATE_CALL = 1;
    int ERROR_FILE_NOT_FOUND = 2;
    int ERROR_NETWORK = 3;
    int ERROR_CATEGORY_NOT_SUPPORT = 4;
    int ERROR_UNKNOWN = 5;
}
