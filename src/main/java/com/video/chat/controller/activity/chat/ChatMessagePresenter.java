/*
 * Connects the recent-conversations screen to the app's chat manager. When the view is created, it
 * registers itself with the model and subscribes a listener to the chat extension, whose events
 * are forwarded one-to-one to the view. The extension is held through a weak reference and looked
 * up again before each use. Clicks open the matching chat screen, and delete requests ask for
 * confirmation first. On destroy, the listener is removed before the reference is cleared.
 */
package com.video.chat.controller.activity.chat;

import android.content.Intent;

import androidx.fragment.app.FragmentActivity;

import com.video.chat.baseui.tools.hint.dialog.DialogConfig;
import com.video.chat.baseui.tools.hint.dialog.DialogHint;
import com.video.chat.data.entity.BaseUserEntity;
import com.video.chat.module.im.IMConstant;
import com.video.chat.module.im.IMManagerVideo;
import com.video.chat.module.im.chat.ChatRecentInfo;
import com.video.chat.module.im.chat.IMManagerVideoExtChat;
import com.yikt.tc.R;

import java.lang.ref.WeakReference;
import java.util.List;

/**
 * 私信业务逻辑处理
 */
class ChatMessagePresenter extends ChatMessageContract.IPresenter implements ChatMessageContract.IModel.IModelCallback {
    /**
     * Weak, so this presenter does not keep the chat extension alive; get() may return null at any
     * later call.
     */
    private WeakReference<IMManagerVideoExtChat> mCoreReference;

    @Override
    protected void onIViewCreated() {
        super.onIViewCreated();
        mModel.setCallback(this);
        IMManagerVideoExtChat extChat = IMManagerVideo.instance().getExtChat();
        mCoreReference = new WeakReference<>(extChat);
        // From here on the listener can push data, and it stays registered until onIViewDestroyed.
        extChat.addRecentConversationListener(mRecentListener);
    }

    @Override
    protected void onIViewResumed() {
        super.onIViewResumed();
    }

    private final IMManagerVideoExtChat.ICallbackRecentListener mRecentListener = new IMManagerVideoExtChat.ICallbackRecentListener() {
        @Override
        public void onCallback(boolean hasMore, List<ChatRecentInfo> list) {
            mView.onReceivedChatMessageData(hasMore, list);
        }

        @Override
        public void onLoadMore(boolean hasMore, List<ChatRecentInfo> list) {
            mView.onReceivedMoreChatMessageData(hasMore, list);
        }

        @Override
        protected void onFriendRecentConversationInserted(ChatRecentInfo recentConversation) {
            mView.onReceivedConversationInserted(recentConversation);
        }

        @Override
        protected void onFriendRecentConversationUpdated(ChatRecentInfo recentConversation) {
            mView.onReceivedConversationUpdated(recentConversation);
        }

        @Override
        protected void onFriendRecentConversationMoveToTop(ChatRecentInfo recentConversation) {
            mView.onReceivedConversationMoveToTop(recentConversation);
        }
    };

    @Override
    public void loadMoreConversations() {
        // When the extension is gone, the view is told there is no more data with a null list, so
        // its loading indicator ends and paging turns off.
        boolean isCallback = false;
        IMManagerVideoExtChat extChat = getExtChat();
        if (extChat != null) {
            extChat.loadMoreRecentConversations();
            isCallback = true;
        }
        if (!isCallback) {
            mView.onReceivedMoreChatMessageData(false, null);
        }
    }

    @Override
    public void onConversationClick(ChatRecentInfo recentConversation) {
        if (recentConversation == null) {
            return;
        }
        BaseUserEntity user = recentConversation.getUser();
        FragmentActivity context = mView.onProvideActivity();
        Intent in = new Intent();
        // System user ids open the official message screen and any other user opens the normal
        // chat detail screen; both get the user under the same extra key.
        if (IMConstant.hasSystemUserId(user.getUid())) {
            in.setClass(context, OfficialMessageActivity.class);
        } else {
            in.setClass(context, ChatDetailActivity.class);
        }
        in.putExtra("base_user_entity", user);
        mView.onReceivedOpenActivityInstructions(in, false);
    }

    private IMManagerVideoExtChat getExtChat() {
        if (mCoreReference != null) {
            return mCoreReference.get();
        }
        return null;
    }

    @Override
    public void onConversationDelete(ChatRecentInfo recentConversation) {
        FragmentActivity context = mView.onProvideActivity();
        if (recentConversation != null) {
            // Deletion happens only from the dialog's delete button; the other button has no
            // action. The extension is looked up again when the button is clicked, because it may
            // have been released while the dialog was open.
            DialogHint.make(DialogConfig.Type.Cancelable, context, R.string.chat_message_del_hint, R.string.chat_message_del,
                    () -> {
                        IMManagerVideoExtChat extChat = getExtChat();
                        if (extChat != null) {
                            extChat.deleteChatRecent(recentConversation);
                        }
                    }, R.string.chat_more_operate_three, null).show();
        }
    }

    @Override
    protected void onIViewDestroyed() {
        super.onIViewDestroyed();
        // This must run before the reference is cleared; otherwise the extension could no longer
        // be reached to unregister the listener.
        IMManagerVideoExtChat extChat = getExtChat();
        if (extChat != null) {
            extChat.removeRecentConversationListener(mRecentListener);
        }
        if (mCoreReference != null) {
            mCoreReference.clear();
            mCoreReference = null;
        }
    }
}
