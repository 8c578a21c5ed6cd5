/*
 * Builds a multipart upload request carrying one File with its file name, form key and media type
 * on top of the base settings. getOnceBuilder draws from a static queue that only this class's
 * private once builder enters. The constructor resets and requeues such a builder after copying
 * its fields, while getBuilder returns a fresh, unpooled builder.
 */
package com.video.http.request;

import java.io.File;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * 网络请求的file+form混合类型接口
 * 暂时以前的一个文件一个参数类型为准
 */
public class HttpFormMultiPartUploadRequest extends AbsHttpRequest {
    private final File file;
    private final String mediaType;
    private final String fileName;
    private final String key;
    private static LinkedBlockingQueue<HttpFileUploadRequestOnceBuilder> mRecyclerPool = new LinkedBlockingQueue<>();

    private HttpFormMultiPartUploadRequest(MultiPartHttpFileUploadRequestBuilder builder) {
        super(builder);
        this.file = builder.file;
        this.mediaType = builder.mediaType;
        this.fileName = builder.fileName;
        this.key = builder.key;
        // Copying comes first because reset() nulls file and mediaType. The caller must not touch
        // a once builder after build(), as it may already be handed out again.
        if (builder instanceof HttpFileUploadRequestOnceBuilder) {
            builder.reset();
            mRecyclerPool.offer((HttpFileUploadRequestOnceBuilder) builder);
        }
    }

    public static MultiPartHttpFileUploadRequestBuilder getOnceBuilder() {
        // poll() returns null on an empty queue, which triggers a new once builder.
        MultiPartHttpFileUploadRequestBuilder builder = mRecyclerPool.poll();
        if (builder == null)
            builder = new HttpFileUploadRequestOnceBuilder();
        else
            builder.reset();
        return builder;
    }

    public static MultiPartHttpFileUploadRequestBuilder getBuilder() {
        return new MultiPartHttpFileUploadRequestBuilder();
    }

    public File getFile() {
        return file;
    }

    public String getMediaType() {
        return mediaType;
    }

    public String getFileName() {
        return fileName;
    }

    public String getKey() {
        return key;
    }

    @Override
    public boolean assertAvailable() {
        // Only mediaType and file are checked beyond the base rules; fileName and key may be null.
        return super.assertAvailable() && mediaType != null && file != null;
    }

    public static class MultiPartHttpFileUploadRequestBuilder extends HttpRequestBuilder<HttpFormMultiPartUploadRequest, MultiPartHttpFileUploadRequestBuilder> {
        private File file;
        private String mediaType;
        private String fileName;
        private String key;

        /**
         * fileName and key are not cleared here. file(...) sets them together with file, so they
         * are replaced whenever a file is given.
         */
        @Override
        void reset() {
            super.reset();
            file = null;
            mediaType = null;
        }

        public MultiPartHttpFileUploadRequestBuilder file(File file, String fileName, String key) {
            this.fileName = fileName;
            this.key = key;
            this.file = file;
            return this;
        }

        public MultiPartHttpFileUploadRequestBuilder mediaType(String mediaType){
            this.mediaType = mediaType;
            return this;
        }

        @Override
        public HttpFormMultiPartUploadRequest build() {
            return new HttpFormMultiPartUploadRequest(this);
        }

        @Override
        protected MultiPartHttpFileUploadRequestBuilder getSub() {
            return this;
        }
    }

    private static class HttpFileUploadRequestOnceBuilder extends MultiPartHttpFileUploadRequestBuilder {

    }
}
