/*
 * MVP contract for the chat input window: IView lists the calls the presenter makes on the
 * activity, IPresenter lists the user actions the activity forwards, and IModel has only a
 * callback hook whose interface declares no methods.
 */
package com.video.chat.controller.activity.chat;

import com.video.chat.baseui.base.BaseActivity;
import com.video.chat.baseui.base.mvp.MVPFrameContract;

public interface EditChatInputContract {

    interface IView extends MVPFrameContract.IView<BaseActivity> {

        void onReceivedParamsData(String chatGoldPrice, String editText);

        /**
         * Gives the keyboard-open threshold and the expected keyboard height, both in pixels.
         */
        void onActiveInputView(int defaultHeight, int mKeyBordDefaultHeight);

        void onReceivedClearMsgInput();

        void onReceivedOpenRecharge();

        void onReceivedFreeMsgState(String chatGoldPrice);

    }

    abstract class IPresenter extends MVPFrameContract.IPresenter<IView, IModel> {

        public abstract void sendMessage(String msgText);

        public abstract void callVideoChat();

    }

    interface IModel extends MVPFrameContract.IModel {
        void setCallback(IModelCallback callback);

        interface IModelCallback {

        }
    }

}
