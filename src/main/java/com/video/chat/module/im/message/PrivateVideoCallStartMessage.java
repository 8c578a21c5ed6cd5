/*
 * Models the message that starts a one-to-one video call. It carries a chat id, a token, video and
 * chat salary values with their units, a like flag and an expiry value. A parsed message reads
 * these from the content's nested data object. It also reads a notice object whose title and desc
 * become the push title and description. A locally built message takes the same fields from the
 * Builder, filled by setData from a JSON string, and has no push values. Builder.build prefers the
 * JSON envelope, otherwise needs non-empty text, and returns null in every other case.
 */
package com.video.chat.module.im.message;

import android.text.TextUtils;

import com.video.chat.util.CharactersFilter;

import org.json.JSONException;
import org.json.JSONObject;

public class PrivateVideoCallStartMessage extends PrivateAbstractMessage {

    public static class Builder extends PrivateAbstractMessage.Builder<PrivateVideoCallStartMessage, Builder> {

        protected String text;
        protected String chatId;
        protected String token;
        protected int videoSalary;
        protected String videoSalaryUnit;
        protected int chatSalary;
        protected String chatSalaryUnit;
        protected int isLike;
        protected long expireAt;

        public Builder(int minVersion, String msgId, JSONObject json, JSONObject content) {
            super(minVersion, msgId, json, content);
        }

        public Builder() {
            super(1);
        }

        protected Builder(int version, String msgId) {
            super(version, msgId);
        }

        @Override
        public PrivateVideoCallStartMessage build() {
            // Stays null when parsing throws or when there is neither JSON nor non-empty text.
            PrivateVideoCallStartMessage privateTextMessage = null;
            if (jsonObject != null) {
                try {
                    privateTextMessage = new PrivateVideoCallStartMessage(minIMVersion, jsonObject, jsonContentObject);
                    privateTextMessage.setMsgId(msgId);
                } catch (JSONException e) {
                }
            } else if (!TextUtils.isEmpty(text)) {
                privateTextMessage = new PrivateVideoCallStartMessage(this);
            }

            return privateTextMessage;
        }

        public Builder setText(String text) {
            // Unlike the parsing path, this text is stored without passing through
            // CharactersFilter.
            this.text = text;

            return getSubBuilder();
        }

        /**
         * Expects a string like
         * {"data":{"chatId":"c1","videoSalary":20,"isLike":1,"expireAt":500}}. Keys missing from
         * the inner object read as empty strings or 0, and a string without data leaves the fields
         * unchanged.
         */
        public Builder setData(String data) {
            if (!TextUtils.isEmpty(data)) {
                try {
                    JSONObject dataJsonObject = new JSONObject(data);
                    dataJsonObject = dataJsonObject.optJSONObject("data");
                    if (dataJsonObject != null) {
                        chatId = dataJsonObject.optString("chatId");
                        token = dataJsonObject.optString("token");
                        videoSalary = dataJsonObject.optInt("videoSalary");
                        videoSalaryUnit = dataJsonObject.optString("videoSalaryUnit");
                        chatSalary = dataJsonObject.optInt("chatSalary");
                        chatSalaryUnit = dataJsonObject.optString("chatSalaryUnit");
                        isLike = dataJsonObject.optInt("isLike");
                        expireAt = dataJsonObject.optLong("expireAt");
                    }
                } catch (JSONException e) {
                }
            }
            return getSubBuilder();
        }

        @Override
        protected Builder getSubBuilder() {
            return this;
        }
    }

    private static final String KEY_TEXT = "text";
    private static final String KEY_DATA = "data";
    private static final String KEY_CHAT_ID = "chatId";
    private static final String KEY_TOKEN = "token";
    private static final String KEY_VIDEO_SALARY = "videoSalary";
    private static final String KEY_VIDEO_SALARY_UNIT = "videoSalaryUnit";
    private static final String KEY_CHAT_SALARY = "chatSalary";
    private static final String KEY_CHAT_SALARY_UNIT = "chatSalaryUnit";
    private static final String KEY_IS_LIKE = "isLike";
    private static final String KEY_EXPIREAT = "expireAt";
    /**
     * Push values come from a separate notice object next to data, not from inside data.
     */
    private static final String KEY_PUSH = "notice";
    private static final String KEY_PUSH_TITLE = "title";
    private static final String KEY_PUSH_CONTENT = "desc";

    private volatile String text;
    private volatile String chatId;
    private volatile String token;
    private volatile int videoSalary;
    private volatile String videoSalaryUnit;
    private volatile int chatSalary;
    private volatile String chatSalaryUnit;
    private volatile int isLike;
    private volatile long expireAt;
    private volatile JSONObject data;
    private JSONObject push;
    private volatile String pushTitle;
    private volatile String pushDesc;

    private volatile JSONObject jsonContent;

    private PrivateVideoCallStartMessage(int minIMVersion, JSONObject jsonObject, JSONObject jsonContentObject) throws JSONException {
        super(minIMVersion, jsonObject, ContentType.VIDEO_CALL_START);

        if (jsonContentObject == null || jsonContentObject.length() == 0) {
            throw new JSONException("content json is empty");
        }

        text = jsonContentObject.optString(KEY_TEXT);
        text = CharactersFilter.replaceSindhiFuckIOS13WithAsterisk(text);
        // When data is absent, every call field keeps its default of null or 0.
        data = jsonContentObject.optJSONObject(KEY_DATA);
        if (data != null) {
            chatId = data.optString(KEY_CHAT_ID);
            token = data.optString(KEY_TOKEN);
            videoSalary = data.optInt(KEY_VIDEO_SALARY);
            videoSalaryUnit = data.optString(KEY_VIDEO_SALARY_UNIT);
            chatSalary = data.optInt(KEY_CHAT_SALARY);
            chatSalaryUnit = data.optString(KEY_CHAT_SALARY_UNIT);
            isLike = data.optInt(KEY_IS_LIKE);
            expireAt = data.optLong(KEY_EXPIREAT);
        }

        // notice.title and notice.desc fill pushTitle and pushDesc; without notice both stay null,
        // and getPushDes then returns null.
        push = jsonContentObject.optJSONObject(KEY_PUSH);
        if (push != null) {
            pushTitle = push.optString(KEY_PUSH_TITLE);
            pushDesc = push.optString(KEY_PUSH_CONTENT);
        }

        jsonContent = jsonContentObject;

        // Parsed start messages always use the receive icon; the caller is not compared with the
        // current user here.
        mIconType = IconType.TEXT_VIDEO_CALL_RECEIVE;
        mContentType = ContentType.VIDEO_CALL_START;
        mStatus = Status.RECEIVE_SUCCESS;
        mReadStatus = ReadStatus.UNREAD;
        mSysTag = SysTag.USER;

    }

    /**
     * Push title and description are not set on this path, so a locally built message reports null
     * for both.
     */
    private PrivateVideoCallStartMessage(Builder builder) {
        super(builder, "CHAT_PRIVATE", 1);

        this.text = builder.text;
        this.chatId = builder.chatId;
        this.token = builder.token;
        this.videoSalary = builder.videoSalary;
        this.videoSalaryUnit = builder.videoSalaryUnit;
        this.chatSalary = builder.chatSalary;
        this.chatSalaryUnit = builder.chatSalaryUnit;
        this.isLike = builder.isLike;
        this.expireAt = builder.expireAt;

        mIconType = IconType.TEXT_VIDEO_CALL_SEND;
        mContentType = ContentType.VIDEO_CALL_START;
        mStatus = Status.SEND_ING;
        mReadStatus = ReadStatus.READ;
        mSysTag = SysTag.USER;
    }

    public String getChatId() {
        return chatId;
    }

    public String getToken() {
        return token;
    }

    public String getText() {
        return this.text == null ? "" : this.text;
    }

    public int getVideoSalary() {
        return this.videoSalary;
    }

    public String getVideoSalaryUnit() {
        // Stores "" in the field itself when the unit is null or empty, so later reads see "" as
        // well. getChatSalaryUnit has no such step and can return null.
        if (TextUtils.isEmpty(this.videoSalaryUnit)) {
            this.videoSalaryUnit = "";
        }
        return this.videoSalaryUnit;
    }

    public int getChatSalary() {
        return this.chatSalary;
    }

    public String getChatSalaryUnit() {
        return this.chatSalaryUnit;
    }

    public boolean getIsLike() {
        // Only the value 1 counts as liked; 0, a missing key or any other number gives false.
        return this.isLike == 1 ? true : false;
    }

    public long getExpireAt() {
        return this.expireAt;
    }

    public String getPushTitle() {
        return this.pushTitle;
    }

    public String getPushDesc() {
        return this.pushDesc;
    }

    @Override
    public boolean isValid() {
        boolean isValid = super.isValid();

        isValid = isValid && !TextUtils.isEmpty(this.text);

        return isValid;
    }

    @Override
    public String getPushDes() {
        // Returns notice.desc rather than the message text.
        return getPushDesc();
    }

    @Override
    public JSONObject getSubContentJson() throws JSONException {
        return null;
    }
}
