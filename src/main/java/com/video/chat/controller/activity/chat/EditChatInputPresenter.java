/*
 * Presenter for the chat input window. It reads the chat target, the sender id, the price and the
 * draft text from the launching intent. When the view is created, it pushes these values to the
 * view along with the keyboard heights, in that order. It sends text and starts video calls
 * through the IM manager, and relays server results and free-message events back to the view. The
 * chat target is kept in UserDataManager, not in a field, so sendMessage and callVideoChat read it
 * from there.
 */
package com.video.chat.controller.activity.chat;

import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;

import com.video.chat.controller.activity.chatvideo.ChatVideoActivity;
import com.video.chat.data.user.UserDataManager;
import com.video.chat.module.agora.AgoraRtcConfig;
import com.video.chat.module.im.IMManagerVideo;
import com.video.chat.module.im.IMOutEventConstant;
import com.video.chat.module.im.chat.Conversation;
import com.video.chat.module.im.chat.IMManagerVideoExtChat;
import com.video.chat.tool.helper.HelperUtil;
import com.video.chat.util.DipPxConversion;
import com.video.chat.util.event.EventObserver;
import com.video.chat.util.event.EventProxy;

public class EditChatInputPresenter extends EditChatInputContract.IPresenter implements EditChatInputContract.IModel.IModelCallback, EventObserver {

    private int mKeyBordDefaultHeight = 0;//local default keyboard height
    private int mDefaultHeight;
    private int selfUserId;//自己的用户
    private long chatGoldPrice;
    private String mEditText;

    /**
     * Relays IM send results: server acceptance clears the input, and a recharge request makes the
     * view close with the recharge flag set.
     */
    private final IMManagerVideoExtChat.IPostPrivateChatListener mListener = new IMManagerVideoExtChat.IPostPrivateChatListener() {
        @Override
        public void onSendMsgRequestServerSuccess() {
            mView.onReceivedClearMsgInput();
        }

        @Override
        public void onOpenRechargePanel() {
            mView.onReceivedOpenRecharge();
        }
    };

    @Override
    protected void onIViewReceivedIntent(Intent intent, boolean isNewIntent, Bundle bundle) {
        super.onIViewReceivedIntent(intent, isNewIntent, bundle);
        if (intent != null) {
            if (intent.hasExtra("user_id")) {
                int tarUserId = intent.getIntExtra("user_id", 0);
                UserDataManager.ins().setChatUserId(String.valueOf(tarUserId));
            }
            if (intent.hasExtra("self_user_id")) {
                selfUserId = intent.getIntExtra("self_user_id", 0);
            }
            if (intent.hasExtra("chat_gold_price")) {
                chatGoldPrice = intent.getLongExtra("chat_gold_price", -1);
            }
            if (intent.hasExtra("text")) {
                mEditText = intent.getStringExtra("text");
            }
        }
    }

    @Override
    protected final void onIViewCreated() {
        mModel.setCallback(this);
        EventProxy.addEventListener(this, IMOutEventConstant.EVENT_USER_FREE_MSG);

        // 250dp converted to pixels is both the open-keyboard threshold and the argument passed
        // when reading the stored keyboard height.
        mDefaultHeight = DipPxConversion.dip2px(mView.onProvideActivity(), 250.0f);
        mKeyBordDefaultHeight = HelperUtil.App().getSoftKeyboardHeight(mDefaultHeight);
        // A negative price, such as -1, is shown as an empty label rather than a number;
        // onActiveInputView comes after, so the draft text is set before focus and the keyboard
        // are forced.
        mView.onReceivedParamsData(chatGoldPrice >= 0 ? String.valueOf(chatGoldPrice) : "", mEditText);
        mView.onActiveInputView(mDefaultHeight, mKeyBordDefaultHeight);
    }

    @Override
    protected void onIViewResumed() {
        super.onIViewResumed();
    }

    @Override
    protected void onIViewStopped() {
        super.onIViewStopped();
        // Each time the view stops, it is given the finish instruction.
        mView.onReceivedFinishInstructions();
    }

    @Override
    protected final void onIViewDestroyed() {
        // Matches the listener added in onIViewCreated, so free-message events stop reaching a
        // destroyed view.
        EventProxy.removeEventListener(IMOutEventConstant.EVENT_USER_FREE_MSG, this);
        super.onIViewDestroyed();
    }

    @Override
    public void sendMessage(String msgText) {
        IMManagerVideo.instance().getExtChat().sendTextMessage(UserDataManager.ins().getChatUserId(), selfUserId, msgText, mListener);
    }

    @Override
    public void callVideoChat() {
        // The call is started only when a conversation already exists for this target and self
        // pair; otherwise nothing happens and the window stays open.
        FragmentActivity activity = mView.onProvideActivity();
        if (activity != null) {
            Conversation conversation = IMManagerVideo.instance().getExtChat().get(UserDataManager.ins().getChatUserId(), selfUserId);
            if (conversation != null) {
                ChatVideoActivity.Companion.open(activity, AgoraRtcConfig.ChatVideoConfig.CHAT_VIDEO_CALL, conversation.getTargetUser());
                mView.onReceivedFinishInstructions();
            }
        }

    }

    @Override
    public void onNotify(Object oSender, int iEventId, Object... objArgs) {
        switch (iEventId) {
            // Uses the same negative-price-to-empty rule as onIViewCreated and goes through
            // onPostToUi before updating the label.
            case IMOutEventConstant.EVENT_USER_FREE_MSG:
                //刷新免费消息状态
                mView.onPostToUi(() -> mView.onReceivedFreeMsgState(chatGoldPrice >= 0 ? String.valueOf(chatGoldPrice) : ""));
                break;
        }
    }

}
