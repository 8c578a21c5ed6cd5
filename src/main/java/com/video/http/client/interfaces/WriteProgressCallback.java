/*
 * Callback for reporting write progress as bytes written against total bytes.
 */
package com.video.http.client.interfaces;

/**
 * write progress
 */

public interface WriteProgressCallback {
    void onWriteProgress(long bytesWritten, long totalBytes);
}
