/*
 * Wraps another RequestBody so its upload can be watched: content type and length come straight
 * from the wrapped body. writeTo routes the bytes through an OkhttpUploadSink, which hands the
 * running byte count and the total to the WriteProgressCallback.
 */
package com.video.http.client.okhttp;

import com.video.http.client.interfaces.WriteProgressCallback;

import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import okio.BufferedSink;
import okio.Okio;
import okio.Sink;

public class OkHttpProgressListenRequestBody extends RequestBody {
    private final RequestBody requestBody;
    private final WriteProgressCallback callback;

    public OkHttpProgressListenRequestBody(RequestBody requestBody, WriteProgressCallback callback) {
        this.requestBody = requestBody;
        this.callback = callback;
    }

    @Override
    public MediaType contentType() {
        return requestBody.contentType();
    }

    @Override
    public long contentLength() throws IOException {
        return requestBody.contentLength();
    }

    @Override
    public void writeTo(BufferedSink sink) throws IOException {
        // Each call writes to the sink it is given, so a retried or redirected request sends its
        // body again and counts its progress from zero.
        BufferedSink bufferedSink = Okio.buffer(sink(sink, contentLength()));
        requestBody.writeTo(bufferedSink);
        // The buffered wrapper holds bytes until it is flushed. Without this flush the tail of the
        // body could stay in it and never reach the real sink or the progress count.
        bufferedSink.flush();
    }

    private Sink sink(Sink sink, final long totalLength) {
        return new OkhttpUploadSink(sink, totalLength) {
            @Override
            protected void onWriteProgressChanged(long curr, long total) {
                if (callback != null)
                    callback.onWriteProgress(curr, total);
            }
        };
    }
}
