/*
 * Parses an upload response into an upload id and one record per file, and builds a matching
 * UploadEntity for each record from its local path and visit URL. The constructor runs initSelf,
 * and assertSelfNonNull tells a usable response from a broken one.
 */
package com.video.chat.module.upload.entity;

import android.text.TextUtils;

import com.video.chat.data.entity.IEntity;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONObject;

public final class UploadResponseEntity implements IEntity {

    private String uploadId;

    private FilesInfoEntity[] filesInfo;
    private UploadEntity[] uploadEntities;


    @Override
    public void initSelf(JSONObject jsonObject) {
        if (null != jsonObject) {
            uploadId = jsonObject.optString("uploadId");
            JSONArray jsonArray = jsonObject.optJSONArray("filesInfo");
            int len;
            // A missing or empty "filesInfo" array leaves filesInfo null, so the response fails
            // assertSelfNonNull.
            if (null != jsonArray && (len = jsonArray.length()) > 0) {
                filesInfo = new FilesInfoEntity[len];
                uploadEntities = new UploadEntity[len];
                FilesInfoEntity entity;
                for (int i = 0; i < len; i++) {
                    entity = new FilesInfoEntity(jsonArray.optJSONObject(i));
                    // One record without a path or URL invalidates the whole list: filesInfo is
                    // set to null and parsing stops. For example, a bad second entry out of three
                    // fails the response.
                    if (!entity.assertSelfNonNull()) {
                        filesInfo = null;
                        break;
                    }
                    filesInfo[i] = entity;

                    uploadEntities[i] = new UploadEntity(new File(entity.getFilePath()), entity.getVisitUrl());
                }
            } else {
                filesInfo = null;
            }
        } else {
            uploadId = null;
        }
    }

    @Override
    public boolean assertSelfNonNull() {
        return !TextUtils.isEmpty(uploadId) && null != filesInfo && filesInfo.length > 0;
    }

    public UploadResponseEntity(JSONObject jsonObject) {
        initSelf(jsonObject);
    }

    public String getUploadId() {
        return uploadId;
    }

    public FilesInfoEntity[] getFilesInfo() {
        return filesInfo;
    }

    public UploadEntity[] getUploadEntities() {
        return uploadEntities;
    }
}
