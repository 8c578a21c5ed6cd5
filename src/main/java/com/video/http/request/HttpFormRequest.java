/*
 * Builds plain form requests using only the base settings, with the same optional static pool of
 * once builders as the upload requests.
 */
package com.video.http.request;

import java.util.concurrent.LinkedBlockingQueue;

public class HttpFormRequest extends AbsHttpRequest {
    private static LinkedBlockingQueue<HttpFormRequestOnceBuilder> mRecyclerPool = new LinkedBlockingQueue<>();

    private HttpFormRequest(HttpRequestBuilder builder) {
        super(builder);
        // The once builder is queued without being reset, so it keeps its values until
        // getOnceBuilder polls it and calls reset(). Until then the built request still shares its
        // maps.
        if (builder instanceof HttpFormRequestOnceBuilder) {
            mRecyclerPool.offer((HttpFormRequestOnceBuilder) builder);
        }
    }

    public static HttpFormRequestBuilder getOnceBuilder() {
        HttpFormRequestBuilder builder = mRecyclerPool.poll();
        if (builder == null)
            builder = new HttpFormRequestOnceBuilder();
        else
            builder.reset();
        return builder;
    }

    /**
     * Plain builders are never pooled.
     */
    public static HttpFormRequestBuilder getBuilder() {
        return new HttpFormRequestBuilder();
    }

    public static class HttpFormRequestBuilder extends HttpRequestBuilder<HttpFormRequest, HttpFormRequestBuilder> {
        @Override
        public HttpFormRequest build() {
            return new HttpFormRequest(this);
        }

        @Override
        protected HttpFormRequestBuilder getSub() {
            return this;
        }
    }

    private static class HttpFormRequestOnceBuilder extends HttpFormRequestBuilder {

    }
}
