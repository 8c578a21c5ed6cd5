package com.video.http.client.handler;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.video.http.client.interfaces.ResponseHandlerInterface;
import com.video.http.client.util.AssertUtils;

import java.net.URI;
import java.nio.charset.Charset;
import java.util.HashMap;

/**
 * @param <DataType> Prefer {@link String} convert by {@link #processData(byte[], int)}
 *                   <p>
 *                   Interface to AsyncHttpRequest/AsyncHttpResponseHandler style async request-response
 *                   communication.
 */
public abstract class AsyncHttpResponseHandler<DataType> implements ResponseHandlerInterface {
    /**
     * Thread whose message queue receives the callbacks; every on* hook runs there unless
     * synchronous mode is on.
     */
    private final Looper looper;
    private URI requestURI = null;
    private HashMap<String, String> requestHeaders = null;
    private final int responseParseType;
    private boolean useSynchronousMode;
    private Handler handler;
    private Charset mCharset;

    protected static final int MESSAGE_SUCCESS = 0;
    protected static final int MESSAGE_FAILURE = 1;
    protected static final int MESSAGE_START = 2;
    protected static final int MESSAGE_FINISH = 3;
    protected static final int MESSAGE_READ_PROGRESS = 4;
    protected static final int MESSAGE_WRITE_PROGRESS = 5;
    protected static final int MESSAGE_RETRY = 6;
    protected static final int MESSAGE_CANCEL = 7;
    protected static final int MESSAGE_INVALID_TOKEN = 8;

    /**
     * Callbacks are delivered on the main looper, so every on* method runs on the UI thread unless
     * synchronous mode is switched on.
     */
    protected AsyncHttpResponseHandler(@ResponseHandlerInterface.ParseTypeDef int httpResponseParseType) {
        this(Looper.getMainLooper(), httpResponseParseType);
    }

    private AsyncHttpResponseHandler(Looper looper, int httpResponseParseType) {
        // Falls back to the calling thread's looper when none is given; that can still be null if
        // the thread never called Looper.prepare().
        this.looper = looper == null ? Looper.myLooper() : looper;
        responseParseType = httpResponseParseType;
        setSynchronousMode(false);
    }

    public final Charset getCharset() {
        // A null charset means the platform default is used for decoding.
        return mCharset == null ? Charset.defaultCharset() : mCharset;
    }

    public final void setCharset(Charset charset) {
        this.mCharset = charset;
    }

    @Override
    public URI getRequestURI() {
        return requestURI;
    }

    @Override
    public void setRequestURI(URI requestURI) {
        this.requestURI = requestURI;
    }

    @Override
    public HashMap<String, String> getRequestHeaders() {
        return requestHeaders;
    }

    @Override
    public void setRequestHeaders(HashMap<String, String> requestHeaders) {
        this.requestHeaders = requestHeaders;
    }

    @Override
    public boolean hasSynchronousMode() {
        return useSynchronousMode;
    }

    @Override
    public void setSynchronousMode(boolean sync) {
        // If looper is not valid, defer to synchronous for safety.
        if (!sync && looper == null) {
            // Without a looper no Handler can be built, so async mode is impossible and callbacks
            // run inline on the calling thread.
            sync = true;
            Log.w("ResponseHandler", "Current thread has not called Looper.prepare(). Forcing synchronous mode.");
        }
        // If using asynchronous mode.
        if (!sync && handler == null) {
            // The handler is created once and reused; switching back to sync drops it, so later
            // messages are handled inline.
            handler = new ResponderHandler(AsyncHttpResponseHandler.this, looper);
        } else if (sync && handler != null) {
            // If not using asynchronous mode.
            handler = null;
        }
        useSynchronousMode = sync;
    }

    /**
     * Sends a MESSAGE_READ_PROGRESS message with provided bytes read and total size
     * to responseMessage loop.
     *
     * @param byteReadSize  Number of bytes read so far
     * @param byteTotalSize Total size of data being read
     */
    @Override
    public final void sendReadProgressMessage(long byteReadSize, long byteTotalSize) {
        sendMessage(obtainMessage(MESSAGE_READ_PROGRESS, new Object[]{byteReadSize, byteTotalSize}));
    }

    /**
     * Sends a MESSAGE_WRITE_PROGRESS message with provided bytes written and total size
     * to responseMessage loop.
     *
     * @param byteWriteSize Number of responseBytes written so far
     * @param byteTotalSize Total size of data being written
     */
    @Override
    public void sendWriteProgressMessage(long byteWriteSize, long byteTotalSize) {
        sendMessage(obtainMessage(MESSAGE_WRITE_PROGRESS, new Object[]{byteWriteSize, byteTotalSize}));
    }

    @Override
    public void sendParserMessage(int statusCode, HashMap<String, String> headers, byte[] responseBody) {
        try {
            // ParseType values are 1 for Restful and 2 for Http; any other value throws and
            // becomes a failure message with status 0.
            switch (responseParseType) {
                case ParseType.Restful:
                    // Restful passes every status code to onSuccess, so callers must check the
                    // status themselves. The last element is the raw body length, or 0 when the
                    // body is null.
                    sendMessage(obtainMessage(MESSAGE_SUCCESS, new Object[]{
                            responseParseType, statusCode, headers, processData(responseBody, statusCode), responseBody != null ? responseBody.length : 0L}));
                    break;
                case ParseType.Http:
                    // Http mode treats only exactly 200 as success; other 2xx codes go to
                    // onFailure.
                    if (statusCode == 200) {
                        sendMessage(obtainMessage(MESSAGE_SUCCESS, new Object[]{
                                responseParseType, statusCode, headers, processData(responseBody, statusCode), responseBody != null ? responseBody.length : 0L}));
                    } else if (statusCode == 401 && responseBody != null && "\"CheckToken\"".equals(new String(responseBody))) {
                        // handleMessage dispatches this message id to onProcessAuthorizeTokenInvalid.
                        sendMessage(obtainMessage(MESSAGE_INVALID_TOKEN, null));
                    } else {
                        sendMessage(obtainMessage(MESSAGE_FAILURE, new Object[]{statusCode, headers, responseBody, null}));
                    }
                    break;
                default:
                    //1 restful 2 http
                    throw new IllegalResponseTypeException(responseParseType);
            }
        } catch (Throwable throwable) {
            // Any exception from processData or the send is reported with status 0, with the
            // original headers and body kept.
            sendFailureMessage(0, headers, responseBody, throwable);
        }

    }


    /**
     * Sends a MESSAGE_FAILURE message.
     *
     * @param statusCode    The status code of the HTTP responseMessage.
     * @param headers       The headers of the HTTP responseMessage.
     * @param responseBody  The body of the HTTP responseMessage.
     * @param throwable     The error that caused the failure.
     */
    @Override
    public final void sendFailureMessage(int statusCode, HashMap<String, String> headers, byte[] responseBody, Throwable throwable) {
        sendMessage(obtainMessage(MESSAGE_FAILURE, new Object[]{statusCode, headers, responseBody, throwable}));
    }

    /**
     * Sends a MESSAGE_START message to responseMessage loop.
     */
    @Override
    public final void sendStartMessage() {
        sendMessage(obtainMessage(MESSAGE_START, null));
    }

    /**
     * Sends a MESSAGE_FINISH message to responseMessage loop.
     */
    @Override
    public final void sendFinishMessage() {
        sendMessage(obtainMessage(MESSAGE_FINISH, null));
    }


    /**
     * Sends a MESSAGE_RETRY message to responseMessage loop.
     *
     * @param retryNo Number of retries currently attempted
     */
    @Override
    public final void sendRetryMessage(int retryNo) {
        sendMessage(obtainMessage(MESSAGE_RETRY, new Object[]{retryNo}));
    }

    @Override
    public final void sendRetryMessage(int retryNo, String newUrl) {
        sendMessage(obtainMessage(MESSAGE_RETRY, new Object[]{retryNo, newUrl}));
    }

    @Override
    public final void sendCancelMessage() {
        sendMessage(obtainMessage(MESSAGE_CANCEL, null));
    }

    // Methods which emulate android's Handler and Message methods

    protected void handleMessage(Message msg) {
        Object[] response;
        switch (msg.what) {
            case MESSAGE_SUCCESS:
                response = (Object[]) msg.obj;
                // Arrays of any other length are silently ignored, so onSuccess is never called
                // for them.
                if (response != null && response.length == 5) {
                    onSuccess((Integer) response[0], (Integer) response[1], (HashMap) response[2], (DataType) response[3], (Long) response[4]);
                }
                break;
            case MESSAGE_FAILURE:
                response = (Object[]) msg.obj;
                // Failure arrays always have 4 elements: status, headers, raw body and a throwable
                // that may be null.
                if (response != null && response.length >= 4) {
                    onFailure((Integer) response[0], (HashMap) response[1], (byte[]) response[2], (Throwable) response[3]);
                }
                break;
            case MESSAGE_START:
                onStart();
                break;
            case MESSAGE_FINISH:
                onFinish();
                break;
            case MESSAGE_READ_PROGRESS:
                response = (Object[]) msg.obj;
                if (response != null && response.length == 2) {
                    try {
                        // Exceptions thrown by progress callbacks are swallowed so a faulty
                        // listener cannot stop the transfer.
                        onReadProgress((Long) response[0], (Long) response[1]);
                    } catch (Throwable t) {
                    }
                }
                break;
            case MESSAGE_WRITE_PROGRESS:
                response = (Object[]) msg.obj;
                if (response != null && response.length == 2) {
                    try {
                        onWriteProgress((Long) response[0], (Long) response[1]);
                    } catch (Throwable t) {
                    }
                }
                break;
            case MESSAGE_RETRY:
                response = (Object[]) msg.obj;
                if (response != null) {
                    // The array length selects the overload: 1 element means no URL, 2 elements
                    // carry the new URL.
                    if (response.length == 1) {
                        onRetry((Integer) response[0]);
                    } else if (response.length == 2) {
                        onRetry((Integer) response[0], (String) response[1]);
                    }
                }
                break;
            case MESSAGE_CANCEL:
                onCancel();
                break;
            case MESSAGE_INVALID_TOKEN:
                onProcessAuthorizeTokenInvalid();
                break;
        }
    }

    protected void sendMessage(Message msg) {
        // Runs the message inline on the calling thread when synchronous or when no handler
        // exists.
        if (hasSynchronousMode() || handler == null) {
            handleMessage(msg);
        } else if (!Thread.currentThread().isInterrupted()) {
            AssertUtils.asserts(handler != null, "handler should not be null!");
            handler.sendMessage(msg);
        }
    }

    protected Message obtainMessage(int responseMessageId, Object responseMessageData) {
        // In synchronous mode the handler is null, which still yields a usable Message that is
        // handled inline and never sent.
        return Message.obtain(handler, responseMessageId, responseMessageData);
    }

    protected Message obtainMessage(int responseMessageId, Object responseMessageData, int responseMessageArg1, int responseMessageArg2) {
        return Message.obtain(handler, responseMessageId, responseMessageArg1, responseMessageArg2, responseMessageData);
    }

    /**
     * Fired in all cases when the request is finished, after both success and failure, override to
     * handle in your own code
     */
    public void onFinish() {
    }

    /**
     * Fired when the request is started, override to handle in your own code
     */
    public void onStart() {
    }

    public void onReadProgress(long bytesRead, long bytesTotal) {

    }

    public void onWriteProgress(long bytesWritten, long bytesTotal) {

    }

    /**
     * Parses response data into a desired type.
     *
     * @param responseBody response responseBody, may be null.
     * @param statusCode   HTTP status code
     * @throws Throwable a result can throws a {@link org.json.JSONException}.
     */
    protected abstract DataType processData(byte[] responseBody, int statusCode) throws Throwable;

    /**
     * Notifies callers of success.
     *
     * @param responseParseType the parse type of this handler
     * @param statusCode    HTTP status code
     * @param headers       response headers
     * @param responseBody  parsed response data
     * @param contentLength the length of the content of the body.
     */
    protected abstract void onSuccess(@ResponseHandlerInterface.ParseTypeDef final int responseParseType, int statusCode, HashMap<String, String> headers, DataType responseBody, long contentLength);

    /**
     * Invoked when a request fails.
     *
     * @param statusCode   HTTP status code, may be {@code 0} if not applicable.
     * @param headers      response headers
     * @param responseBody response responseBody, may be null.
     * @param throwable    the underlying cause of the failure, may be null.
     */
    protected abstract void onFailure(int statusCode, HashMap<String, String> headers, byte[] responseBody, Throwable throwable);

    /**
     * Notifies callers a retry.
     *
     * @param retryNo the current retry No.
     */
    protected abstract void onRetry(int retryNo);

    /**
     * Notifies callers a retry.
     *
     * @param retryNo  the current retry No.
     * @param protocol currently protocol to retry
     */
    protected abstract void onRetry(int retryNo, String protocol);

    /**
     * Notifies callers a cancel has happened.
     */
    public void onCancel() {
    }

    /**
     * Hook for an invalid authorize token, override to handle in your own code
     */
    public void onProcessAuthorizeTokenInvalid() {

    }

    // Exception
    public static class IllegalResponseTypeException extends IllegalArgumentException {
        public IllegalResponseTypeException(int responseType) {
            super("IllegalResponseTypeException,TypeValue:" + responseType);
        }
    }

    /**
     * Static nested class; it holds a strong reference to the responder until its queued messages
     * are processed.
     */
    private static class ResponderHandler extends Handler {
        private final AsyncHttpResponseHandler mResponder;

        ResponderHandler(AsyncHttpResponseHandler responder, Looper looper) {
            super(looper);
            mResponder = responder;
        }

        @Override
        public void handleMessage(Message msg) {
            mResponder.handleMessage(msg);
        }
    }

    /**
     * Null runnables are ignored. In synchronous mode the runnable runs immediately on the
     * caller's thread.
     */
    protected void postRunnable(Runnable runnable) {
        if (runnable != null) {
            if (hasSynchronousMode() || handler == null) {
                runnable.run();
            } else {
                AssertUtils.asserts(handler != null, "handler should not be null!");
                handler.post(runnable);
            }
        }
    }
}
