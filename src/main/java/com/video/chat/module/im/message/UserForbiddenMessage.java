/*
 * Models the notice that an account has been frozen. It is read from a JSON object whose content
 * holds a forbidden text, a forbidden time and a device value. The Builder only supports parsing:
 * without a JSON object, or when construction throws a JSONException, build returns null. isValid
 * adds the rule that forbidden must be non-empty, and no sub-content JSON is written back.
 */
package com.video.chat.module.im.message;

import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 账号被冻结消息
 */
public class UserForbiddenMessage extends AbstractMessage {

    public static class Builder extends AbstractMessage.Builder<UserForbiddenMessage, Builder> {

        public Builder(int minVersion, JSONObject jsonObject) {
            super(minVersion, jsonObject);
        }

        @Override
        public UserForbiddenMessage build() {
            UserForbiddenMessage userForbiddenMessage = null;
            if (jsonObject != null) {
                try {
                    userForbiddenMessage = new UserForbiddenMessage(minIMVersion, jsonObject);
                } catch (JSONException e) {
                }
            }

            return userForbiddenMessage;
        }

        @Override
        protected Builder getSubBuilder() {
            return this;
        }
    }

    public static final String ACTION = "USER_FORBIDDEN";

    private static final int VERSION = 1;

    private static final String KEY_FORBIDDEN = "forbidden";
    private static final String KEY_FORBIDDEN_TIME = "forbiddenTime";
    private static final String KEY_FORBIDDEN_DEVICE = "device";

    private volatile String forbidden;
    private volatile long forbiddenTime;
    private volatile String device;

    protected UserForbiddenMessage(int minIMVersion, JSONObject jsonObject) throws JSONException {
        super(minIMVersion, jsonObject);

        // A missing content object is tolerated here. The fields stay null and 0, and isValid then
        // fails because forbidden is empty.
        JSONObject contentJsonObject = jsonObject.optJSONObject("content");
        if (contentJsonObject != null) {
            forbidden = contentJsonObject.optString(KEY_FORBIDDEN);
            // Falls back to 0 when the key is absent or cannot be read as a number.
            forbiddenTime = contentJsonObject.optLong(KEY_FORBIDDEN_TIME,0);
            device = contentJsonObject.optString(KEY_FORBIDDEN_DEVICE);
        }
    }

    public String getForbidden() {
        return this.forbidden;
    }

    public long getForbiddenTime(){
        return this.forbiddenTime;
    }

    public String getDevice(){
        return this.device;
    }


    @Override
    public boolean isValid() {
        boolean isValid = super.isValid();

        // An empty forbidden value, including the empty string optString gives for a missing key,
        // makes the message invalid.
        isValid = isValid && !TextUtils.isEmpty(this.forbidden);

        return isValid;
    }

    @Override
    protected JSONObject getSubContentJson() throws JSONException {
        return null;
    }
}
