/*
 * Request that also carries a target File, set once through the builder's constructor and read
 * with getTarget.
 */
package com.video.http.request;

import java.io.File;

@Deprecated
public class HttpDownloadRequest extends AbsHttpRequest {
    private File target;

    /**
     * Private, so instances come only from HttpDownloadRequestBuilder.build(), which passes itself
     * here.
     */
    private HttpDownloadRequest(HttpDownloadRequestBuilder builder){
        super(builder);
        target = builder.target;
    }

    public File getTarget() {
        return target;
    }

    public static class HttpDownloadRequestBuilder extends HttpRequestBuilder<HttpDownloadRequest, HttpDownloadRequestBuilder>{
        private File target;

        /**
         * The target may be null; nothing here checks it.
         */
        public HttpDownloadRequestBuilder(File target) {
            this.target = target;
        }

        @Override
        public HttpDownloadRequest build() {
            return new HttpDownloadRequest(this);
        }

        @Override
        protected HttpDownloadRequestBuilder getSub() {
            return this;
        }
    }

}
