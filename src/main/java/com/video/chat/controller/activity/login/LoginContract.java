/*
 * Declares the login screen's MVP contract. The presenter is an abstract class with one action per
 * clickable control. The model only takes a callback, whose interface is empty. The view receives
 * changes to the agreement selection.
 */
package com.video.chat.controller.activity.login;

import com.video.chat.baseui.base.BaseActivity;
import com.video.chat.baseui.base.mvp.MVPFrameContract;

public interface LoginContract {

    abstract class IPresenter extends MVPFrameContract.IPresenter<IView, IModel> {
        public abstract void login();

        public abstract void toLookTerms();

        public abstract void toLookPrivacy();

        public abstract void toGoogleLogin();

        public abstract void onSelectViewClick();
    }

    interface IModel extends MVPFrameContract.IModel {

        void setCallback(IModelCallback modelCallback);

        interface IModelCallback {

        }
    }

    interface IView extends MVPFrameContract.IView<BaseActivity> {
        void onReceivedSelectedChanged(boolean selected);
    }
}
