/*
 * Tags an image's source; DisplayGifTask logs it and passes it on.
 */
package com.image.imageloader.core.assist;

/**
 * (网络加载、磁盘加载、内存加载)
 */
public enum LoadedFrom {
    NETWORK, DISC_CACHE, MEMORY_CACHE
}
