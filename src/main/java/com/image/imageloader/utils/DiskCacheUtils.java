/*
 * Looks up and deletes an image's cached file, treating a null cache entry or a file missing on
 * disk as not cached.
 */
package com.image.imageloader.utils;

import com.image.imageloader.cache.disc.DiskCache;

import java.io.File;

public final class DiskCacheUtils {

	private DiskCacheUtils() {
	}

	public static File findInCache(String imageUri, DiskCache diskCache) {
		File imageFile = diskCache.get(imageUri);
		// Returns null, not a File path, when the cache has an entry but the file no longer
		// exists.
		return (imageFile != null) && (imageFile.exists()) ? imageFile : null;
	}

	public static boolean removeFromCache(String imageUri, DiskCache diskCache) {
		File imageFile = diskCache.get(imageUri);
		// False if there is no entry, the file is missing, or the delete fails.
		return (imageFile != null) && (imageFile.exists())
				&& (imageFile.delete());
	}
}
