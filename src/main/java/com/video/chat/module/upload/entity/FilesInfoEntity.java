/*
 * Holds one uploaded file's record parsed from server JSON: a local path, a target URL, an md5, a
 * size and a visit URL, each read through a getter. The constructor fills the fields through
 * initSelf, and assertSelfNonNull accepts the record only when both the path and the URL are
 * non-empty.
 */
package com.video.chat.module.upload.entity;

import android.text.TextUtils;

import com.video.chat.data.entity.IEntity;

import org.json.JSONObject;

/**
 * Description: <上传的文件的信息>
 */
public final class FilesInfoEntity implements IEntity {

    private String filePath;

    private String url;

    private String md5;

    private long size;

    private String visitUrl;

    @Override
    public void initSelf(JSONObject jsonObject) {
        if (null != jsonObject) {
            // The local path comes from the "filename" key. optString gives an empty string for a
            // missing key, and that record then fails assertSelfNonNull.
            filePath = jsonObject.optString("filename");
            url = jsonObject.optString("url");
            md5 = jsonObject.optString("md5");
            visitUrl = jsonObject.optString("visitUrl");
            size = jsonObject.optLong("size", 0L);
        } else {
            filePath = null;
            url = null;
        }
    }

    @Override
    public boolean assertSelfNonNull() {
        return !TextUtils.isEmpty(filePath) && !TextUtils.isEmpty(url);
    }

    public FilesInfoEntity(JSONObject jsonObject) {
        initSelf(jsonObject);
    }

    public String getFilePath() {
        return filePath;
    }

    public String getUrl() {
        return url;
    }

    public String getVisitUrl() {
        return visitUrl;
    }

    public String getMd5() {
        return md5;
    }

    public long getSize() {
        return size;
    }
}
