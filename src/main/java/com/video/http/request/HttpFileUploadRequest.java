/*
 * Builds file-upload requests that add a File and a media type string to the base settings.
 * Builders come from getBuilder, which always makes a fresh one, or from getOnceBuilder, which
 * takes one from a shared static queue. The request constructor resets a pooled builder and
 * returns it to that queue right after copying its fields.
 */
package com.video.http.request;

import java.io.File;
import java.util.concurrent.LinkedBlockingQueue;

public class HttpFileUploadRequest extends AbsHttpRequest {
    private final File file;
    private final String mediaType;
    private static LinkedBlockingQueue<HttpFileUploadRequestOnceBuilder> mRecyclerPool = new LinkedBlockingQueue<>();

    private HttpFileUploadRequest(SingleHttpFileUploadRequestBuilder builder) {
        super(builder);
        this.file = builder.file;
        this.mediaType = builder.mediaType;
        // Fields are read above before reset, so the request keeps them. After this the builder
        // belongs to the pool and the caller must not use it again, since another getOnceBuilder
        // call may hand it out.
        if (builder instanceof HttpFileUploadRequestOnceBuilder) {
            builder.reset();
            mRecyclerPool.offer((HttpFileUploadRequestOnceBuilder) builder);
        }
    }

    public static SingleHttpFileUploadRequestBuilder getOnceBuilder() {
        // An empty queue yields null, so a new once builder is made; a reused builder is reset
        // again here.
        SingleHttpFileUploadRequestBuilder builder = mRecyclerPool.poll();
        if (builder == null)
            builder = new HttpFileUploadRequestOnceBuilder();
        else
            builder.reset();
        return builder;
    }

    public static SingleHttpFileUploadRequestBuilder getBuilder() {
        return new SingleHttpFileUploadRequestBuilder();
    }

    public File getFile() {
        return file;
    }

    public String getMediaType() {
        return mediaType;
    }

    @Override
    public boolean assertAvailable() {
        return super.assertAvailable() && mediaType != null && file != null;
    }

    public static class SingleHttpFileUploadRequestBuilder extends HttpRequestBuilder<HttpFileUploadRequest, SingleHttpFileUploadRequestBuilder> {
        private File file;
        private String mediaType;

        @Override
        void reset() {
            super.reset();
            file = null;
            mediaType = null;
        }

        public SingleHttpFileUploadRequestBuilder file(File file) {
            this.file = file;
            return this;
        }

        public SingleHttpFileUploadRequestBuilder mediaType(String mediaType){
            this.mediaType = mediaType;
            return this;
        }

        @Override
        public HttpFileUploadRequest build() {
            return new HttpFileUploadRequest(this);
        }

        @Override
        protected SingleHttpFileUploadRequestBuilder getSub() {
            return this;
        }
    }

    private static class HttpFileUploadRequestOnceBuilder extends SingleHttpFileUploadRequestBuilder {

    }
}
