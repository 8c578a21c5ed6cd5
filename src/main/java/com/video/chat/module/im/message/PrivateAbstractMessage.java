/*
 * Holds the state shared by every private chat message on the CHAT_PRIVATE action: local and
 * message ids, content kind, bubble icon, send/receive status, read status, user/system tag, raw
 * payload, deleted flag and translation text, language and status. It also defines the int-coded
 * enums and constants that map stored codes back to those states. Subclasses use one of two
 * constructors, the JSON-parsing one or the builder-based one, and must fill the icon, status and
 * read-status fields themselves, because isValid rejects a message when any of them is null.
 * cloneTo layers this state over the parent's copy, and Utils picks display text by switching on
 * the concrete subtype.
 */
package com.video.chat.module.im.message;

import com.video.chat.data.entity.BaseUserEntity;

import java.lang.annotation.ElementType;
import java.lang.annotation.Target;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class PrivateAbstractMessage extends AbsConversationMessage {

    public static final String ACTION = "CHAT_PRIVATE";

    /**
     * All fields are volatile, so each single read or write is seen across threads. Paired
     * updates, such as status together with read status, are still not atomic as a pair.
     */
    protected volatile int mId;

    protected volatile String mMsgId;

    protected volatile ContentType mContentType;
    protected volatile IconType mIconType;

    protected volatile Status mStatus;
    protected volatile ReadStatus mReadStatus;
    protected volatile SysTag mSysTag;

    private volatile String rawData;

    private volatile boolean isDeleted;

    private volatile String translateText;

    private volatile String translateLanguage;
    /**
     * Defaults to 0, which equals TranslateStatus.TRANSLATE_INIT, so a new message starts in the
     * initial translate state without any setter call.
     */
    private volatile @TranslateStatus.ITranslateStatusDef int translateStatus;

    /**
     * Version passed by subclass builders; the burn-read and over-version builders both use it.
     */
    protected static final int VERSION = 1;

    /**
     * JSON key under which subclasses write their ContentType code in getSubContentJson, as the
     * burn-read message does.
     */
    public static final String TYPE = "type";

    /**
     * Receive path: the parent parses the common envelope and this constructor fixes the content
     * kind. Icon, status, read status and tag stay null until the subclass constructor sets them.
     */
    PrivateAbstractMessage(int version, JSONObject jsonObject, ContentType contentType) throws JSONException {
        super(version, jsonObject);
        this.mContentType = contentType;
    }

    /**
     * Send path: builds from a builder under the given action. It sets no private field, not even
     * the content kind, so the subclass constructor must set them all.
     */
    PrivateAbstractMessage(Builder builder, String action, int version) {
        super(builder, action, version);
    }

    @Deprecated
    public final int getId() {
        return mId;
    }

    public final void setId(int mId) {
        this.mId = mId;
    }

    public final String getMsgId() {
        return mMsgId;
    }

    public final void setMsgId(String msgId) {
        this.mMsgId = msgId;
    }

    public final ContentType getContentType() {
        return mContentType;
    }

    public final IconType getIconType() {
        return mIconType;
    }

    public final void setIconType(IconType mIconType) {
        this.mIconType = mIconType;
    }

    public final Status getStatus() {
        return mStatus;
    }

    public final void setStatus(Status mStatus) {
        this.mStatus = mStatus;
    }

    public final ReadStatus getReadStatus() {
        return mReadStatus;
    }

    public final void setReadStatus(ReadStatus mReadStatus) {
        this.mReadStatus = mReadStatus;
    }

    public final SysTag getSysTag() {
        return mSysTag;
    }

    public final void setSysTag(SysTag mSysTag) {
        this.mSysTag = mSysTag;
    }

    public String getRawData() {
        return rawData;
    }

    public void setRawData(String content) {
        this.rawData = content;
    }

    public abstract String getPushDes();

    /**
     * The default push extra payload is null; subclasses may override this to attach bytes.
     */
    public byte[] getPushExt() {
        return null;
    }

    @Override
    public abstract JSONObject getSubContentJson() throws JSONException;

    public boolean isDeleted() {
        return isDeleted;
    }

    public void setDeleted(boolean isDeleted) {
        this.isDeleted = isDeleted;
    }

    public String getTranslateTextContent() {
        return translateText;
    }

    public void setTranslateTextContent(String translateMessage) {
        this.translateText = translateMessage;
    }

    public String getTranslateLanguage() {
        return translateLanguage;
    }

    public void setTranslateLanguage(String translateLanguage) {
        this.translateLanguage = translateLanguage;
    }

    @TranslateStatus.ITranslateStatusDef
    public int getTranslateStatus() {
        return translateStatus;
    }

    public void setTranslateStatus(@TranslateStatus.ITranslateStatusDef int translateStatus) {
        this.translateStatus = translateStatus;
    }

    @Override
    public boolean isValid() {
        // These checks run only when the parent accepts the message. A null sender, icon, status
        // or read status rejects it, as does a sender that fails its own assertSelfNonNull check.
        // Content kind and tag are not checked here.
        boolean valid = super.isValid();
        if (valid){
            BaseUserEntity sender = getSender();
            if (sender == null ||
                    mIconType == null ||
                    mStatus == null ||
                    mReadStatus == null){
                valid = false;
            }else if (!sender.assertSelfNonNull()){
                valid = false;
            }
        }
        return valid;
    }

    @Override
    protected void cloneTo(AbstractMessage message) {
        super.cloneTo(message);
        // A target that is not a private message gets only the parent's copy. Otherwise every
        // field below is copied by reference; they are enums, strings, ints and booleans, so the
        // two objects share no mutable state through them.
        if (message instanceof PrivateAbstractMessage){
            PrivateAbstractMessage privateMessage = (PrivateAbstractMessage) message;
            privateMessage.mId = this.mId;
            privateMessage.mMsgId = this.mMsgId;
            privateMessage.mIconType = this.mIconType;
            privateMessage.mContentType = this.mContentType;
            privateMessage.mStatus = this.mStatus;
            privateMessage.mReadStatus = this.mReadStatus;
            privateMessage.mSysTag = this.mSysTag;
            privateMessage.rawData = this.rawData;
            privateMessage.isDeleted = this.isDeleted;
            privateMessage.translateLanguage = this.translateLanguage;
            privateMessage.translateText = this.translateText;
            privateMessage.translateStatus = this.translateStatus;
        }
    }

    public interface Utils{
        /**
         * Returns the subtype's text, but for burn-read messages returns the push description
         * instead. Any other subtype, and a null message, yields an empty string.
         */
        static String getMessageDisplayText(PrivateAbstractMessage message){
            String text = "";
            if (message instanceof PrivateTextMessage ) {
                text = ((PrivateTextMessage) message).getText();
            }else if (message instanceof PrivateVideoCallStartMessage){
                text = ((PrivateVideoCallStartMessage) message).getText();
            }else if (message instanceof PrivateVideoCallEndMessage){
                text = ((PrivateVideoCallEndMessage) message).getText();
            } else if (message instanceof PrivateTipTextMessage){
                text = ((PrivateTipTextMessage) message).getText();
            }else if (message instanceof PrivateBurnReadMessage){
                text = ((PrivateBurnReadMessage) message).getPushDes();
            }
            return text;
        }
    }

    /**
     * Shared builder for private messages. msgId and the content JSON are fixed at construction:
     * the first constructor takes an envelope plus content JSON, the second a known id, and the
     * third neither.
     */
    public abstract static class Builder<Message extends PrivateAbstractMessage, ChildBuilder extends Builder>
            extends AbstractMessage.Builder<Message, ChildBuilder> {

        protected final String msgId;
        protected final JSONObject jsonContentObject;

        public Builder(int minIMVersion, String msgId, JSONObject jsonObject, JSONObject jsonContentObject) {
            super(minIMVersion, jsonObject);
            this.msgId = msgId;
            this.jsonContentObject = jsonContentObject;
        }

        public Builder(int minIMVersion, String msgId) {
            super(minIMVersion);
            this.msgId = msgId;
            this.jsonContentObject = null;
        }

        public Builder(int minIMVersion) {
            super(minIMVersion);
            this.msgId = null;
            this.jsonContentObject = null;
        }

        @Override
        public boolean isValid() {
            // Accepts either of two setups. One has both the envelope and the content JSON
            // present. The other has a positive version, a sender passing its own check and a
            // positive send time. For example, version 1 with a sender set but sendTime 0 is
            // rejected.
            return ( (jsonObject != null && jsonContentObject != null) ||
                    (minIMVersion > 0 && sender != null && sender.assertSelfNonNull() && sendTime > 0) );
        }


    }

    /**
     * Codes 1–4 track outgoing messages and 51–54 incoming ones, so the two ranges never overlap;
     * Code is the int form that valueOf reads back.
     */
    public enum Status{
        UNKNOWN(0),
        //user-send
        SEND_NOT(1),
        SEND_ING(2),
        SEND_SUCCESS(3),
        SEND_FAIL(4),

        //user-receive
        RECEIVE_NOT(51),
        RECEIVE_ING(52),
        RECEIVE_SUCCESS(53),
        RECEIVE_FAIL(54),

        ;

        public final int Code;

        Status(int code) {
            this.Code = code;
        }

        /**
         * An int overload alongside the enum's built-in valueOf(String). Any code outside the
         * eight listed maps to UNKNOWN, including 0, 5 and 50.
         */
        public static Status valueOf(int code) {
            Status status;
            switch (code) {
                case 1:
                    status = SEND_NOT;
                    break;
                case 2:
                    status = SEND_ING;
                    break;
                case 3:
                    status = SEND_SUCCESS;
                    break;
                case 4:
                    status = SEND_FAIL;
                    break;
                case 51:
                    status = RECEIVE_NOT;
                    break;
                case 52:
                    status = RECEIVE_ING;
                    break;
                case 53:
                    status = RECEIVE_SUCCESS;
                    break;
                case 54:
                    status = RECEIVE_FAIL;
                    break;
                default:
                    return UNKNOWN;
            }
            return status;
        }
    }

    /**
     * Plain int constants rather than an enum; the values 0–3 are what the translateStatus field
     * and its accessors hold.
     */
    public interface TranslateStatus {
        int TRANSLATE_INIT = 0;
        int TRANSLATE_ING = 1;
        int TRANSLATE_SUCCESS = 2;
        int TRANSLATE_FAIL = 3;

        /**
         * Marker for fields, methods, parameters and locals meant to hold one of the constants
         * above. It declares no retention, so Java's default class retention applies and nothing
         * checks it at run time.
         */
        @Target({ElementType.FIELD,
                ElementType.METHOD,
                ElementType.PARAMETER,
                ElementType.LOCAL_VARIABLE})
        public @interface ITranslateStatusDef {
        }

    }

    public enum ReadStatus{
        UNKNOWN(0),
        UNREAD(1),
        READ(2)
        ;
        public final int Code;

        ReadStatus(int code) {
            this.Code = code;
        }

        /**
         * Only 1 and 2 map to a state; 0 and every other code fall to UNKNOWN.
         */
        public static ReadStatus valueOf(int code) {
            ReadStatus readStatus;
            switch (code) {
                case 1:
                    readStatus = UNREAD;
                    break;
                case 2:
                    readStatus = READ;
                    break;
                default:
                    return UNKNOWN;
            }
            return readStatus;
        }
    }

    public enum SysTag{

        UNKNOWN(0),

        USER(1),

        SYSTEM(2);

        public final int Code;

        SysTag(int code) {
            this.Code = code;
        }

        /**
         * Only 1 and 2 map to USER and SYSTEM; 0 and every other code give UNKNOWN.
         */
        public static SysTag valueOf(int code) {
            SysTag sysTag;
            switch (code) {

                case 1:
                    sysTag = USER;
                    break;
                case 2:
                    sysTag = SYSTEM;
                    break;
                default:
                    return UNKNOWN;
            }
            return sysTag;
        }

    }

    public enum IconType{

        UNKNOWN(0),

        TEXT_SEND(1),
        TEXT_RECEIVE(2),
        TEXT_TIP(3),
        TEXT_VIDEO_CALL_SEND(4),
        TEXT_VIDEO_CALL_RECEIVE(5),
        TEXT_RECEIVE_NOT_SUPPORT(6),

        BURN_READ_SEND(7),
        BURN_READ_RECEIVE(8),
        ;

        public final int Code;

        IconType(int code) {
            this.Code = code;
        }

        /**
         * Unlike the switch-based lookups, this scans values() in declaration order and takes the
         * first matching code, so new constants are found without editing this method. An
         * unmatched code yields UNKNOWN, and 0 matches UNKNOWN directly.
         */
        public static IconType valueOf(int code) {
            IconType iconType = UNKNOWN;
            IconType[] values = values();
            for (IconType value : values) {
                if (value != null && value.Code == code){
                    iconType = value;
                    break;
                }
            }
            return iconType;
        }
    }

    public enum ContentType{

        /**
         * Only UNKNOWN has canDisplayInRecentConversation set to false; every known kind may
         * appear in the recent-conversation list.
         */
        UNKNOWN(0, false),

        /**
         * 文本
         */
        TEXT(1, true),

        /**
         * 视频通话提示
         */
        VIDEO_CALL_START(2, true),
        VIDEO_CALL_END(3, true),

        /**
         * 提示文本
         */
        TIP_TEXT(4, true),

        /**
         * 阅后即焚图片
         */
        BURN_READ_IMAGE(5, true);


        public final int Code;

        /**
         * canDisplayInRecentConversation 能否显示在最近联系人的列表的某一项
         * true 表示可以
         */
        public final boolean canDisplayInRecentConversation;
        ContentType(int code, boolean canDisplayInRecentConversation) {
            this.Code = code;
            this.canDisplayInRecentConversation = canDisplayInRecentConversation;
        }

        /**
         * Codes 1–5 map to the listed kinds and any other code gives UNKNOWN. Unlike IconType,
         * adding a constant here also needs a new case.
         */
        public static ContentType valueOf(int code) {
            ContentType messageContentType;
            switch (code) {

                case 1:
                    messageContentType = TEXT;
                    break;
                case 2:
                    messageContentType = VIDEO_CALL_START;
                    break;
                case 3:
                    messageContentType = VIDEO_CALL_END;
                    break;
                case 4:
                    messageContentType = TIP_TEXT;
                    break;
                case 5:
                    messageContentType = BURN_READ_IMAGE;
                    break;
                default:
                    return UNKNOWN;
            }
            return messageContentType;
        }
    }

}
