/*
 * Callback for reporting read progress as bytes read against total bytes.
 */
package com.video.http.client.interfaces;

/**
 * read progress
 */

public interface ReadProgressCallback {
    void onReadProgress(long bytesRead, long totalBytes);
}
