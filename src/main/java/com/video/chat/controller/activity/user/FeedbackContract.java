/*
 * Defines the calls between the feedback screen, its presenter and its model. The model supplies
 * question categories, the view receives those categories and the path of a picked photo, and the
 * presenter stores the chosen category, starts photo selection and submits the text.
 */
package com.video.chat.controller.activity.user;

import android.content.Context;

import com.video.chat.baseui.base.BaseActivity;
import com.video.chat.baseui.base.mvp.MVPFrameContract;
import com.video.chat.module.config.ConfigInfo;

import java.util.List;

public interface FeedbackContract {

    interface IView extends MVPFrameContract.IView<BaseActivity> {
        void onReceiveQuestionData(List<ConfigInfo> result);

        void onReceivedSelectPhoto(String photoPath);
    }

    interface IModel extends MVPFrameContract.IModel {

        void setCallback(IModelCallback callback);

        List<ConfigInfo> getQuestionData(Context context);

        interface IModelCallback {
        }
    }

    abstract class IPresenter extends MVPFrameContract.IPresenter<IView, IModel> {

        public abstract void saveSelectQuestion(String questionType);

        public abstract void selectQuestionPhoto();

        public abstract void toSubmitFeedback(String content);
    }
}
