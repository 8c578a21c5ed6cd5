/*
 * Drives the private chat screen between the logged-in user and the user passed in the intent.
 * onIViewReceivedIntent gets the Conversation from the IM chat extension. onIViewCreated
 * subscribes to that conversation and to the event proxy, pushes the user, blacklist and
 * translation state to the view, and starts loading the first page on a background Task. The
 * result is posted back to the UI thread. Inserts that arrive before that page are queued in
 * mPendingMessages and replayed once the page is in the model. Text is sent from a draft that the
 * input activity hands back. isDestroyed guards the view updates in the async callbacks.
 */
package com.video.chat.controller.activity.chat;

import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.TextUtils;
import android.view.View;

import androidx.fragment.app.FragmentActivity;

import com.video.chat.baseui.tools.hint.dialog.DialogConfig;
import com.video.chat.baseui.tools.hint.dialog.DialogHint;
import com.video.chat.controller.activity.brunread.BurnReadReceivedActivity;
import com.video.chat.controller.activity.brunread.SaveBurnReadMsg;
import com.video.chat.controller.activity.chatvideo.ChatVideoActivity;
import com.video.chat.controller.activity.detail.AnchorDetailsActivity;
import com.video.chat.controller.activity.topup.TopUpActivity;
import com.video.chat.data.config.ErrorCodeConfig;
import com.video.chat.data.entity.BaseUserEntity;
import com.video.chat.data.user.UserDataManager;
import com.video.chat.module.agora.AgoraRtcConfig;
import com.video.chat.module.burnread.BurnReadModule;
import com.video.chat.module.im.IMConstant;
import com.video.chat.module.im.IMManagerVideo;
import com.video.chat.module.im.IMOutEventConstant;
import com.video.chat.module.im.chat.Conversation;
import com.video.chat.module.im.chat.IMManagerVideoExtChat;
import com.video.chat.module.im.message.AbsConversationMessage;
import com.video.chat.module.im.message.PrivateAbstractMessage;
import com.video.chat.module.im.message.PrivateBurnReadMessage;
import com.video.chat.module.translate.TranslateManager;
import com.video.chat.module.user.entity.UserInformationInfo;
import com.video.chat.tool.task.ITaskHandler;
import com.video.chat.tool.task.Task;
import com.video.chat.tool.web.WebIntent;
import com.video.chat.util.WebIntentCreator;
import com.video.chat.util.event.EventObserver;
import com.video.chat.util.event.EventProxy;
import com.video.chat.util.subscribe.Subscription;
import com.yikt.tc.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * One private chat: loads the stored messages of the conversation, follows its changes, sends
 * through {@link IMManagerVideoExtChat#sendTextMessage} (the server decides the price) and handles
 * translation, blacklist and burn-after-read photos. Conversation callbacks and task results arrive
 * on the main thread.
 */
public class ChatDetailPresenter extends ChatDetailContract.IPresenter implements ChatDetailContract.IModel.IModelCallback,
        Conversation.ConversationSubscriber, EventObserver {

    /**
     * Request code of the EditChatInputActivity launch; handleActivityResult ignores results that
     * carry any other code.
     */
    private static final int REQUEST_CODE_INPUT = 1024;
    /** Raised by EditChatInputActivity with the soft keyboard height. */
    private static final int EVENT_SOFT_KEYBOARD_HEIGHT = 1;

    /**
     * Stays null when the intent carried no user, and is nulled again on destruction; several
     * actions return early when it is null.
     */
    private Conversation mConversation;
    /**
     * Handle returned by subscribe; onIViewDestroyed releases it so the conversation stops calling
     * back into this presenter.
     */
    private Subscription mConversationSubscription;
    private BaseUserEntity mTargetUser;
    /**
     * Entity of the logged-in user, built in onIViewCreated and passed to the conversation's
     * queries and deletes.
     */
    private BaseUserEntity self;
    /**
     * Per-message price from the user information request. It stays -1 until that request
     * succeeds.
     */
    private long mChatPrice = -1;
    /**
     * Set first in onIViewDestroyed. Background loads, conversation callbacks and network
     * listeners check it before they touch the model or the view.
     */
    private boolean isDestroyed;
    /** Messages inserted before the first page is loaded; merged into it afterwards. */
    private List<PrivateAbstractMessage> mPendingMessages = new ArrayList<>();

    /**
     * Takes the target user from the "base_user_entity" extra, then swaps it for the
     * conversation's own target user, so later code works with the entity the conversation holds.
     * Without a usable user the view is told to finish and mConversation stays null.
     */
    @Override
    protected void onIViewReceivedIntent(Intent intent, boolean restore, Bundle savedInstanceState) {
        Parcelable user = intent != null ? intent.getParcelableExtra("base_user_entity") : null;
        if (user instanceof BaseUserEntity) {
            mTargetUser = (BaseUserEntity) user;
            mConversation = IMManagerVideo.instance().getExtChat().getOrCreateConversation(mTargetUser);
            mTargetUser = mConversation.getTargetUser();
        } else {
            mView.onReceivedFinishInstructions();
        }
    }

    @Override
    protected void onIViewCreated() {
        // Set before the null check, so the model has its callback even when the screen is
        // finishing.
        mModel.setCallback(this);
        if (mConversation == null) {
            return;
        }
        self = UserDataManager.ins().newUserEntity();
        EventProxy.addEventListener(this, EVENT_SOFT_KEYBOARD_HEIGHT, IMOutEventConstant.EVENT_USER_FREE_MSG);
        // The subscription is made before loadMessages, so an insert that arrives while the
        // background query runs lands in mPendingMessages and is not lost.
        mConversationSubscription = mConversation.subscribe(this);

        mView.onReceivedTargetUserInformation(mTargetUser);
        mView.onReceivedBlackStatusChanged(IMManagerVideo.instance().isInBlacklist(mTargetUser.getUid()), false);
        mView.onReceivedSwitchTranslate(TranslateManager.ins().isShowChatTranslate(), TranslateManager.ins().getSysLanguage());
        mModel.requestUserInformation(mView.onProvideActivity(), mTargetUser.getUidString());
        loadMessages();
    }

    private void loadMessages() {
        // A local copy is used because onIViewDestroyed nulls mConversation while the query may
        // still be running.
        final Conversation conversation = mConversation;
        new Task(-1, new ITaskHandler() {
            @Override
            public void handler(Task current, int what, Object[] data) {
                final List<PrivateAbstractMessage> messages = conversation.queryNewestMessages(0, self);
                // A full page means more may exist. For example, a page size of 20 with 20 rows
                // returned gives hasMore true, while 12 rows gives false.
                final boolean hasMore = messages.size() >= conversation.getMessagePageSize();
                mView.onPostToUi(() -> {
                    if (isDestroyed) {
                        return;
                    }
                    mModel.saveLocalMessages(messages);
                    // The page goes into the model first, then the queued inserts are appended
                    // after it. Nulling the queue marks the first page as loaded, and from then on
                    // onMessageInserted appends directly.
                    List<PrivateAbstractMessage> pending = mPendingMessages;
                    mPendingMessages = null;
                    for (PrivateAbstractMessage message : pending) {
                        mModel.appendNewMessage(message, true);
                    }
                    mView.onReceivedMessages(toShowMessages(messages), hasMore);
                });
            }
        }).postToBackground();
    }

    /**
     * Deleted messages stay in the model (paging goes by their send time) but are not shown.
     */
    private List<AbsConversationMessage> toShowMessages(List<PrivateAbstractMessage> messages) {
        List<AbsConversationMessage> showMessages = new ArrayList<>();
        for (PrivateAbstractMessage message : messages) {
            if (!message.isDeleted()) {
                showMessages.add(message);
            }
        }
        return showMessages;
    }

    @Override
    public void loadMorePrivateMessages() {
        final Conversation conversation = mConversation;
        if (conversation == null) {
            return;
        }
        // Read on the calling thread before the task starts, so the query pages back from what the
        // model held when the request was made.
        final long oldestSendTime = mModel.provideOldestMessageSendTime();
        new Task(-1, new ITaskHandler() {
            @Override
            public void handler(Task current, int what, Object[] data) {
                final List<PrivateAbstractMessage> messages = conversation.queryMoreMessages(self, oldestSendTime);
                final boolean hasMore = messages.size() >= conversation.getMessagePageSize();
                mView.onPostToUi(() -> {
                    if (isDestroyed) {
                        return;
                    }
                    List<AbsConversationMessage> showMessages = toShowMessages(messages);
                    // The unfiltered list goes into the model so the next page starts before the
                    // oldest of these messages; only the filtered list reaches the view.
                    mModel.appendOldLocalMessages(messages);
                    mView.onReceivedMoreMessages(showMessages, hasMore);
                });
            }
        }).postToBackground();
    }

    @Override
    protected void onIViewResumed() {
        super.onIViewResumed();
        if (mConversation != null) {
            // While the screen is visible the conversation's unread counting is paused;
            // onIViewPaused turns it back on.
            mConversation.pauseUnreadCount();
        }
    }

    @Override
    protected void onIViewPaused() {
        if (mConversation != null) {
            mConversation.resumeUnreadCount();
        }
    }

    @Override
    protected void onIViewDestroyed() {
        super.onIViewDestroyed();
        // Set before anything else so UI posts that are already queued drop out. The subscription
        // is cancelled before destroyConversation, and nulling mConversation makes later paging,
        // resend or delete calls return without acting.
        isDestroyed = true;
        EventProxy.removeEventListener(this);
        mView.onReceivedDestroyed();
        if (mConversation != null) {
            if (mConversationSubscription != null) {
                mConversationSubscription.unsubscribe();
                mConversationSubscription = null;
            }
            IMManagerVideo.instance().getExtChat().destroyConversation(mConversation);
            mConversation = null;
        }
    }

    // ------------------------------------------------------------------ conversation callbacks

    @Override
    public void onMessageInserted(PrivateAbstractMessage message) {
        if (isDestroyed) {
            return;
        }
        // Until loadMessages has placed the first page, inserts are only queued; they are replayed
        // after that page.
        if (mPendingMessages != null) {
            mPendingMessages.add(message);
            return;
        }
        BaseUserEntity sender = message.getSender();
        // For a message from the logged-in user the view is told with true whatever
        // appendNewMessage returns. For anyone else, the view only hears of the message when
        // appendNewMessage returns true.
        if (sender != null && UserDataManager.ins().isLogin(sender.getUid())) {
            mModel.appendNewMessage(message, false);
            mView.onReceivedMessageInserted(message, true);
        } else if (mModel.appendNewMessage(message, true)) {
            mView.onReceivedMessageInserted(message, false);
        }
    }

    @Override
    public void onMessageUpdated(PrivateAbstractMessage message) {
        if (!isDestroyed) {
            mView.onReceivedMessageStatusUpdated(message);
        }
    }

    @Override
    public void onMessageDeleted(boolean databaseDeleteSucceed, PrivateAbstractMessage message) {
        if (!isDestroyed) {
            mView.onReceivedMessageDeleted(message);
        }
    }

    @Override
    public void onTargetUserInformationUpdated(BaseUserEntity userEntity) {
        if (!isDestroyed) {
            mView.onReceivedTargetUserInformation(userEntity);
        }
    }

    @Override
    public void onBlackStatusChanged(boolean isBlack) {
        if (!isDestroyed) {
            mView.onReceivedBlackStatusChanged(isBlack, true);
        }
    }

    @Override
    public void onRequestUserInformationSuccess(UserInformationInfo userInformationInfo) {
        if (isDestroyed || userInformationInfo == null) {
            return;
        }
        // This price is passed to the input panel and reported to the view after a successful send
        // or a free-message event.
        mChatPrice = userInformationInfo.getChatSalary();
        mView.onReceivedTargetUserInformation(userInformationInfo);
    }

    /**
     * A failed request leaves mChatPrice at -1, so the input panel opens without a price extra.
     */
    @Override
    public void onRequestUserInformationFail(int code, String msg) {
    }

    @Override
    public void onNotify(Object sender, int eventId, Object... args) {
        if (eventId == EVENT_SOFT_KEYBOARD_HEIGHT) {
            // A first argument that is missing or not an Integer counts as height 0, which the
            // view gets as closed. A height of 300, for example, is reported as open at 300.
            final int height = args != null && args.length > 0 && args[0] instanceof Integer ? (Integer) args[0] : 0;
            mView.onPostToUi(() -> {
                if (!isDestroyed) {
                    mView.onReceivedSoftKeyboardStatusChanged(height, height > 0);
                }
            });
        } else if (eventId == IMOutEventConstant.EVENT_USER_FREE_MSG) {
            // This event only makes the view show mChatPrice again, through the UI thread like the
            // keyboard event.
            mView.onPostToUi(() -> {
                if (!isDestroyed) {
                    mView.onReceivedSendChatPrice(mChatPrice);
                }
            });
        }
    }

    // ------------------------------------------------------------------ user actions

    @Override
    public void onUserTitleClick() {
        onEnterAnchorDetail(mTargetUser);
    }

    @Override
    public void onUserAvatarClick() {
        onEnterAnchorDetail(mTargetUser);
    }

    @Override
    public void onEnterAnchorDetail(BaseUserEntity userEntity) {
        // Only uids that pass IMConstant.hasNaturalUserId open the detail page; for any other uid
        // the click does nothing.
        if (userEntity != null && IMConstant.hasNaturalUserId(userEntity.getUid())) {
            AnchorDetailsActivity.open(mView.onProvideActivity(), userEntity.getUid());
        }
    }

    @Override
    public void updateMessageReadStatus(PrivateAbstractMessage msg) {
        if (msg != null && mConversation != null) {
            // Marks the message read, then pauses unread counting so it isn't counted again.
            msg.setReadStatus(PrivateAbstractMessage.ReadStatus.READ);
            mConversation.pauseUnreadCount();
        }
    }

    /**
     * Blocks the user, or lifts the block, after the user confirms.
     */
    @Override
    public void onChatMoreClick() {
        if (mTargetUser == null) {
            return;
        }
        final int uid = mTargetUser.getUid();
        // The blacklist state is read once, when the dialog opens. Both the hint text and the
        // confirm action come from this captured value, so confirming applies the opposite of what
        // the dialog showed.
        final boolean isBlack = IMManagerVideo.instance().isInBlacklist(uid);
        DialogHint.make(DialogConfig.Type.Cancelable, mView.onProvideActivity(),
                isBlack ? R.string.chat_more_unblack_hint : R.string.chat_more_black_hint, R.string.confirm, () -> {
                    if (isBlack) {
                        IMManagerVideo.instance().removeBlack(uid);
                    } else {
                        IMManagerVideo.instance().addBlack(uid);
                    }
                }, R.string.chat_more_operate_three, null).show();
    }

    @Override
    public void onOpenCallVideoChat() {
        ChatVideoActivity.Companion.open(mView.onProvideActivity(), AgoraRtcConfig.ChatVideoConfig.CHAT_VIDEO_CALL, mTargetUser);
    }

    /**
     * Opens the input panel with the text not sent yet; its result brings the text back.
     */
    @Override
    public void onOpenInputView() {
        FragmentActivity activity = mView.onProvideActivity();
        if (activity == null || mTargetUser == null) {
            return;
        }
        Intent intent = new Intent(activity, EditChatInputActivity.class);
        intent.putExtra("user_id", mTargetUser.getUid());
        intent.putExtra("self_user_id", UserDataManager.ins().getUserIdInt());
        // -1 means the price isn't known yet, so the extra is left out rather than sent as -1.
        if (mChatPrice >= 0) {
            intent.putExtra("chat_gold_price", mChatPrice);
        }
        intent.putExtra("text", mModel.provideSavedText());
        mView.onReceivedOpenActivityForResultInstructions(intent, REQUEST_CODE_INPUT, false);
    }

    @Override
    protected void handleActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != REQUEST_CODE_INPUT || data == null) {
            return;
        }
        // The returned text replaces the draft even when it is null or empty, so clearing the
        // panel clears the saved draft. When "open_recharge" is set, top-up opens after the draft
        // has been saved.
        String text = data.getStringExtra("send_chat_text");
        mModel.saveText(text);
        mView.onReceivedSavedTextChanged(text);
        if (data.getBooleanExtra("open_recharge", false)) {
            openRechargeNoDiscount();
        }
    }

    /**
     * Sends the text kept from the input panel, or opens the panel when there is none.
     */
    @Override
    public void onSendMessage() {
        String text = mModel.provideSavedText();
        // A null or empty draft opens the input panel; so does a missing target user.
        if (TextUtils.isEmpty(text) || mTargetUser == null) {
            onOpenInputView();
            return;
        }
        // The draft is cleared only in onSendMsgRequestServerSuccess. A refused send, or one that
        // leads to the recharge panel, keeps the text for another try.
        IMManagerVideo.instance().getExtChat().sendTextMessage(mTargetUser.getUidString(), UserDataManager.ins().getUserIdInt(), text,
                new IMManagerVideoExtChat.IPostPrivateChatListener() {
                    @Override
                    public void onSendMsgRequestServerSuccess() {
                        if (!isDestroyed) {
                            mModel.saveText("");
                            mView.onReceivedClearMsgInput();
                            mView.onReceivedSendChatPrice(mChatPrice);
                        }
                    }

                    @Override
                    public void onOpenRechargePanel() {
                        if (!isDestroyed) {
                            openRechargeNoDiscount();
                        }
                    }
                });
    }

    @Override
    public void onResendMessage(PrivateAbstractMessage msg) {
        if (mConversation != null) {
            // Resending goes through the conversation's sender; the update arrives later through
            // onMessageUpdated.
            mConversation.messageSender().resendMessage(msg);
        }
    }

    @Override
    public void onItemLinkClick(String link) {
        if (TextUtils.isEmpty(link)) {
            return;
        }
        FragmentActivity activity = mView.onProvideActivity();
        // The interceptor hands target and login intents to a WebIntentCreator built on the same
        // activity as the WebIntent.
        final WebIntentCreator webIntentCreator = new WebIntentCreator(activity);
        new WebIntent.Builder(activity)
                .setData(link)
                .setIntentInterceptor(new WebIntent.WebIntentInterceptor() {
                    @Override
                    public Intent buildIntent(String webUrl, String viewUrl, JSONObject params) {
                        return webIntentCreator.getTargetIntent(webUrl, viewUrl, params);
                    }

                    @Override
                    public Intent buildLoginIntent() {
                        return webIntentCreator.getLoginIntent();
                    }
                })
                .build()
                .show();
    }

    /**
     * Deletes the message from this chat after the user confirms.
     */
    @Override
    public void onMessageLongClick(PrivateAbstractMessage msg, View anchor) {
        if (msg == null || mConversation == null) {
            return;
        }
        // Captured when the dialog opens, because onIViewDestroyed can null mConversation before
        // the user confirms.
        final Conversation conversation = mConversation;
        DialogHint.make(DialogConfig.Type.Cancelable, mView.onProvideActivity(), R.string.chat_message_del_msg_hint, R.string.chat_message_del,
                () -> conversation.deleteMessage(mView.onProvideActivity(), self, msg), R.string.chat_more_operate_three, null).show();
    }

    @Override
    public void translateText(PrivateAbstractMessage msg) {
        TranslateManager.ins().translateText(mView.onProvideActivity(), msg, new TranslateManager.TranslateListener() {
            @Override
            public void onTranslateSuccess(PrivateAbstractMessage message) {
                // The translation is written back through the chat extension even after
                // destruction; only the view update depends on isDestroyed.
                IMManagerVideo.instance().getExtChat().updateTranslateMessage(mTargetUser, message);
                if (!isDestroyed) {
                    mView.onReceivedMessageStatusUpdated(message);
                }
            }

            @Override
            public void onTranslateFail(PrivateAbstractMessage message) {
                if (!isDestroyed) {
                    mView.onReceivedMessageStatusUpdated(message);
                }
            }

            @Override
            public void onTranslateLanguageUnSupport() {
            }
        });
    }

    @Override
    public void switchTranslate() {
        // Flips the shared TranslateManager setting, so the new state outlives this screen.
        boolean isOpen = !TranslateManager.ins().isShowChatTranslate();
        TranslateManager.ins().setShowChatTranslate(isOpen);
        mView.onReceivedSwitchTranslate(isOpen, TranslateManager.ins().getSysLanguage());
    }

    @Override
    public void openRechargeNoDiscount() {
        TopUpActivity.open(mView.onProvideActivity(), null);
    }

    /**
     * Buys a locked photo (the server charges the gold or refuses), then opens it.
     */
    @Override
    public void buyBurnReadMsg(PrivateBurnReadMessage item, int position) {
        // On success, the remaining gold, the bought flag and the message ext are stored whether
        // or not the screen still exists; showing the bought item and opening it need a live
        // screen. On a gold shortage top-up opens; on other errors the server's text is shown when
        // it has any.
        new BurnReadModule().buyBurnRead(mView.onProvideActivity(), item.getBurnReadId(), new BurnReadModule.IOnBuyBurnReadListener() {
            @Override
            public void onSuccess(long leftGold) {
                UserDataManager.ins().setGold(leftGold);
                item.setBuy(true);
                IMManagerVideo.instance().getExtChat().updateMessageExt(mTargetUser, item);
                if (!isDestroyed) {
                    mView.onReceivedBuyBurnReadMsg(item, position);
                    openBurnRead(item);
                }
            }

            @Override
            public void onError(int errno, String errmsg) {
                if (isDestroyed) {
                    return;
                }
                if (errno == ErrorCodeConfig.HTTP_GOLD_NOT_ENOUGH) {
                    openRechargeNoDiscount();
                } else if (!TextUtils.isEmpty(errmsg)) {
                    mView.onReceivedToastNotify(errmsg);
                }
            }
        }, true);
    }

    @Override
    public void openBurnRead(PrivateBurnReadMessage item) {
        // The message itself is handed over through SaveBurnReadMsg before the activity opens,
        // since the launch call only takes the target user.
        SaveBurnReadMsg.INSTANCE.save(item);
        BurnReadReceivedActivity.open(mView.onProvideActivity(), mTargetUser);
    }
}
