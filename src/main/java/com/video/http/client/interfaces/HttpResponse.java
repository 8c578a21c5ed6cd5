package com.video.http.client.interfaces;

import java.util.HashMap;

/**
 * Representation of the responseMessage data from an HTTP request.
 */
public interface HttpResponse {
    /**
     * get responseMessage status code
     *
     * @return
     */
    int getStatusCode();

    /**
     * get responseMessage headers
     *
     * @return
     */
    HashMap<String, String> getHeader();

    /**
     * get responseMessage body
     *
     * @return
     */
    byte[] getResponseBody();
}
