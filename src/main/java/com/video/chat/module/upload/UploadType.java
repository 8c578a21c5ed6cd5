package com.video.chat.module.upload;

/**
 * 上传类型
 */
public @interface UploadType {

}
