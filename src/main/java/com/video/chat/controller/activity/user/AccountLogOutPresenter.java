/*
 * Holds the selected logout reason and sends the account deletion request. On view creation it
 * loads the reasons from the model into the view, which preselects the first one back through
 * saveSelectReasonData. A successful request clears stored user data, shows a success toast and
 * opens the login screen as a fresh task; a failure only shows a toast.
 */
package com.video.chat.controller.activity.user;

import android.content.Intent;

import androidx.fragment.app.FragmentActivity;

import com.video.chat.controller.activity.login.LoginActivity;
import com.video.chat.data.user.UserDataManager;
import com.video.chat.module.user.UserData;
import com.yikt.tc.R;

public class AccountLogOutPresenter extends AccountLogOutContract.IPresenter implements AccountLogOutContract.IModel.IModelCallback {

    private String mReason;

    @Override
    protected final void onIViewCreated() {
        mModel.setCallback(this);
        mView.onReceiveReasonData(mModel.getReasonData(mView.onProvideActivity()));
    }

    @Override
    protected void onIViewResumed() {
        super.onIViewResumed();
    }

    @Override
    protected final void onIViewDestroyed() {
        super.onIViewDestroyed();
    }

    @Override
    public void saveSelectReasonData(String logoutType) {
        this.mReason = logoutType;
    }

    @Override
    public void logoOut() {
        // The stored reason is null if none was ever saved, for example when the reason list was
        // empty.
        new UserData().accountLogOut(mView.onProvideActivity(), mReason, new UserData.IAccountLogoutListener() {
            @Override
            public void onSuccess() {
                UserDataManager.ins().clear();
                mView.onReceivedToastNotify(R.string.str_operation_success);
                final FragmentActivity activity = mView.onProvideActivity();
                final Intent intent = new Intent();
                intent.setClass(activity, LoginActivity.class);
                //清除之前所有界面
                intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                mView.onReceivedOpenActivityInstructions(intent, true);
            }

            @Override
            public void onError(int errNo, String errMsg) {
                mView.onReceivedToastNotify(R.string.str_operation_fail);
            }
        });
    }
}
