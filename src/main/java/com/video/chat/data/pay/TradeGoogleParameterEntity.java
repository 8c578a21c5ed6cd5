/*
 * Holds three string parameters read from one JSON object. assertSelfNonNull tells whether an
 * object was given at all.
 */
package com.video.chat.data.pay;

import com.video.chat.data.entity.IEntity;

import org.json.JSONObject;

public final class TradeGoogleParameterEntity implements IEntity {
    private String developerPayload;
    private String obfuscatedAccountId;
    private String obfuscatedProfileId;

    public TradeGoogleParameterEntity(JSONObject jsonObject) {
        this.initSelf(jsonObject);
    }

    @Override
    public void initSelf(JSONObject jsonObject) {
        if (jsonObject != null) {
            // Missing keys fall back to "", so any non-null object, even {}, passes
            // assertSelfNonNull.
            developerPayload = jsonObject.optString("developerPayload", "");
            obfuscatedAccountId = jsonObject.optString("obfuscatedAccountId", "");
            obfuscatedProfileId = jsonObject.optString("obfuscatedProfileId", "");
        } else {
            // These nulls are the only way assertSelfNonNull returns false, and TradeEntity relies
            // on that to drop parameters that were not sent.
            developerPayload = null;
            obfuscatedAccountId = null;
            obfuscatedProfileId = null;
        }
    }

    @Override
    public boolean assertSelfNonNull() {
        return developerPayload != null && obfuscatedAccountId != null && obfuscatedProfileId != null;
    }

    public String getDeveloperPayload() {
        return developerPayload;
    }

    public String getObfuscatedAccountId() {
        return obfuscatedAccountId;
    }

    public String getObfuscatedProfileId() {
        return obfuscatedProfileId;
    }
}
