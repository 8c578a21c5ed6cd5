/*
 * Forwards writes to a delegate sink and adds each write's byte count to a running total, which is
 * reported to a subclass hook.
 */
package com.video.http.client.okhttp;

import java.io.IOException;

import okio.Buffer;
import okio.ForwardingSink;
import okio.Sink;

public abstract class OkhttpUploadSink extends ForwardingSink {
    private final long total;
    private long current;

    public OkhttpUploadSink(Sink delegate, long total) {
        super(delegate);
        this.total = total;
        current = 0;
    }

    @Override
    public void write(Buffer source, long byteCount) throws IOException {
        super.write(source, byteCount);
        // With total 100, writes of 60, 40 and 10 report 60 and 100 only; a total of -1 never
        // reports anything.
        if ((current += byteCount) <= total)
            onWriteProgressChanged(current, total);
    }

    protected abstract void onWriteProgressChanged(long curr, long total);
}
