/*
 * Parses a trade reply into its id, its gold amount and an optional nested parameters entity. The
 * nested entity is kept only when "googleParameters" holds a JSON object, and getGoogleParameters
 * returns null otherwise.
 */
package com.video.chat.data.pay;

import com.video.chat.data.entity.IEntity;

import org.json.JSONObject;

public final class TradeEntity implements IEntity {
    private String tradeId;
    private int gold;
    private TradeGoogleParameterEntity googleParameters;

    public TradeEntity(JSONObject jsonObject) {
        this.initSelf(jsonObject);
    }

    @Override
    public void initSelf(JSONObject jsonObject) {
        if (jsonObject != null) {
            this.tradeId = jsonObject.optString("tradeId");
            this.gold = jsonObject.optInt("gold");
            // optJSONObject returns null for a missing or non-object value, and the entity built
            // from it then fails its own check.
            TradeGoogleParameterEntity temp = new TradeGoogleParameterEntity(jsonObject.optJSONObject("googleParameters"));
            if (temp.assertSelfNonNull()) {
                googleParameters = temp;
            }
        } else {
            this.tradeId = null;
        }
    }

    @Override
    public boolean assertSelfNonNull() {
        // A missing tradeId reads as "" and fails here, while a missing gold reads as 0 and
        // passes.
        return tradeId != null && tradeId.length() > 0 && gold >= 0;
    }

    public String getTradeId() {
        return tradeId;
    }

    public TradeGoogleParameterEntity getGoogleParameters() {
        return googleParameters;
    }

    public int getGold() {
        return gold;
    }
}
