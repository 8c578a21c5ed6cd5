/*
 * Reacts to IM events for the app. It turns incoming private messages into system notifications
 * while the app is in the background, and relays server control messages as app-wide events. The
 * manager calls onBindToExtend with a MessageDispenser, which then delivers messages with ids 1025
 * to 1029 to onNotify. For each one, onNotify checks the payload type and its "server" origin and
 * posts the matching IMOutEventConstant event through EventProxy. onVideoCallStart,
 * onShowPrivateNotify and the other hook methods have empty bodies here, so a subclass supplies
 * the actual call screen and notification display.
 */
package com.video.chat.module.im;

import android.app.NotificationManager;
import android.content.Context;
import android.text.TextUtils;

import com.video.chat.data.config.DeviceConfig;
import com.video.chat.data.entity.BaseUserEntity;
import com.video.chat.module.im.chat.ChatRecentInfo;
import com.video.chat.module.im.chat.IMManagerVideoExtChat;
import com.video.chat.module.im.message.ChatLeftMinutesNotEnoughMessage;
import com.video.chat.module.im.message.GoldNotEnoughMessage;
import com.video.chat.module.im.message.PrivateAbstractMessage;
import com.video.chat.module.im.message.PrivateBurnReadMessage;
import com.video.chat.module.im.message.PrivateGeneralNotifyMessage;
import com.video.chat.module.im.message.PrivateTextMessage;
import com.video.chat.module.im.message.PrivateVideoCallStartMessage;
import com.video.chat.module.im.message.UserForbiddenMessage;
import com.video.chat.module.im.message.WalletChangeMessage;
import com.video.chat.util.SystemUtil;
import com.video.chat.util.event.EventObserver;
import com.video.chat.util.event.EventProxy;

public class IMManagerVideoExt implements EventObserver, IMManagerVideo.IListener, IMManagerVideoExtChat.INotificationListener {


    public final Context getContext() {
        return mContext;
    }

    private final Context mContext;

    /**
     * Keeps only the application context, so a long-lived manager does not hold an Activity in
     * memory.
     */
    protected IMManagerVideoExt(Context context) {
        this.mContext = context.getApplicationContext();
    }


    /**
     * Registers for the five control ids handled in onNotify; an id left out here never reaches
     * that method.
     */
    @Override
    public void onBindToExtend(MessageDispenser dispenser) {
        if (dispenser != null) {
            dispenser.addListener(this,
                    1025,
                    1026,
                    1027,
                    1029,
                    1028);
        }

    }


    /**
     * Must be paired with onBindToExtend; it drops every subscription this object holds on the
     * dispenser.
     */
    @Override
    public void unBindToExtend(MessageDispenser dispenser) {
        if (dispenser != null) {
            dispenser.removeListener(this);
        }
    }


    /**
     * In the foreground a call start goes straight to onVideoCallStart, and any other message gets
     * no notification. In the background a notification is built only when the conversation has
     * unread messages and a known sender.
     */
    @Override
    public void onReceivedNewMessage(ChatRecentInfo recentInfo, PrivateAbstractMessage message) {
        if (recentInfo == null || message == null || getContext() == null) {return;}
        boolean isBackground = SystemUtil.isAppBroughtToBackground(getContext());
        // An incoming call in the foreground is handled directly, without a notification
        if (!isBackground && message instanceof PrivateVideoCallStartMessage) {
            onVideoCallStart((PrivateVideoCallStartMessage) message);
            return;
        }

        Object service = getContext().getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationManager manager = service != null ? ((NotificationManager) service) : null;
        if (manager == null || recentInfo.getUnreadCount() < 1) {return;}
        if (!isBackground) {return;}

        BaseUserEntity userSender = recentInfo.getUser();
        if (userSender == null) {return;}
        // Notifications are keyed by sender uid, so the older one from this sender is cancelled
        // before the newer one replaces it.
        manager.cancel(userSender.getUid());

        {
            // Only text, call-start and burn-after-reading messages produce a notification, and
            // only when their push description is non-empty. The call-start message is passed
            // along so the notification can open the call.
            if (message instanceof PrivateTextMessage) {
                String content = ((PrivateTextMessage) message).getPushDes();
                if (!TextUtils.isEmpty(content)) {
                    onShowPrivateNotify(userSender, content, null);
                }
            } else if (message instanceof PrivateVideoCallStartMessage) {

                String content = ((PrivateVideoCallStartMessage) message).getPushDes();
                if (!TextUtils.isEmpty(content)) {
                    onShowPrivateNotify(userSender, content, (PrivateVideoCallStartMessage) message);
                }

            } else if (message instanceof PrivateBurnReadMessage) {
                String content = ((PrivateBurnReadMessage) message).getPushDes();
                if (!TextUtils.isEmpty(content)) {
                    onShowPrivateNotify(userSender, content, null);
                }

            }
        }

    }

    /**
     * Empty hooks; a subclass overrides them to show the call screen, display notifications or
     * handle a forced logout.
     */
    @Override
    public void onVideoCallStart(PrivateVideoCallStartMessage message) {

    }


    @Override
    public void onShowNotify(String notifyTitle, String notifyContent, String actionBody, String notifyImageUri) {}

    @Override
    public void onShowPrivateNotify(BaseUserEntity sender, String content, PrivateVideoCallStartMessage videoCallStartMessage) {

    }


    @Override
    public void onUserForceOffline() {

    }

    /**
     * Each branch acts only when args[0] has the expected message type and its client field equals
     * "server". Anything else is dropped without an event.
     */
    @Override
    public void onNotify(Object sender, int id, Object... args) {
        if (id == 1025) {
            if (args != null && args.length > 0 && args[0] instanceof ChatLeftMinutesNotEnoughMessage) {
                ChatLeftMinutesNotEnoughMessage message = (ChatLeftMinutesNotEnoughMessage) args[0];
                if (TextUtils.equals("server", message.getClient())) {
                    EventProxy.notifyEvent(IMOutEventConstant.EVENT_CHAT_LEFT_MINUTES_NOT_ENOUGH, message.getChatId(), message.getGold(), message.getTips());
                }
            }
        } else if (id == 1026) {
            if (args != null && args.length > 0 && args[0] instanceof GoldNotEnoughMessage) {
                GoldNotEnoughMessage message = (GoldNotEnoughMessage) args[0];
                if (TextUtils.equals("server", message.getClient())) {
                    EventProxy.notifyEvent(IMOutEventConstant.EVENT_GOLD_NOT_ENOUGH, message.getGold(), message.getChatDuration(), message.getProduct(), message.getVideoUrl());
                }
            }
        } else if (id == 1027) {
            if (args != null && args.length > 0 && args[0] instanceof UserForbiddenMessage) {
                UserForbiddenMessage forbiddenMessage = (UserForbiddenMessage) args[0];
                long forbiddenTime = forbiddenMessage.getForbiddenTime();
                String forbiddenDevice = forbiddenMessage.getDevice();
                if (TextUtils.equals("server", forbiddenMessage.getClient())) {
                    // A forbidden time of zero or less posts no ban event.
                    if (forbiddenTime > 0) {
                        // Ignore bans aimed at another device
                        if (!TextUtils.isEmpty(forbiddenDevice) && !forbiddenDevice.equals(DeviceConfig.getId())) {
                            return;
                        }
                        EventProxy.notifyEvent(IMOutEventConstant.EVENT_USER_FORBIDDEN, forbiddenMessage.getForbidden(), forbiddenTime);
                    }
                }
            }
        } else if (id == 1029) {
            if (args != null && args.length > 0 && args[0] instanceof PrivateGeneralNotifyMessage) {
                PrivateGeneralNotifyMessage message = (PrivateGeneralNotifyMessage) args[0];
                if (TextUtils.equals("server", message.getClient())) {
                    EventProxy.notifyEvent(IMOutEventConstant.EVENT_GENERAL_NOTIFY, message.getType(), message.getData());
                }
            }
        } else if (id == 1028) {
            if (args != null && args.length > 0 && args[0] instanceof WalletChangeMessage) {
                WalletChangeMessage walletChangeMessage = ((WalletChangeMessage) args[0]);
                if (TextUtils.equals("server", walletChangeMessage.getClient())) {
                    EventProxy.notifyEvent(IMOutEventConstant.EVENT_WALLET_CHANGE, walletChangeMessage.getTotal(), walletChangeMessage.getChange(), walletChangeMessage.getReason());
                }
            }
        }
    }


    /**
     * This object also serves as the chat module's notification listener.
     */
    @Override
    public IMManagerVideoExtChat.INotificationListener getChatNotifyListener() {
        return this;
    }

    @Override
    public void onChatNotifyClear() {
    }


}
