/*
 * Parses a product list response into a gold balance, a video URL and the product entries that
 * pass ProductEntity's validity check.
 */
package com.video.chat.data.product;

import com.video.chat.data.entity.IEntity;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public final class ProductResponseEntity implements IEntity {

    private long gold;
    private List<ProductEntity> products;
    private String videoUrl;

    public ProductResponseEntity(JSONObject jsonObject) {
        initSelf(jsonObject);
    }

    @Override
    public void initSelf(JSONObject jsonObject) {
        if (null != jsonObject) {
            gold = jsonObject.optLong("gold", 0);
            videoUrl = jsonObject.optString("videoUrl", "");
            JSONArray jsonArray = jsonObject.optJSONArray("products");
            // A missing or empty array leaves products null, while an array whose entries are all
            // rejected leaves an empty list; assertSelfNonNull reports false for both.
            if (null != jsonArray && jsonArray.length() > 0) {
                products = new ArrayList<>();
                ProductEntity entity;
                for (int i = 0; i < jsonArray.length(); i++) {
                    // optJSONObject yields null for a non-object element, which ProductEntity
                    // turns into sentinel values that the check below rejects.
                    entity = new ProductEntity(jsonArray.optJSONObject(i));
                    if (entity.assertSelfNonNull()) {
                        products.add(entity);
                    }
                }
            } else {
                products = null;
            }
        } else {
            gold = 0;
            products = null;
        }
    }

    @Override
    public boolean assertSelfNonNull() {
        return null != products && products.size() > 0;
    }

    public long getGold() {
        return gold;
    }

    public String getVideoUrl() {
        return videoUrl;
    }

    public List<ProductEntity> getProducts() {
        return products;
    }
}
