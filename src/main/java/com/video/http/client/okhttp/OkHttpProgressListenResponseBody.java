package com.video.http.client.okhttp;

import com.video.http.client.interfaces.ReadProgressCallback;

import okhttp3.MediaType;
import okhttp3.ResponseBody;

import okio.BufferedSource;
import okio.Okio;

/**
 * Response twin of OkHttpProgressListenRequestBody: reports the bytes read from the body.
 */
public class OkHttpProgressListenResponseBody extends ResponseBody {
    private final ResponseBody responseBody;
    private final ReadProgressCallback callback;
    private BufferedSource bufferedSource;

    public OkHttpProgressListenResponseBody(ResponseBody responseBody, ReadProgressCallback callback) {
        this.responseBody = responseBody;
        this.callback = callback;
    }

    @Override
    public MediaType contentType() {
        return responseBody.contentType();
    }

    @Override
    public long contentLength() {
        return responseBody.contentLength();
    }

    @Override
    public BufferedSource source() {
        if (null == bufferedSource)
            bufferedSource = Okio.buffer(new OkHttpResponseSource(responseBody.source(), contentLength()) {
                @Override
                protected void onReadProgressChanged(long curr, long total) {
                    if (callback != null)
                        callback.onReadProgress(curr, total);
                }
            });
        return bufferedSource;
    }
}
