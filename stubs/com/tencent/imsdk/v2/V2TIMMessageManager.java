// Stand-in for Tencent IM SDK (com.tencent.imsdk.v2): creates messages and sends them through the in-process hub
// of V2TIMManager; each client has its own listeners.
package com.tencent.imsdk.v2;

import android.graphics.BitmapFactory;
import android.net.Uri;
import android.text.TextUtils;

import java.io.File;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;

public class V2TIMMessageManager {
    private static final AtomicLong SEQUENCE = new AtomicLong();

    private final V2TIMManager client;
    private final List<V2TIMAdvancedMsgListener> listeners = new CopyOnWriteArrayList<>();

    V2TIMMessageManager(V2TIMManager client) {
        this.client = client;
    }

    public void addAdvancedMsgListener(V2TIMAdvancedMsgListener listener) {
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeAdvancedMsgListener(V2TIMAdvancedMsgListener listener) {
        listeners.remove(listener);
    }

    public V2TIMMessage createCustomMessage(byte[] data) {
        V2TIMCustomElem elem = new V2TIMCustomElem();
        elem.setData(data);
        return new V2TIMMessage(elem);
    }

    /** A local file is described by its file URI, byte size and pixel size; any other path is kept as given. */
    public V2TIMMessage createImageMessage(String imagePath) {
        if (TextUtils.isEmpty(imagePath)) {
            return null;
        }
        String url = imagePath;
        int size = 0;
        int width = 0;
        int height = 0;
        File file = new File(imagePath);
        if (file.isFile()) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(imagePath, options);
            // The real SDK uploads the image and gives a server address after sending, while here
            // the address stays the local file URI.
            url = Uri.fromFile(file).toString();
            size = (int) file.length();
            width = Math.max(options.outWidth, 0);
            height = Math.max(options.outHeight, 0);
        }
        return new V2TIMMessage(new V2TIMImageElem(new V2TIMImageElem.V2TIMImage(
                UUID.randomUUID().toString(), url, V2TIMImageElem.V2TIM_IMAGE_TYPE_ORIGIN, size, width, height)));
    }

    /** One-to-one only: groupID and priority are not used. Returns the message id, or null when refused. */
    public String sendMessage(V2TIMMessage message, String receiver, String groupID, int priority, boolean onlineUserOnly,
                              V2TIMOfflinePushInfo offlinePushInfo, V2TIMSendCallback<V2TIMMessage> callback) {
        String sender = client.loginUser;
        if (sender == null) {
            V2TIMManager.fail(callback, V2TIMManager.ERR_NOT_LOGGED_IN, "not logged in");
            return null;
        }
        if (message == null || TextUtils.isEmpty(receiver)) {
            V2TIMManager.fail(callback, V2TIMManager.ERR_INVALID_PARAMETERS, "message or receiver is empty");
            return null;
        }
        message.msgID = sender + "-" + SEQUENCE.incrementAndGet();
        message.sender = sender;
        message.userID = receiver;
        message.self = true;
        message.offlinePushInfo = offlinePushInfo;

        // The receiver's copy shares the very element object of the sender's message, so a later
        // change to its data shows on both sides; the real SDK gives the receiver its own copy
        // decoded from the server.
        V2TIMMessage received = new V2TIMMessage(message.elem);
        received.msgID = message.msgID;
        received.sender = sender;
        received.userID = sender;
        received.offlinePushInfo = offlinePushInfo;
        V2TIMManager.deliver(receiver, received, onlineUserOnly);

        if (callback != null) {
            V2TIMManager.post(() -> callback.onSuccess(message));
        }
        return message.msgID;
    }

    /** The hub keeps no unread counts, so marking read always succeeds. */
    public void markC2CMessageAsRead(String userID, V2TIMCallback callback) {
        V2TIMManager.succeed(callback);
    }

    public void markGroupMessageAsRead(String groupID, V2TIMCallback callback) {
        V2TIMManager.succeed(callback);
    }

    void receive(V2TIMMessage message) {
        for (V2TIMAdvancedMsgListener listener : listeners) {
            V2TIMManager.post(() -> listener.onRecvNewMessage(message));
        }
    }
}
