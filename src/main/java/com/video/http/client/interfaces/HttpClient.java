package com.video.http.client.interfaces;

import com.video.http.request.HttpRequest;

import java.util.HashMap;

/**
 * HttpClient base interface, responseMessage config
 */
public interface HttpClient {
    /**
     * synchronous request
     *
     * @param request
     * @return
     */
    HttpResponse execute(HttpRequest request) throws Throwable;

    /**
     * asynchronous request
     *
     * @param request
     * @param responseHandler
     */
    void enqueue(String reqId,HttpRequest request, ResponseHandlerInterface responseHandler);

    /**
     * reqId is the same identifier that was passed to enqueue.
     */
    void cancelRequest(String reqId);

    /**
     * service base url
     *
     * @return
     */
    String baseUrl();

    /**
     * common headers
     *
     * @return
     */
    HashMap<String, String> commonHeaders();

    /**
     * shut down the underlying threads
     */
    void shutdown();

    /**
     * The meaning of the flag bits is defined by the implementation.
     */
    int getNetFlags();

    void setNetFlags(int netFlags);
}
