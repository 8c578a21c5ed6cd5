/*
 * Wraps a Play Billing Purchase and classifies it by the profile id in its original JSON. A
 * "subscription" prefix gives SUBS, a "consumption" prefix gives INAPP, and any other value gives
 * -1; a missing account or profile id overrides this with OLD_UNKNOWN_TYPE. getData, getDataToken
 * and getProfileId pass the JSON, the signature and the profile id on to the PayAbsEntity side.
 */
package com.video.chat.module.pay.google;

import android.text.TextUtils;

import androidx.annotation.IntDef;

import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchaseHistoryRecord;
import com.video.chat.module.pay.abs.PayAbsEntity;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.json.JSONException;
import org.json.JSONObject;

public class PaymentEntity extends PayAbsEntity {
    private final Purchase mPurchase;
    private final int mType;
    private final String mProfileId;
    private final String mAccountId;

    /**
     * Returns null for a null purchase, for empty JSON, or when the constructor throws on
     * malformed JSON.
     */
    @TypeDef
    public static PaymentEntity parse(Purchase purchase) {
        PaymentEntity entity = null;
        if (purchase != null && !TextUtils.isEmpty(purchase.getOriginalJson())) {
            try {
                entity = new PaymentEntity(purchase);
            } catch (Exception e) {
            }
        }
        return entity;
    }

    /**
     * The id must be non-empty, at most 64 characters long and carry one of the two prefixes. For
     * example, "subscription_1" passes, while a 65-character id fails even with a valid prefix.
     */
    static public boolean validProfileId(String obfuscatedProfileId) {
        if (TextUtils.isEmpty(obfuscatedProfileId)) {
            return false;
        }
        if (obfuscatedProfileId.length() > 64) {
            return false;
        }
        return obfuscatedProfileId.startsWith("consumption") || obfuscatedProfileId.startsWith("subscription");
    }

    /**
     * Applies the same emptiness and length checks, but accepts only the "subscription" prefix.
     */
    static public boolean isSubscribe(String obfuscatedProfileId) {
        if (TextUtils.isEmpty(obfuscatedProfileId)) {
            return false;
        }
        if (obfuscatedProfileId.length() > 64) {
            return false;
        }
        return obfuscatedProfileId.startsWith("subscription");
    }

    private PaymentEntity(Purchase purchase) throws JSONException, NumberFormatException {
        JSONObject originalJsonObject = new JSONObject(purchase.getOriginalJson());
        // Gives null when the key is absent, which the check below relies on.
        String obfuscatedProfileId = originalJsonObject.optString("obfuscatedProfileId", null);
        int type;
        if (validProfileId(obfuscatedProfileId)) {
            if (isSubscribe(obfuscatedProfileId)) {
                type = Type.SUBS;
            } else {
                type = Type.INAPP;
            }
        } else {
            type = -1;
        }
        String obfuscatedAccountId = originalJsonObject.optString("obfuscatedAccountId", null);
        // A missing id overrides the type from the prefix. For example, a "subscription1" profile
        // with no account id becomes OLD_UNKNOWN_TYPE.
        if (obfuscatedAccountId == null || obfuscatedProfileId == null) {
            type = Type.OLD_UNKNOWN_TYPE;
        }
        mType = type;
        mProfileId = obfuscatedProfileId;
        mAccountId = obfuscatedAccountId;
        mPurchase = purchase;
    }

    public boolean valid() {
        // Only SUBS or INAPP entities with non-empty profile and account ids count as valid.
        return (mType == Type.SUBS || mType == Type.INAPP) && !TextUtils.isEmpty(mProfileId) && !TextUtils.isEmpty(mAccountId) && mPurchase != null;
    }

    @Type
    public int getType() {
        return mType;
    }

    public boolean isAcknowledged() {
        return mPurchase.isAcknowledged();
    }

    /**
     * @see Purchase.PurchaseState
     */
    @Purchase.PurchaseState
    public int getPurchaseState() {
        return mPurchase.getPurchaseState();
    }

    public String getPurchaseToken() {
        return mPurchase.getPurchaseToken();
    }

    public String getOriginalJson() {
        return mPurchase.getOriginalJson();
    }

    public CharSequence getSku() {
        return mPurchase.getSku();
    }

    public String getSignature() {
        return mPurchase.getSignature();
    }

    public boolean isSameSku(String skuInput) {
        return TextUtils.equals(getSku(), skuInput);
    }

    /**
     * Reads the acknowledged flag, the same value as isAcknowledged.
     */
    public boolean hasConsume() {
        return mPurchase.isAcknowledged();
    }

    public String getObfuscatedProfileId() {
        return mProfileId;
    }

    public String getObfuscatedAccountId() {
        return mAccountId;
    }

    @Override
    public String getData() {
        return getOriginalJson();
    }

    @Override
    public String getDataToken() {
        return getSignature();
    }

    @Override
    public String getProfileId() {
        return getObfuscatedProfileId();
    }

    @Target({ElementType.FIELD, ElementType.METHOD, ElementType.PARAMETER, ElementType.LOCAL_VARIABLE})
    public @interface TypeDef {
    }

    @IntDef({Type.OLD_UNKNOWN_TYPE, Type.INAPP, Type.SUBS})
    @Retention(RetentionPolicy.SOURCE)
    public @interface Type {
        // Declared type values. The -1 set for an unknown prefix lies outside them.
        int OLD_UNKNOWN_TYPE = 0;
        int INAPP = 1;
        int SUBS = 2;
    }

    /**
     * Rebuilds a Purchase from a history record's JSON and signature and then classifies it like a
     * live purchase.
     */
    public static class PaymentHistoryEntity extends PaymentEntity {
        public static PaymentEntity.PaymentHistoryEntity parse(PurchaseHistoryRecord purchase) {
            PaymentEntity.PaymentHistoryEntity entity = null;
            if (purchase != null && !TextUtils.isEmpty(purchase.getOriginalJson())) {
                try {
                    // Any exception from building the Purchase or parsing its JSON makes parse
                    // return null.
                    entity = new PaymentEntity.PaymentHistoryEntity(new Purchase(purchase.getOriginalJson(), purchase.getSignature()));
                } catch (Exception e) {
                }
            }
            return entity;
        }

        private PaymentHistoryEntity(Purchase purchase) throws JSONException, NumberFormatException {
            super(purchase);
        }
    }
}
