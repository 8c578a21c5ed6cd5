/*
 * Base type for instant-messaging messages: it holds the action, minimum protocol version, sender,
 * client platform and send time, and converts them to and from JSON. Subclasses parse their own
 * content in their constructors and supply it through getSubContentJson, which toJSONObject wraps
 * under "content". A message comes either from received JSON or from a Builder subclass, whose
 * sender and sendTime are copied in; that path also sets the action and fixes client to android.
 * cloneTo copies these fields so subclasses can chain their own.
 */
package com.video.chat.module.im.message;

import android.text.TextUtils;

import com.video.chat.data.entity.BaseUserEntity;
import com.video.chat.module.im.IValid;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 一条消息的基类 不带消息体
 */
public abstract class AbstractMessage implements IValid {
    public static final String CLIENT_ANDROID = "android";
    public static final String CLIENT_IOS = "ios";
    public static final String CLIENT_SERVER = "server";

    protected volatile String action;
    /**
     * 最低的消息版本号
     */
    protected volatile int minIMVersion = 0;
    /**
     * 消息的发送方
     */
    protected volatile BaseUserEntity sender;
    /**
     * 发送该消息的客户端类型 android/ios/server
     */
    protected volatile String client;
    /**
     * 消息生成的时间戳
     */
    protected volatile long sendTime;

    protected AbstractMessage(int minIMVersion, JSONObject jsonObject) throws JSONException {
        // A null or empty root is rejected with JSONException; the Builders in this package catch
        // it and return null.
        if (jsonObject == null || jsonObject.length() <= 0) {
            throw new JSONException("root json is empty");
        }
        JSONObject senderJson = jsonObject.optJSONObject("sender");
        if (senderJson != null && senderJson.length() > 0) {
            sender = new BaseUserEntity(senderJson);
        } else {
            sender = null;
        }
        // Matching is case-sensitive. For example "Android" or a missing key becomes null, which
        // later makes isValid false.
        String temp = jsonObject.optString("client");
        if (TextUtils.equals(temp, CLIENT_ANDROID)) {
            client = CLIENT_ANDROID;
        } else if (TextUtils.equals(temp, CLIENT_IOS)) {
            client = CLIENT_IOS;
        } else if (TextUtils.equals(temp, CLIENT_SERVER)) {
            client = CLIENT_SERVER;
        } else {
            client = null;
        }
        // A missing sendTime reads as 0. This constructor never sets action, so toJSONObject
        // yields null unless a subclass assigns it.
        sendTime = jsonObject.optLong("sendTime");
        this.minIMVersion = minIMVersion;
    }

    protected AbstractMessage(Builder builder, String action, int minIMVersion) {
        client = CLIENT_ANDROID;
        this.action = action;
        this.minIMVersion = minIMVersion;
        this.sender = builder.sender;
        this.sendTime = builder.sendTime;
    }

    public BaseUserEntity getSender() {
        return sender;
    }

    public String getClient() {
        return client;
    }

    public long getSendTime() {
        return sendTime;
    }

    public int getMinIMVersion() {
        return minIMVersion;
    }

    /**
     * 简单的字段判空
     */
    @Override
    public boolean isValid() {
        // Needs a client, a send time above MIN_TIMESTAMP and a positive version. Builder.isValid
        // only asks for sendTime > 0, so for example sendTime 1000 passes the builder check while
        // the built message fails here.
        return !TextUtils.isEmpty(client) && sendTime > MIN_TIMESTAMP && minIMVersion > 0;
    }

    /**
     * 毫秒时间戳下限（2017-07-14），用于大致判别时间戳是否有效
     */
    private static final long MIN_TIMESTAMP = 1_500_000_000_000L;

    /**
     * 将 json 转换成简单的用户信息 {@link BaseUserEntity}
     *
     * @param jsonUserInfo 需要转换的json
     * @return 转换后的 {@link BaseUserEntity}
     */
    protected final BaseUserEntity onParserUserInfo(JSONObject jsonUserInfo) {
        BaseUserEntity entity = null;
        if (jsonUserInfo != null) {
            try {
                // uid and nickname are required. getInt or getString throws when either is missing
                // or unconvertible, and the method then returns null; the other fields fall back
                // to optX defaults.
                entity = new BaseUserEntity(
                        jsonUserInfo.getInt("uid"),
                        jsonUserInfo.getString("nickname"),
                        jsonUserInfo.optString("avatar"),
                        jsonUserInfo.optInt("gender"),
                        jsonUserInfo.optInt("age"),
                        jsonUserInfo.optString("country"),
                        jsonUserInfo.optString("role"),
                        jsonUserInfo.optString("language")
                );
            } catch (JSONException ignored) {
            }
        }
        return entity;
    }

    /**
     * 克隆一份消息
     *
     * @param cloneMessage 需要克隆的目标对象
     */
    protected void cloneTo(AbstractMessage cloneMessage) {
        // Shallow copy: the clone shares the same sender object.
        cloneMessage.sender = this.sender;
        cloneMessage.action = this.action;
        cloneMessage.client = this.client;
        cloneMessage.sendTime = this.sendTime;
        cloneMessage.minIMVersion = this.minIMVersion;
    }

    /**
     * 获取子类独有的json字段
     */
    protected abstract JSONObject getSubContentJson() throws JSONException;

    /**
     * 将自己转换成json
     */
    public final JSONObject toJSONObject() throws JSONException {
        JSONObject jsonObject = null;
        // Returns null rather than throwing when the message is invalid or has no action, so
        // callers must handle null.
        if (isValid() && !TextUtils.isEmpty(action)) {
            jsonObject = new JSONObject();
            jsonObject.put("minIMVersion", minIMVersion);
            jsonObject.put("action", action);
            jsonObject.put("client", client);
            jsonObject.put("sendTime", sendTime);
            // The sender is omitted when absent or when assertSelfNonNull() reports false.
            if (sender != null && sender.assertSelfNonNull()) {
                jsonObject.put("sender", sender.toBaseJsonObject());
            }
            JSONObject content = getSubContentJson();
            // Subclasses without their own fields return null, and an empty object is written
            // instead, so "content" is always present.
            if (content == null) {
                content = new JSONObject();
            }
            jsonObject.put("content", content);
        }
        return jsonObject;
    }

    /**
     * SubBuilder is the concrete builder type. Setters return it through getSubBuilder so chained
     * calls keep the subclass's methods.
     */
    public static abstract class Builder<T extends AbstractMessage, SubBuilder extends Builder> implements IValid {
        protected final JSONObject jsonObject;
        protected final int minIMVersion;

        protected long sendTime;
        protected BaseUserEntity sender;

        public Builder(int minIMVersion, JSONObject jsonObject) {
            this.jsonObject = jsonObject;
            this.minIMVersion = minIMVersion;
        }

        public Builder(int minIMVersion) {
            this.jsonObject = null;
            this.minIMVersion = minIMVersion;
        }

        protected abstract SubBuilder getSubBuilder();

        public SubBuilder setSender(BaseUserEntity sender) {
            this.sender = sender;
            return getSubBuilder();
        }

        public SubBuilder setSendTime(long sendTime) {
            this.sendTime = sendTime;
            return getSubBuilder();
        }

        @Override
        public boolean isValid() {
            // Valid with a JSON source, or with both a positive version and a positive sendTime.
            return jsonObject != null || (minIMVersion > 0 && sendTime > 0);
        }

        public abstract T build() throws JSONException;
    }

}
