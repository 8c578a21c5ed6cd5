package com.video.http.client.handler;

import org.json.JSONObject;

/**
 * responseMessage data parse result for Json
 */
public abstract class JsonHttpResponseHandler extends AsyncHttpResponseHandler<JSONObject> {
    protected JsonHttpResponseHandler(@ParseTypeDef int httpResponseParseType) {
        super(httpResponseParseType);
    }

    /**
     * Parses response data into a Json.
     *
     * @param responseBody response responseBody
     * @param statusCode   HTTP status code
     * @throws Throwable a result can throws a {@link org.json.JSONException}.
     */
    @Override
    protected JSONObject processData(byte[] responseBody, int statusCode) throws Throwable {
        // A null body throws here; the caller turns that into a failure with status 0. The body
        // must be a JSON object, not an array.
        return new JSONObject(new String(responseBody, getCharset()));
    }
}
