/*
 * Pairs a local file with a URL; the file is fixed, while url can be reassigned.
 */
package com.video.chat.module.upload.entity;

import java.io.File;

public class UploadEntity {
    public final File file;
    public String url;

    public UploadEntity(File file, String url) {
        this.file = file;
        this.url = url;
    }
}
