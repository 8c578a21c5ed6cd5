/*
 * Declares the three roles of the chat screen's MVP split. The view receives display updates from
 * the presenter; the model loads the other user's information, keeps the saved input text and
 * stores local message pages; the presenter receives the user actions the activity forwards. Model
 * results for the user-information request come back through IModelCallback rather than as return
 * values.
 */
package com.video.chat.controller.activity.chat;

import android.content.Context;
import android.view.View;

import com.video.chat.baseui.base.BaseActivity;
import com.video.chat.baseui.base.mvp.MVPFrameContract;
import com.video.chat.data.entity.BaseUserEntity;
import com.video.chat.module.im.message.AbsConversationMessage;
import com.video.chat.module.im.message.PrivateAbstractMessage;
import com.video.chat.module.im.message.PrivateBurnReadMessage;
import com.video.chat.module.user.entity.UserInformationInfo;

import java.util.List;

public interface ChatDetailContract {

    /**
     * Every method is a push from presenter to screen; none returns data.
     */
    interface IView extends MVPFrameContract.IView<BaseActivity> {

        /**
         * The full information overload also sets prices and the online dot, while the
         * BaseUserEntity overload below only refreshes profile fields.
         */
        void onReceivedTargetUserInformation(UserInformationInfo targetUser);

        void onReceivedTargetUserInformation(BaseUserEntity targetUser);

        void onReceivedMessages(List<AbsConversationMessage> msgList, boolean hasMoreMsg);

        void onReceivedMoreMessages(List<AbsConversationMessage> msgList, boolean hasMoreMsg);

        /**
         * When promiseScrollDown is false, the view decides from the current scroll position
         * whether to follow the new message.
         */
        void onReceivedMessageInserted(PrivateAbstractMessage msg, boolean promiseScrollDown);

        void onReceivedMessageDeleted(PrivateAbstractMessage msg);

        void onReceivedMessageStatusUpdated(PrivateAbstractMessage msg);

        void onReceivedSavedTextChanged(String savedText);

        /**
         * showTip only controls the success toast; the visibility switch happens either way.
         */
        void onReceivedBlackStatusChanged(boolean isBlacked, boolean showTip);

        /**
         * softKeyboardHeight is applied as the list's bottom margin, so 0 removes the keyboard
         * space.
         */
        void onReceivedSoftKeyboardStatusChanged(int softKeyboardHeight, boolean scrollDown);

        void onReceivedClearMsgInput();

        /**
         * A negative price is shown as blank.
         */
        void onReceivedSendChatPrice(long msgSalary);

        void onReceivedSwitchTranslate(boolean isOpen, String sysLanguage);

        void onReceivedBuyBurnReadMsg(PrivateBurnReadMessage msg, int position);

        void onReceivedDestroyed();
    }

    /**
     * Holds the chat's local state: saved draft text, the loaded message pages and the
     * user-information request.
     */
    interface IModel extends MVPFrameContract.IModel {

        void setCallback(IModelCallback callback);

        void requestUserInformation(Context context, String targetUserId);

        String provideSavedText();

        void saveText(String savedText);

        /**
         * The send time of the oldest loaded message.
         */
        long provideOldestMessageSendTime();

        void appendOldLocalMessages(List<PrivateAbstractMessage> oldMessages);

        /**
         * Its boolean result reports on the append, and isSendText flags messages sent from the
         * text input.
         */
        boolean appendNewMessage(PrivateAbstractMessage message, boolean isSendText);

        void saveLocalMessages(List<PrivateAbstractMessage> messages);

        /**
         * Outcome of requestUserInformation: the loaded info on success, or an error code and
         * message on failure.
         */
        interface IModelCallback {

            void onRequestUserInformationSuccess(UserInformationInfo userInformationInfo);

            void onRequestUserInformationFail(int code, String msg);
        }
    }

    /**
     * An abstract class rather than an interface, so it can extend the base presenter type.
     */
    abstract class IPresenter extends MVPFrameContract.IPresenter<IView, IModel> {

        public abstract void onUserTitleClick();

        public abstract void onUserAvatarClick();

        public abstract void loadMorePrivateMessages();

        public abstract void updateMessageReadStatus(PrivateAbstractMessage msg);

        public abstract void onChatMoreClick();

        public abstract void onEnterAnchorDetail(BaseUserEntity userEntity);

        public abstract void onOpenCallVideoChat();

        public abstract void onOpenInputView();

        public abstract void onSendMessage();

        public abstract void onResendMessage(PrivateAbstractMessage msg);

        public abstract void onItemLinkClick(String link);

        public abstract void onMessageLongClick(PrivateAbstractMessage msg, View anchor);

        public abstract void translateText(PrivateAbstractMessage msg);

        public abstract void switchTranslate();

        public abstract void openRechargeNoDiscount();

        public abstract void buyBurnReadMsg(PrivateBurnReadMessage item, int position);

        public abstract void openBurnRead(PrivateBurnReadMessage item);

    }
}
