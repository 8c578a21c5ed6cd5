/*
 * Takes a pending jump held in JumpModel's static fields and turns it into an incoming private
 * video call. open() starts this activity only when HomeActivity is on the activity stack, the
 * target is "app", the module is "video/chat" and there is exactly one param. initData runs the
 * same checks again and also requires that param to be a PrivateVideoCallStartMessage. It then
 * formats the salary strings and hands the call to CheckChatIdUtil, and it finishes as soon as
 * nothing qualifies.
 */
package com.video.chat.controller.activity.chatvideo;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.video.chat.baseui.base.BaseActivity;
import com.video.chat.controller.activity.home.HomeActivity;
import com.video.chat.module.agora.AgoraRtcConfig;
import com.video.chat.module.im.message.PrivateVideoCallStartMessage;
import com.video.chat.tool.JumpModel;
import com.video.chat.util.ActivityStack;
import com.video.chat.util.CheckChatIdUtil;
import com.yikt.tc.R;

public class VideoChatNotifyProcessActivity extends BaseActivity {
    @Override
    protected void receiveParam() {

    }

    @Override
    protected void initViews() {

    }

    @Override
    protected void initData() {
        // Stays false unless the call is handed off; the final check then finishes this screen,
        // which sets no content of its own.
        boolean jump = false;
        if (TextUtils.equals(JumpModel.TARGET, "app")
                && TextUtils.equals(JumpModel.MODULE, "video/chat")) {

            if (JumpModel.PARAMS != null && JumpModel.PARAMS.length == 1) {
                Object msg = JumpModel.PARAMS[0];
                if (msg instanceof PrivateVideoCallStartMessage) {
                    PrivateVideoCallStartMessage message = (PrivateVideoCallStartMessage) msg;
                    String videoSalary = "";
                    // A salary of zero or less leaves an empty string; a positive one is formatted
                    // together with its unit by the string resource.
                    if (message.getVideoSalary() > 0) {
                        videoSalary = getString(R.string.anchor_details_chat_salary, String.valueOf(message.getVideoSalary()), message.getVideoSalaryUnit());
                    }
                    String chatSalary = "";
                    if (message.getChatSalary() > 0) {
                        chatSalary = String.valueOf(message.getChatSalary());
                    }
                    CheckChatIdUtil chatIdUtil = new CheckChatIdUtil();
                    chatIdUtil.checkChatIdAvailable(VideoChatNotifyProcessActivity.this, AgoraRtcConfig.ChatVideoConfig.CHAT_VIDEO_RECEIVE, message.getSender(), message.getToken(),
                            message.getChatId(), videoSalary, chatSalary, message.getExpireAt(),
                            new CheckChatIdUtil.ICheckChatIdAvailableListener() {
                                @Override
                                public void onClose() {
                                    // The activity stays open until the checker reports that it
                                    // closed.
                                    finish();
                                }
                            });
                    // The pending jump is consumed only once the checker has been started.
                    JumpModel.clear();
                    jump = true;
                }
            }
        }

        if (!jump) finish();
    }

    public static void open(Context context) {
        // Without HomeActivity on the stack nothing is launched.
        if(!ActivityStack.isExist(HomeActivity.class)) return;

        // The do/while(false) lets a null context break out before any check or launch.
        do {
            if (context == null) break;
            if (TextUtils.equals(JumpModel.TARGET, "app")
                    && TextUtils.equals(JumpModel.MODULE, "video/chat")) {
                if (JumpModel.PARAMS != null && JumpModel.PARAMS.length == 1) {
                    Intent intent = new Intent(context, VideoChatNotifyProcessActivity.class);
                    context.startActivity(intent);
                }
            }
        } while (false);
    }
}
