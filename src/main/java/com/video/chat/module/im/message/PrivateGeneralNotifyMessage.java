/*
 * Parses a receive-only notification under the UNIVERSAL action, taking an int type and a data
 * string from the envelope's content object. It has no outgoing form: getSubContentJson returns
 * null and the Builder accepts only JSON.
 */
package com.video.chat.module.im.message;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 通用类通知消息（仅接收）
 */
public class PrivateGeneralNotifyMessage extends AbstractMessage {
    public static final String ACTION = "UNIVERSAL";
    /**
     * 数据
     */
    private volatile String data;
    private static final String KEY_DATA = "data";
    /**
     * 类型
     */
    private volatile int type;
    private static final String KEY_TYPE = "type";
    public static final int NO_TYPE = -1;

    /**
     * A missing content object leaves type at 0 and data null; getData maps a null data value to
     * an empty string.
     */
    protected PrivateGeneralNotifyMessage(int version, JSONObject jsonObject) throws JSONException {
        super(version, jsonObject);
        JSONObject content = jsonObject.optJSONObject("content");
        if (content != null){
            type = content.optInt(KEY_TYPE);
            data = content.optString(KEY_DATA);
        }
    }

    public String getData() {
        return data == null ? "" : data;
    }

    public int getType() {
        return type;
    }

    @Override
    public boolean isValid() {
        // Only an explicit type of -1 is rejected; a missing type reads as 0 and passes.
        boolean valid = super.isValid();
        if (valid) {
            if (type == NO_TYPE){
                valid = false;
            }
        }
        return valid;
    }

    @Override
    protected JSONObject getSubContentJson() throws JSONException {
        return null;
    }

    public static class Builder extends AbstractMessage.Builder<PrivateGeneralNotifyMessage, Builder> {

        public Builder(int version, JSONObject jsonObject) {
            super(version, jsonObject);
        }

        @Override
        protected Builder getSubBuilder() {
            return this;
        }

        @Override
        public PrivateGeneralNotifyMessage build() {
            // Returns null when no JSON was given or when parsing throws.
            PrivateGeneralNotifyMessage message = null;
            if (jsonObject != null){
                try {
                    message = new PrivateGeneralNotifyMessage(minIMVersion, jsonObject);
                }catch (JSONException ignored){
                }
            }
            return message;
        }
    }
}
