/*
 * Supplies logout reasons from the app-wide HelperUtil configuration; the context argument is not
 * read and no callback is kept.
 */
package com.video.chat.controller.activity.user;

import android.content.Context;

import com.video.chat.module.config.ConfigInfo;
import com.video.chat.tool.helper.HelperUtil;

import java.util.List;

public class AccountLogOutModel implements AccountLogOutContract.IModel {
    @Override
    public void setCallback(IModelCallback callback) {

    }

    @Override
    public List<ConfigInfo> getReasonData(Context context) {
        return HelperUtil.App().getLogOut();
    }
}
