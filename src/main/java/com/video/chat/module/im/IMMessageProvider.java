/*
 * Turns app message objects into Tencent IM V2TIMMessage objects for sending, along with their
 * offline push info. A burn-after-reading message becomes an image message with its JSON payload
 * attached as a custom element. Any other private message is sent as a pure custom message holding
 * that JSON.
 */
package com.video.chat.module.im;

import android.text.TextUtils;

import com.tencent.imsdk.v2.V2TIMCustomElem;
import com.tencent.imsdk.v2.V2TIMImageElem;
import com.tencent.imsdk.v2.V2TIMManager;
import com.tencent.imsdk.v2.V2TIMMessage;
import com.tencent.imsdk.v2.V2TIMOfflinePushInfo;
import com.video.chat.module.im.message.AbstractMessage;
import com.video.chat.module.im.message.PrivateAbstractMessage;
import com.video.chat.module.im.message.PrivateBurnReadMessage;
import com.video.chat.tool.CrashHandler;

import org.json.JSONObject;

final class IMMessageProvider {

    /**
     * Returns null when the message is null or invalid, when its JSON is empty, when it is not a
     * PrivateAbstractMessage, or when building throws.
     */
    static V2TIMMessage buildTIMMessage(AbstractMessage message) {
        V2TIMMessage timMessage = null;
        if (message != null && message.isValid()) {
            try {
                JSONObject jsonObject = message.toJSONObject();
                if (jsonObject != null && jsonObject.length() > 0) {
                    String data = jsonObject.toString();
                    if (TextUtils.isEmpty(data)) {return null;}
                    if (message instanceof PrivateAbstractMessage) {
                        if (message instanceof PrivateBurnReadMessage) {
                            String filePath = ((PrivateBurnReadMessage) message).getImageUrl();

                            // Image message carrying the JSON payload as an appended custom element
                            timMessage = V2TIMManager.getMessageManager().createImageMessage(filePath);
                            if (timMessage != null) {
                                V2TIMImageElem imageElem = timMessage.getImageElem();
                                if (imageElem != null) {
                                    V2TIMCustomElem customElem = new V2TIMCustomElem();
                                    // String.getBytes uses the platform default charset, which on
                                    // Android is UTF-8, so the receiver must decode the bytes the
                                    // same way.
                                    customElem.setData(data.getBytes());
                                    imageElem.appendElem(customElem);
                                }
                            }


                        } else {
                            timMessage = V2TIMManager.getMessageManager().createCustomMessage(data.getBytes());
                        }
                    }
                }
            } catch (Exception e) {
                // Any exception is reported to the crash handler instead of being thrown, and the
                // method then returns whatever timMessage holds (null if creation failed).
                CrashHandler.getInstance().uncaughtException(e);
            }
        }
        return timMessage;
    }

    /**
     * Always returns a new object; ext and desc are set only for private messages and stay unset
     * otherwise.
     */
    static V2TIMOfflinePushInfo buildMessageOfflinePushInfo(AbstractMessage message) {
        V2TIMOfflinePushInfo offlinePushInfo = new V2TIMOfflinePushInfo();
        if (message instanceof PrivateAbstractMessage) {
            offlinePushInfo.setExt(((PrivateAbstractMessage) message).getPushExt());
            offlinePushInfo.setDesc(((PrivateAbstractMessage) message).getPushDes());
        }
        return offlinePushInfo;
    }
}
