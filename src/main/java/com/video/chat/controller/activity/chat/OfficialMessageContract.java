/*
 * MVP contract for the official message screen. The view gets a full first page, older pages and
 * single inserted messages, and each page carries whether more messages can be loaded. The
 * presenter handles link taps and requests for older messages. The model declares callbacks for
 * appending, listing and saving messages, whose behavior is defined by the implementation.
 */
package com.video.chat.controller.activity.chat;

import com.video.chat.baseui.base.BaseActivity;
import com.video.chat.baseui.base.mvp.MVPFrameContract;
import com.video.chat.module.im.message.AbsConversationMessage;
import com.video.chat.module.im.message.PrivateAbstractMessage;

import java.util.List;

public interface OfficialMessageContract {

    interface IView extends MVPFrameContract.IView<BaseActivity> {

        void onReceivedMessages(List<AbsConversationMessage> absConversationMessageList, boolean hasMoreMessages);

        /**
         * When isAck is true, the view always scrolls to the bottom after inserting the message.
         */
        void onReceivedMessageInserted(PrivateAbstractMessage absConversationMessage, boolean isAck);

        void onReceivedMoreMessages(List<AbsConversationMessage> absConversationMessageList, boolean hasMoreMessages);

    }

    abstract class IPresenter extends MVPFrameContract.IPresenter<IView, IModel> {

        public abstract void onLinkClick(String linkUrl);

        public abstract void loadMoreOfficialMessages();


    }

    interface IModel extends MVPFrameContract.IModel {

        void setCallback(IModelCallback callback);

        /**
         * The isAck value here is the same flag the view later uses to force a scroll to the
         * bottom.
         */
        boolean appendNewMessage(PrivateAbstractMessage absConversationMessage, boolean isAck);

        long provideOldestMessageSendTime();

        void appendOldLocalMessages(List<PrivateAbstractMessage> messageList);

        void saveLocalMessages(List<PrivateAbstractMessage> messageList);

        interface IModelCallback {


        }
    }

}
