/*
 * Parses a server notice carrying a chat id, a gold amount and a tips text from the content object
 * of a received message. It is only read, not sent: the Builder builds solely from JSON, and
 * getSubContentJson returns null, so toJSONObject would write an empty content.
 */
package com.video.chat.module.im.message;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * PackageName : com.video.chat.module.im.message
 */
public class ChatLeftMinutesNotEnoughMessage extends AbstractMessage {
    public static final String ACTION = "CHAT_LEFT_MINUTES_NOT_ENOUGH";
    private static final int VERSION = 1;

    private static final String KEY_CHAT_ID = "chatId";
    private static final String KEY_GOLD = "gold";
    private static final String KEY_TIPS = "tips";

    private volatile String chatId;
    private volatile long gold;
    private volatile String tips;

    protected ChatLeftMinutesNotEnoughMessage(int minIMVersion, JSONObject jsonObject) throws JSONException {
        super(minIMVersion, jsonObject);
        JSONObject contentJson = jsonObject.optJSONObject("content");
        // Without a content object the fields keep their defaults (null strings, gold 0). With
        // content present but keys missing, optString and optLong give "" and 0.
        if(contentJson != null){
            chatId = contentJson.optString(KEY_CHAT_ID);
            gold = contentJson.optLong(KEY_GOLD);
            tips = contentJson.optString(KEY_TIPS);
        }
    }

    public String getChatId() {
        return chatId;
    }

    public long getGold() {
        return gold;
    }

    public String getTips() {
        return tips;
    }

    @Override
    public boolean isValid() {
        return super.isValid();
    }

    @Override
    protected JSONObject getSubContentJson() throws JSONException {
        return null;
    }

    public static class Builder extends AbstractMessage.Builder<ChatLeftMinutesNotEnoughMessage, ChatLeftMinutesNotEnoughMessage.Builder> {

        public Builder(int minIMVersion, JSONObject jsonObject) {
            super(minIMVersion, jsonObject);
        }

        @Override
        public ChatLeftMinutesNotEnoughMessage build() {
            ChatLeftMinutesNotEnoughMessage result = null;
            // Returns null when no JSON was given or when the base constructor throws for an empty
            // root, so callers must check the result.
            if(jsonObject != null) {
                try {
                    result = new ChatLeftMinutesNotEnoughMessage(minIMVersion, jsonObject);
                } catch (JSONException ignore) {
                }
            }
            return result;
        }

        @Override
        protected Builder getSubBuilder() {
            return this;
        }
    }
}
