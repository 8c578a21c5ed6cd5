package com.video.http.client.interfaces;

import java.lang.annotation.ElementType;
import java.lang.annotation.Target;
import java.net.URI;
import java.util.HashMap;

/**
 * Interface to responseMessage from AsyncHttpRequest/AsyncHttpResponseHandler style async request-responseMessage
 * communication.
 */
public interface ResponseHandlerInterface {

    /**
     * Interface ParseType
     */
    @Target({ElementType.FIELD, ElementType.METHOD, ElementType.PARAMETER, ElementType.LOCAL_VARIABLE})
    @interface ParseTypeDef {
    }

    /**
     * The values match the switch in sendParserMessage; adding a value there requires a new case
     * or it fails as illegal.
     */
    interface ParseType {
        int Restful = 1;
        int Http = 2;
    }

    /**
     * Interface Requested URL
     *
     * @return
     */
    URI getRequestURI();

    void setRequestURI(URI requestURI);

    /**
     * Interface Requested HEADERS
     *
     * @return
     */
    HashMap<String, String> getRequestHeaders();

    /**
     * The map is stored as given, so later changes made by the caller stay visible through the
     * getter.
     */
    void setRequestHeaders(HashMap<String, String> requestHeaders);

    /**
     * Interface Whether the onprogress should be called synchronously.
     * If so, it will be called on the background thread used by the client,
     * rather than on the UI thread.
     *
     * @return boolean if the onprogress should be called on the http thread
     */
    boolean hasSynchronousMode();

    /**
     * Sets whether the onprogress should be called synchronously.
     * If so, it will be called on the background thread used by the client,
     * rather than on the UI thread.
     *
     * @param synchronous boolean to onprogress synchronously or on the UI thread
     */
    void setSynchronousMode(boolean synchronous);

    /**
     * Sends a read progress message to the UI context.
     *
     * @param bytesRead  number of bytes read.
     * @param totalBytes total bytes to be read.
     */
    void sendReadProgressMessage(long bytesRead, long totalBytes);

    /**
     * Sends a write progress message to the UI context.
     *
     * @param bytesWritten number of bytes written.
     * @param totalBytes   total bytes to be written.
     */
    void sendWriteProgressMessage(long bytesWritten, long totalBytes);

    /**
     * Parses the response and sends the resulting message.
     *
     * @param statusCode HTTP status code
     * @param headers    response headers
     * @param responseBody  The body of the HTTP responseMessage from the server
     */
    void sendParserMessage(int statusCode, HashMap<String, String> headers, byte[] responseBody);

    /**
     * Sends a failure message to the UI context.
     * Note, provided {@code responseBody} and {@code throwable} may be {@code null}
     *
     * @param statusCode HTTP status code
     * @param headers    response headers
     * @param responseBody  response responseBody, may be {@code null}
     * @param throwable  the underlying cause of the failure
     */
    void sendFailureMessage(int statusCode, HashMap<String, String> headers, byte[] responseBody, Throwable throwable);

    /**
     * Send message before connections is established.
     */
    void sendStartMessage();

    /**
     * Send message when the connection is finished.
     */
    void sendFinishMessage();


    /**
     * Send message that a retry is being attempted
     *
     * @param retryNo int
     */
    void sendRetryMessage(int retryNo);

    /**
     * Send message that a retry is being attempted
     *
     * @param retryNo int
     * @param protocol String
     */
    void sendRetryMessage(int retryNo, String protocol);

    /**
     * Send message that the currently connection has been canceled
     */
    void sendCancelMessage();
}
