package com.video.chat.util;

import android.app.Activity;

import com.video.chat.controller.activity.chatvideo.ChatVideoActivity;
import com.video.chat.data.entity.BaseUserEntity;
import com.video.chat.module.agora.AgoraRtcModule;

/**
 * Before an incoming video call is opened, asks the server whether its chat id can still be
 * answered; the call screen opens only then. The listener hears when the check is over.
 */
public class CheckChatIdUtil {

    public void checkChatIdAvailable(Activity activity, int source, BaseUserEntity sender, String token,
                                     String chatId, String videoSalary, String chatSalary, long expireAt,
                                     ICheckChatIdAvailableListener listener) {
        // Every path ends in close, so the caller is never left waiting, even when there is
        // nothing to check.
        if (activity == null || android.text.TextUtils.isEmpty(chatId)) {
            close(listener);
            return;
        }
        AgoraRtcModule.INSTANCE.checkChatIdAvailable(activity, chatId, true, new AgoraRtcModule.ICheckChatIdAvailableListener() {
            @Override
            public void onSuccess() {
                // The call screen opens before the listener hears the close.
                ChatVideoActivity.open(activity, source, sender, token, chatId, videoSalary, chatSalary, expireAt);
                close(listener);
            }

            @Override
            public void onError(int errno, String errMsg) {
                // The error goes no further than the close, and the call screen stays shut.
                close(listener);
            }
        });
    }

    private static void close(ICheckChatIdAvailableListener listener) {
        if (listener != null) {
            listener.onClose();
        }
    }

    public interface ICheckChatIdAvailableListener {
        void onClose();
    }
}
