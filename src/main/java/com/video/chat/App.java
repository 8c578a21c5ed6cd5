package com.video.chat;

import android.content.Intent;

import com.video.chat.controller.activity.login.LoginActivity;
import com.video.chat.data.base.BaseApplication;
import com.video.chat.module.im.IMOutEventConstant;
import com.video.chat.util.event.EventProxy;

/**
 * The application named in the manifest; all of its setup is in BaseApplication.
 */
public class App extends BaseApplication {

    /**
     * A forced logout (the server refused the token, or the account signed in elsewhere) opens the
     * login screen as the first screen of a new task; only the second says so in a dialog.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        // Registered once for the process. The same listener handles both logout events, and the
        // extra is true only for the forced one.
        EventProxy.addEventListener((sender, eventId, args) -> {
            Intent intent = new Intent(this, LoginActivity.class)
                    .putExtra("force_offline", eventId == IMOutEventConstant.EVENT_USER_FORCE_LOGOUT);
            // CLEAR_TASK together with NEW_TASK drops every activity of the task, so Back from the
            // login screen cannot return to a signed-in screen.
            intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
        }, IMOutEventConstant.EVENT_USER_LOGOUT, IMOutEventConstant.EVENT_USER_FORCE_LOGOUT);
    }
}
