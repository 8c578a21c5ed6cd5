/*
 * Reads a wallet balance-change IM message. The constructor takes total, change and reason from
 * the "gold" object inside "content". The Builder wraps that constructor and gives null when its
 * JSON is null or parsing throws. getSubContentJson returns null.
 */
package com.video.chat.module.im.message;

import org.json.JSONException;
import org.json.JSONObject;

public class WalletChangeMessage extends AbstractMessage {

    private final static int VERSION = 1;
    public static final String ACTION  = "WALLET_CHANGE";

    private final static String KEY_TOTAL = "total";
    private final static String KEY_CHANGE = "change";
    private final static String KEY_REASON = "reason";

    /**
     * These keep their defaults (0, 0, null) whenever "content" or "gold" is missing, because the
     * constructor returns before assigning them.
     */
    private volatile long total;
    private volatile long change;
    private volatile String reason;

    protected WalletChangeMessage(int minIMVersion, JSONObject jsonObject) throws JSONException {
        super(minIMVersion, jsonObject);

        final JSONObject contentObject = jsonObject.optJSONObject("content");

        if(null == contentObject){
            return;
        }

        JSONObject bodyObject = contentObject.optJSONObject("gold");
        if(null == bodyObject){
            return;
        }

        total = bodyObject.optLong(KEY_TOTAL);
        change = bodyObject.optLong(KEY_CHANGE);
        // optLong yields 0 and optString yields an empty string when a key is absent, so a partial
        // "gold" object still builds.
        reason = bodyObject.optString(KEY_REASON);
    }

    public long getTotal() {
        return total;
    }

    public long getChange() {
        return change;
    }

    public String getReason() {
        return reason;
    }

    @Override
    protected JSONObject getSubContentJson() throws JSONException {
        return null;
    }

    public static class Builder extends AbstractMessage.Builder<WalletChangeMessage, Builder>{

        public Builder(int imVersion, JSONObject jsonObject){
            super(imVersion, jsonObject);
        }


        @Override
        protected Builder getSubBuilder() {
            return this;
        }

        @Override
        public WalletChangeMessage build() {

            WalletChangeMessage message = null;

            // Callers must null-check the result: a null jsonObject and a JSONException from the
            // super constructor both leave message null.
            if(null != jsonObject){
                try {
                    message = new WalletChangeMessage(this.minIMVersion, jsonObject);
                } catch (JSONException e) {}
            }

            return message;
        }
    }

}
