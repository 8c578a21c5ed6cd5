/*
 * Models a paid burn-after-reading image in a private chat: price, unlock and viewed flags, an
 * expiry time with the milliseconds left until it, an image URL and an image-list JSON string.
 * Messages come either from the receive constructor, which reads a nested imgExtJson object in the
 * content JSON, or from the Builder, which is fed by setData or setSendData before build. build
 * prefers the JSON path and otherwise requires a non-empty burnReadId. onParseImageElemToList
 * writes IM SDK image entries as a JSON array in the key layout that toContentJson parses, and
 * generateOriginalImageUri picks one URL from such an array. getSubContentJson gives the minimal
 * content form, and getSubContentJsonDb adds every remaining field.
 */
package com.video.chat.module.im.message;

import android.content.Context;
import android.text.TextUtils;

import com.tencent.imsdk.v2.V2TIMImageElem;
import com.video.chat.AbsApp;
import com.video.chat.manager.R;
import com.video.chat.tool.ServerTime;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PrivateBurnReadMessage extends PrivateAbstractMessage implements Serializable {

    private static final String AMOUNT = "amount";
    private static final String BURN_READ_ID = "burnReadId";
    private static final String TYPE_IS_BUY = "isBuy";
    private static final String TYPE_IS_READ = "isRead";
    private static final String KEY_TIME_OF_SENDING = "timeOfSending";
    private static final String IMAGE_URL = "url";
    /**
     * 图片地址
     */
    private volatile String url;
    /**
     * guid
     */
    private volatile String burnReadId;
    /**
     * 过期时间
     */
    private volatile Long expireDate;
    /**
     * 金额
     */
    private volatile int amount;
    /**
     * 开锁
     */
    private volatile boolean isBuy;
    /**
     * 已查看
     */
    private volatile boolean isRead;
    /**
     * 距过期的剩余时间
     */
    private volatile long timeOfSending;
    private static final String EXPIRE_DATE = "expire_date";

    /**
     * A raw JSON string. setSendData stores the whole send payload here, setData stores the nested
     * imgExtJson value, and generateOriginalImageUri parses it as an image array. The receive
     * constructor does not set it.
     */
    private String imgExtJson;
    private static final String KEY_IMG_EXT_JSON = "imgExtJson";

    public String getImgExtJson() {
        return imgExtJson;
    }

    public void setImgExtJson(String imgExtJson) {
        this.imgExtJson = imgExtJson;
    }

    public Long getExpireDate() {
        return expireDate;
    }

    public int getAmount() {
        return amount;
    }

    public String getBurnReadId() {
        return burnReadId;
    }

    public boolean isBuy() {
        return isBuy;
    }

    public void setBuy(boolean buy) {
        isBuy = buy;
    }

    public boolean isRead() {
        return isRead;
    }

    public void setRead(boolean read) {
        isRead = read;
    }

    public long getTimeOfSending() {
        return timeOfSending;
    }

    /**
     * Receive path: an absent or empty content object throws, and build turns that into a null
     * message. The nested imgExtJson value must itself parse as a JSON object, or the constructor
     * throws. When that key is missing, price and flags stay at their defaults and expireDate
     * stays null. A received message starts unread with a successful receive status.
     */
    PrivateBurnReadMessage(int version, JSONObject jsonObject, JSONObject jsonContentObject) throws JSONException {
        super(version, jsonObject, ContentType.BURN_READ_IMAGE);
        if (jsonContentObject == null || jsonContentObject.length() == 0) {
            throw new JSONException("content json is empty");
        }
        url = jsonContentObject.optString("url");
        if (jsonContentObject.has("imgExtJson")){
            JSONObject extJson = new JSONObject(jsonContentObject.optString("imgExtJson"));
            expireDate = extJson.optLong(EXPIRE_DATE);
            amount = extJson.optInt(AMOUNT);
            burnReadId = extJson.optString(BURN_READ_ID);
            isBuy = extJson.optBoolean(TYPE_IS_BUY);
            isRead = extJson.optBoolean(TYPE_IS_READ);
            // Milliseconds left until expiry, measured against server-aligned time. For example,
            // expireDate 10,000 at server time 4,000 gives 6,000; an already expired message, or a
            // missing expiry read as 0, gives a negative value.
            timeOfSending = expireDate - ServerTime.getServerTimeMillisByLocal();
        }
        mIconType = IconType.BURN_READ_RECEIVE;
        mContentType = ContentType.BURN_READ_IMAGE;
        mStatus = Status.RECEIVE_SUCCESS;
        mReadStatus = ReadStatus.UNREAD;
        mSysTag = SysTag.USER;
    }

    /**
     * 发阅后即焚图片消息
     */
    private PrivateBurnReadMessage(Builder builder) {
        // Copies the builder's parsed values. An outgoing message starts in the sending state and
        // counts as already read.
        super(builder, ACTION, VERSION);
        url = builder.imageUrl;
        expireDate = builder.expireDate;
        amount = builder.amount;
        burnReadId = builder.burnReadId;
        isBuy = builder.isUnlock;
        isRead = builder.isRead;
        timeOfSending = builder.timeOfSending;
        imgExtJson = builder.imgExtJson;

        mIconType = IconType.BURN_READ_SEND;
        mContentType = ContentType.BURN_READ_IMAGE;
        mStatus = Status.SEND_ING;
        mReadStatus = ReadStatus.READ;
        mSysTag = SysTag.USER;
    }


    /**
     * Collects fields for a burn-read message. The four-argument constructor carries the receive
     * JSON; the no-argument one starts at VERSION and relies on setUrl, setData or setSendData for
     * content.
     */
    public static class Builder extends PrivateAbstractMessage.Builder<PrivateBurnReadMessage, Builder> {

        private volatile String imageUrl;

        private volatile String burnReadId;

        private volatile Long expireDate;

        private volatile int amount;

        private volatile boolean isUnlock;

        private volatile boolean isRead;

        private volatile long timeOfSending;

        private volatile String imgExtJson;

        public Builder(int version, String msgId, JSONObject jsonObject, JSONObject jsonContentObject) {
            super(version, msgId, jsonObject, jsonContentObject);
        }

        public Builder() {
            super(VERSION);
        }

        @Override
        protected Builder getSubBuilder() {
            return this;
        }

        public PrivateBurnReadMessage.Builder setUrl(String url) {
            this.imageUrl = url;
            return getSubBuilder();
        }

        /**
         * 接收解析
         */
        public Builder setData(String data) {
            // An empty or unparsable string leaves the builder unchanged. Otherwise it reads
            // imgExtJson as a string field, plus the flat keys for price, flags, expiry and a
            // stored remaining time. A missing or zero remaining time is recomputed from
            // expireDate, e.g. expiry 10,000 at server time 4,000 gives 6,000. A blank url keeps
            // any URL set earlier by setUrl.
            if (!TextUtils.isEmpty(data)) {
                JSONObject jsonObject;
                try {
                    jsonObject = new JSONObject(data);
                } catch (JSONException e) {
                    return getSubBuilder();
                }
                this.imgExtJson = jsonObject.optString(KEY_IMG_EXT_JSON);
                this.expireDate = jsonObject.optLong(EXPIRE_DATE);
                this.amount = jsonObject.optInt(AMOUNT);
                this.burnReadId = jsonObject.optString(BURN_READ_ID);
                this.isUnlock = jsonObject.optBoolean(TYPE_IS_BUY);
                this.isRead = jsonObject.optBoolean(TYPE_IS_READ);
                this.timeOfSending = jsonObject.optLong(KEY_TIME_OF_SENDING, 0);
                if (timeOfSending == 0) {
                    this.timeOfSending = expireDate - ServerTime.getServerTimeMillisByLocal();
                }
                String mUrl = jsonObject.optString(IMAGE_URL);
                if (!TextUtils.isEmpty(mUrl)) {
                    imageUrl = mUrl;
                }
            }
            return getSubBuilder();
        }

        /**
         * 发送解析
         */
        public Builder setSendData(String data) {
            if (!TextUtils.isEmpty(data)) {
                // Unlike setData, this keeps the whole payload string as imgExtJson. It stores the
                // string before parsing, so even an unparsable string is kept while every other
                // field stays unchanged.
                imgExtJson = data;
                JSONObject jsonObject;
                try {
                    jsonObject = new JSONObject(data);
                } catch (JSONException e) {
                    return getSubBuilder();
                }
                this.expireDate = jsonObject.optLong(EXPIRE_DATE);
                this.amount = jsonObject.optInt(AMOUNT);
                this.burnReadId = jsonObject.optString(BURN_READ_ID);
                this.isUnlock = jsonObject.optBoolean(TYPE_IS_BUY);
                this.isRead = jsonObject.optBoolean(TYPE_IS_READ);
                this.timeOfSending = jsonObject.optLong(KEY_TIME_OF_SENDING, 0);
                if (timeOfSending == 0) {
                    this.timeOfSending = expireDate - ServerTime.getServerTimeMillisByLocal();
                }
                String mUrl = jsonObject.optString(IMAGE_URL);
                if (!TextUtils.isEmpty(mUrl)) {
                    imageUrl = mUrl;
                }
            }
            return getSubBuilder();
        }

        @Override
        public PrivateBurnReadMessage build() {
            PrivateBurnReadMessage message = null;
            // A builder holding receive JSON always takes the receive constructor and returns null
            // if parsing throws. Otherwise a message is built only when burnReadId is non-empty,
            // so a builder with only a URL builds null.
            if (jsonObject != null) {
                try {
                    message = new PrivateBurnReadMessage(minIMVersion, jsonObject, jsonContentObject);
                    // Set after construction, so the builder's msgId replaces anything the parent
                    // parsed.
                    message.setMsgId(msgId);
                } catch (JSONException ignored) {
                }
            } else if (!TextUtils.isEmpty(burnReadId)) {
                message = new PrivateBurnReadMessage(this);
            }
            return message;
        }
    }

    /**
     * Writes one JSON object per image, with url, height, width, size, type and uuid keys. Returns
     * null for a null element, or if anything throws while reading it, such as a null image list.
     */
    public static JSONArray onParseImageElemToList(V2TIMImageElem e) {
        if (e != null) {
            try {
                List<V2TIMImageElem.V2TIMImage> imgList = e.getImageList();
                JSONArray curImgJsonArray = new JSONArray();
                for (int i = 0; i < imgList.size(); i++) {
                    V2TIMImageElem.V2TIMImage image = imgList.get(i);
                    JSONObject curImgJsonObj = new JSONObject();
                    curImgJsonObj.put("url", image.getUrl());
                    curImgJsonObj.put("height", image.getHeight());
                    curImgJsonObj.put("width", image.getWidth());
                    curImgJsonObj.put("size", image.getSize());
                    curImgJsonObj.put("type", image.getType());
                    curImgJsonObj.put("uuid", image.getUUID());
                    curImgJsonArray.put(curImgJsonObj);
                }
                return curImgJsonArray;
            } catch (Exception ignored) {
            }
        }
        return null;
    }

    /**
     * Only the two burn-read icon types yield a URL; other icon types return an empty string. It
     * keeps the entry whose width and height both exceed the best so far: 200x100, 800x600 and
     * 400x900 pick 800x600, because 400 is not above 800. If no entry has a positive size, it
     * falls back to the first non-empty URL.
     */
    public String generateOriginalImageUri() {
        String url = "";
        switch (mIconType) {
            case BURN_READ_RECEIVE:
            case BURN_READ_SEND:
                ArrayList<ImageInfoExt> list = toContentJson(getImgExtJson());
                int maxWidth = 0;
                int maxHeight = 0;
                for (int i = 0; i < list.size(); i++) {//选择尺寸最大的一张压缩级别最低的
                    ImageInfoExt ext = list.get(i);
                    if (ext != null) {
                        int width = ext.getWidth();
                        int height = ext.getHeight();
                        if (width > 0 && width > maxWidth && height > 0 && height > maxHeight) {
                            url = ext.getUrl();
                            maxWidth = width;
                            maxHeight = height;
                        }
                    }
                }
                if (url == null || url.length() <= 0) {//取第一张有地址的图
                    for (int i = 0; i < list.size(); i++) {
                        ImageInfoExt ext = list.get(i);
                        if (ext != null) {
                            url = ext.getUrl();
                            if (url != null && url.length() > 0) {
                                break;
                            }
                        }
                    }
                }
                break;
        }
        return url;
    }

    /**
     * Parses a JSON array of image objects; a null string or invalid JSON gives an empty list.
     * Numeric keys default to 0 and url to an empty string, but uuid is required: an entry without
     * it throws and stops parsing, keeping only the entries before it. type is not read, so it
     * stays 0.
     */
    public ArrayList<ImageInfoExt> toContentJson(String jsonString) {
        ArrayList<ImageInfoExt> baseEntities = new ArrayList<>();
        if (jsonString != null) {
            try {
                JSONArray jsonRootArray = new JSONArray(jsonString);
                for (int i = 0; i < jsonRootArray.length(); i++) {
                    ImageInfoExt entity = new ImageInfoExt();
                    JSONObject object = jsonRootArray.optJSONObject(i);
                    entity.setHeight(object.optInt("height"));
                    entity.setWidth(object.optInt("width"));
                    entity.setSize(object.optInt("size"));
                    entity.setUrl(object.optString("url"));
                    entity.setUuid(object.getString("uuid"));
                    baseEntities.add(entity);
                }
            } catch (JSONException ignored) {
            }
        }
        return baseEntities;
    }

    @Override
    public JSONObject getSubContentJson() throws JSONException {
        // Holds only the content type code and imgExtJson, with null written as an empty string.
        // Price, flags and URL are left out.
        JSONObject jsonObject = new JSONObject();
        jsonObject.put(TYPE, getContentType().Code);
        jsonObject.put(KEY_IMG_EXT_JSON, imgExtJson == null ? "" : imgExtJson);
        return jsonObject;
    }

    /**
     * Extends the minimal form with every field. When the image is both bought and read, the url
     * field itself is cleared before writing, so getImageUrl returns an empty string from then on.
     * A null expireDate is passed to put as null, which org.json treats as removing the key.
     */
    public JSONObject getSubContentJsonDb() throws JSONException {
        JSONObject jsonObject = getSubContentJson();
        if (isRead && isBuy) {
            url = "";
        }
        jsonObject.put(IMAGE_URL, url);
        jsonObject.put(EXPIRE_DATE, expireDate);
        jsonObject.put(AMOUNT, amount);
        jsonObject.put(BURN_READ_ID, burnReadId);
        jsonObject.put(TYPE_IS_BUY, isBuy);
        jsonObject.put(TYPE_IS_READ, isRead);
        jsonObject.put(KEY_TIME_OF_SENDING, timeOfSending);
        return jsonObject;
    }

    public String getImageUrl() {
        return url;
    }

    @Override
    public String getPushDes() {
        // Returns the localized secret-message label, or an empty string when no application
        // context is available.
        Context context = AbsApp.getContext();
        return context != null ? context.getString(R.string.text_secret_message) : "";
    }

    /**
     * One image entry as read back by toContentJson; that parser never fills type.
     */
    public static class ImageInfoExt {
        private int size;
        private int type;
        private int width;
        private int height;
        private String url;
        private String uuid;

        public String getUuid() {
            return uuid;
        }

        public void setUuid(String uuid) {
            this.uuid = uuid;
        }

        public int getType() {
            return type;
        }

        public void setType(int type) {
            this.type = type;
        }

        public int getSize() {
            return size;
        }

        public void setSize(int size) {
            this.size = size;
        }

        public int getWidth() {
            return width;
        }

        public void setWidth(int width) {
            this.width = width;
        }

        public int getHeight() {
            return height;
        }

        public void setHeight(int height) {
            this.height = height;
        }

        public String getUrl() {
            return url;
        }

        public void setUrl(String url) {
            this.url = url;
        }
    }

}
