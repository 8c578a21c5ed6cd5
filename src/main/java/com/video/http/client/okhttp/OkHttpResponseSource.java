/*
 * Counts bytes read through a wrapped okio Source and, after each read that returns data, reports
 * the running total with the expected total to a subclass hook.
 */
package com.video.http.client.okhttp;

import java.io.IOException;

import okio.Buffer;
import okio.ForwardingSource;
import okio.Source;

public abstract class OkHttpResponseSource extends ForwardingSource {
    private final long total;
    private long current;

    public OkHttpResponseSource(Source delegate, long total) {
        super(delegate);
        this.total = total;
        current = 0;
    }

    @Override
    public long read(Buffer sink, long byteCount) throws IOException {
        long bytedRead = super.read(sink, byteCount);
        // End of stream returns -1 and a read may return 0, so only positive counts move the
        // progress.
        if (bytedRead > 0){
            current += bytedRead;
            onReadProgressChanged(current, total);
        }
        return bytedRead;
    }

    protected abstract void onReadProgressChanged(long curr, long total);
}
