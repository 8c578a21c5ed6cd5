package com.video.http.client.handler;

/**
 * responseMessage data parse result for String
 */
public abstract class StringHttpResponseHandler extends AsyncHttpResponseHandler<String> {
    protected StringHttpResponseHandler(@ParseTypeDef int httpResponseParseType) {
        super(httpResponseParseType);
    }

    /**
     * Parses response data into a string.
     *
     * @param responseBody response responseBody
     * @param statusCode   HTTP status code
     */
    @Override
    protected String processData(byte[] responseBody, int statusCode) throws Throwable {
        // A null body throws here instead of returning null, so it is reported as a failure.
        return new String(responseBody, getCharset());
    }
}
