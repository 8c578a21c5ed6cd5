package com.video.http.client.handler;

/**
 * responseMessage data parse result for Byte
 */
public abstract class BytesHttpResponseHandler extends AsyncHttpResponseHandler<byte[]> {
    protected BytesHttpResponseHandler(@ParseTypeDef int httpResponseParseType) {
        super(httpResponseParseType);
    }

    /**
     * Returns the response data unchanged as bytes.
     *
     * @param responseBody response responseBody, may be null.
     * @param statusCode   HTTP status code
     */
    @Override
    protected byte[] processData(byte[] responseBody, int statusCode) {
        // A null body is passed through as null.
        return responseBody;
    }
}
