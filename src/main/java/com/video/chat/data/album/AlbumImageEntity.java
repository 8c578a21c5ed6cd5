/*
 * Immutable holder for an image's original file path, its processed file path and its width and
 * height, all set once in the constructor.
 */
package com.video.chat.data.album;

public class AlbumImageEntity {

    public final String originalFilePath;
    public final String processedFilePath;
    public final int imageWidth;
    public final int imageHeight;

    public AlbumImageEntity(String originalFilePath, String processedFilePath, int imageWidth, int imageHeight) {
        this.originalFilePath = originalFilePath;
        this.processedFilePath = processedFilePath;
        this.imageWidth = imageWidth;
        this.imageHeight = imageHeight;
    }
}
