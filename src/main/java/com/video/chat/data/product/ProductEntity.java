/*
 * Holds one purchasable product parsed from a JSON object, with a validity check that
 * ProductResponseEntity uses to drop incomplete entries, and Parcelable support so it can be
 * passed through an Android Parcel. The price display text is computed once from amount during
 * parsing and is then carried as its own field, including through parceling, instead of being
 * recomputed.
 */
package com.video.chat.data.product;

import android.os.Parcel;
import android.os.Parcelable;

import com.video.chat.data.entity.IEntity;
import com.video.chat.util.NumberFormat;

import org.json.JSONObject;

public final class ProductEntity implements IEntity, Parcelable {

    private int productId;
    private String productCode;
    private String name;
    private String discountName;
    private int gold;
    private String amountDisplayText;
    private int amount;
    private int hasDiscount;
    private int discountCount;
    private long discountExpireTime;

    public ProductEntity(JSONObject jsonObject) {
        initSelf(jsonObject);
    }


    @Override
    public void initSelf(JSONObject jsonObject) {
        if (null != jsonObject) {
            // Missing numeric keys fall back to -1 so that assertSelfNonNull can reject them;
            // missing string keys become empty strings, as org.json optString returns for an
            // absent key.
            productId = jsonObject.optInt("productId", -1);
            productCode = jsonObject.optString("productCode");
            name = jsonObject.optString("name");
            discountName = jsonObject.optString("discountName");
            gold = jsonObject.optInt("gold", -1);
            amount = jsonObject.optInt("amount", -1);
            // Derived once at parse time, so it is produced even when amount is the -1 fallback.
            amountDisplayText = NumberFormat.formatProductPrice(amount);
            hasDiscount = jsonObject.optInt("hasDiscount", 0);
            discountCount = jsonObject.optInt("discountCount", 0);
            discountExpireTime = jsonObject.optLong("discountExpireTime", -1);
        } else {
            // Only these five fields get sentinels here; every other field keeps whatever it held
            // before.
            productId = -1;
            productCode = null;
            gold = -1;
            amount = -1;
            name = null;
        }
    }

    @Override
    public boolean assertSelfNonNull() {
        // A product is usable only with a non-negative id, positive gold, non-negative amount and
        // a non-empty name; for example gold 0 fails while amount 0 passes.
        return productId >= 0 && gold > 0 && amount >= 0 && null != name && name.length() > 0;
    }

    public int getProductId() {
        return productId;
    }

    public String getName() {
        return name;
    }

    public String getDiscountName() {
        return discountName;
    }

    public String getSafeDiscountName() {
        // Falls back to the plain name when discountName is null or empty, and empty is what
        // optString gives for a missing key.
        return null != discountName && discountName.length() > 0 ? discountName : name;
    }

    public int getGold() {
        return gold;
    }

    public int getAmount() {
        return amount;
    }

    public String getAmountDisplayText() {
        return amountDisplayText;
    }

    public boolean hasDiscount() {
        // Only the exact value 1 means true; 0, 2 or any other number reads as no discount.
        return hasDiscount == 1;
    }

    public String getProductCode() {
        return productCode;
    }

    public int getDiscountCount() {
        return discountCount;
    }

    public long getDiscountExpireTime() {
        return discountExpireTime;
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them; changing one order without the
     * other shifts every later value.
     */
    protected ProductEntity(Parcel in) {
        productId = in.readInt();
        productCode = in.readString();
        name = in.readString();
        gold = in.readInt();
        amount = in.readInt();
        hasDiscount = in.readInt();
        discountCount = in.readInt();
        discountExpireTime = in.readLong();
        amountDisplayText = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(productId);
        dest.writeString(productCode);
        dest.writeString(name);
        dest.writeInt(gold);
        dest.writeInt(amount);
        dest.writeInt(hasDiscount);
        dest.writeInt(discountCount);
        dest.writeLong(discountExpireTime);
        dest.writeString(amountDisplayText);
    }

    public static final Creator<ProductEntity> CREATOR = new Creator<ProductEntity>() {
        @Override
        public ProductEntity createFromParcel(Parcel in) {
            return new ProductEntity(in);
        }

        @Override
        public ProductEntity[] newArray(int size) {
            return new ProductEntity[size];
        }
    };
}
