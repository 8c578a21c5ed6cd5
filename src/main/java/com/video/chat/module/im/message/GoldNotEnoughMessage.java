/*
 * Reads a gold-shortage notice from a received message: gold amount, chat duration, a video URL
 * and an optional product object, all taken from the content object. Its Builder builds only from
 * JSON and returns null on failure. getSubContentJson returns null, so no content of its own is
 * serialized.
 */
package com.video.chat.module.im.message;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * PackageName : com.video.chat.module.im.message
 */
public class GoldNotEnoughMessage extends AbstractMessage {
    public static final String ACTION = "GOLD_NOT_ENOUGH";
    private static final int VERSION = 1;

    private static final String KEY_GOLD = "gold";
    private static final String KEY_CHAT_DURATION = "chatDuration";
    private static final String KEY_VIDEO_URL = "videoUrl";
    private static final String KEY_PRODUCT = "product";

    private volatile long gold;
    //聊天时长
    private volatile int chatDuration;
    //视频URL
    private volatile String videoUrl;
    //产品信息，content 中没有时为 null
    private volatile JSONObject product;

    protected GoldNotEnoughMessage(int minIMVersion, JSONObject jsonObject) throws JSONException {
        super(minIMVersion, jsonObject);
        JSONObject contentJson = jsonObject.optJSONObject("content");
        // With no content object every field keeps its default (0, 0, null, null). Missing keys
        // inside content give 0, 0 and "" instead.
        if(contentJson != null){
            gold = contentJson.optLong(KEY_GOLD);
            chatDuration = contentJson.optInt(KEY_CHAT_DURATION);
            videoUrl = contentJson.optString(KEY_VIDEO_URL);
            // product stays null when the key is absent, and also when its value is not a JSON
            // object, since optJSONObject returns null then.
            if(contentJson.has(KEY_PRODUCT)) {
                product = contentJson.optJSONObject(KEY_PRODUCT);
            }
        }
    }

    public long getGold() {
        return gold;
    }

    public int getChatDuration() {
        return chatDuration;
    }

    public String getVideoUrl(){
        return videoUrl;
    }

    public JSONObject getProduct() {
        return product;
    }

    @Override
    public boolean isValid() {
        return super.isValid();
    }

    @Override
    protected JSONObject getSubContentJson() throws JSONException {
        return null;
    }


    public static class Builder extends AbstractMessage.Builder<GoldNotEnoughMessage, GoldNotEnoughMessage.Builder>{

        public Builder(int minIMVersion, JSONObject jsonObject) {
            super(minIMVersion, jsonObject);
        }

        @Override
        protected Builder getSubBuilder() {
            return this;
        }

        @Override
        public GoldNotEnoughMessage build() {
            GoldNotEnoughMessage result = null;
            // Returns null when no JSON was given or the root is empty.
            if(jsonObject != null) {
                try {
                    result = new GoldNotEnoughMessage(minIMVersion, jsonObject);
                } catch (JSONException ignore) {
                }
            }
            return result;
        }
    }
}
