package com.video.chat.module.album.config;

/**
 * 相册使用到的配置
 */
public interface AlbumConfig {

    /**
     * 图片限制最大尺寸
     */
    int IMAGE_MAX_SIZE = 1000;

    /**
     * 图片限制最小尺寸
     */
    int IMAGE_MIN_SIZE = 200;

    /**
     * 视频最大容量。单位字节(byte)
     * - 100 * 1024 * 1024 为单位M
     */
    long VIDEO_FILE_MAX_SIZE = (long) 100 * 1024 * 1024;
}
