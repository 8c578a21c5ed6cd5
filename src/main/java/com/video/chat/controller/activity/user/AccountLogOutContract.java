/*
 * Defines the calls between the account deletion screen, its presenter and its model. The model
 * supplies the reason list from a context, the view receives that list, and the presenter keeps
 * the chosen reason type and performs the logout.
 */
package com.video.chat.controller.activity.user;

import android.content.Context;

import com.video.chat.baseui.base.BaseActivity;
import com.video.chat.baseui.base.mvp.MVPFrameContract;
import com.video.chat.module.config.ConfigInfo;

import java.util.List;

public interface AccountLogOutContract {

    interface IView extends MVPFrameContract.IView<BaseActivity> {

        void onReceiveReasonData(List<ConfigInfo> data);

    }

    interface IModel extends MVPFrameContract.IModel {

        void setCallback(IModelCallback callback);

        List<ConfigInfo> getReasonData(Context context);

        interface IModelCallback {
        }
    }

    abstract class IPresenter extends MVPFrameContract.IPresenter<IView, IModel> {

        public abstract void saveSelectReasonData(String logoutType);

        public abstract void logoOut();

    }
}
