/*
 * Splash screen. On a normal launch it waits one second, then opens LoginActivity when no user is
 * logged in. A logged-in user gets HomeActivity instead, or the intent IMPushUtil builds from the
 * launch intent. When relaunched with FLAG_ACTIVITY_BROUGHT_TO_FRONT, it passes the intent to
 * IMOfflinePushUtil for a logged-in user and finishes. If the app is in the background when the
 * delay ends, the intents wait in mDelayStartIntent until onRestart.
 */
package com.video.chat.controller.activity.logo;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import com.video.chat.controller.activity.home.HomeActivity;
import com.video.chat.controller.activity.login.LoginActivity;
import com.video.chat.controller.auth.AuthenticatorLoginActivity;
import com.video.chat.data.user.UserDataManager;
import com.video.chat.module.im.offline.IMOfflinePushUtil;
import com.video.chat.util.IMPushUtil;
import com.video.chat.util.SystemUtil;
import com.video.chat.util.sysbar.StatusBarUtil;
import com.yikt.tc.R;

public class LogoActivity extends AuthenticatorLoginActivity {
    private Intent mReceiveIntent;

    @Override
    public void receiveParam() {
        super.receiveParam();
        mReceiveIntent = getIntent();
        // A null intent or one without the brought-to-front flag takes the cold-start path.
        if (getIntent() == null || (getIntent().getFlags() & Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT) == 0) {
            // The no-argument Handler posts to the current thread's looper, so the step runs on
            // that thread one second later.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    onStepOfShowMainUI();
                }
            }, 1000);
        } else {
            if (UserDataManager.ins().isLogin()) {
                //热启动被系统返回
                IMOfflinePushUtil.fcmIntentIntercept(this, getIntent());
            }
            finish();
        }
    }

    @Override
    protected void initViews() {
        StatusBarUtil.setStatusBarMode(this, R.color.white, true);
        setContentView(R.layout.activity_logo);
    }

    @Override
    protected void initData() {

    }

    /**
     * Set only when the main intents were built while the app was in the background.
     */
    protected Intent[] mDelayStartIntent = null;

    @Override
    protected void onRestart() {
        super.onRestart();
        // On return to the foreground the deferred intents are started and the splash closes.
        if (mDelayStartIntent != null) {
            startActivities(mDelayStartIntent);
            finish();
        }
    }

    private Intent createMainIntent(Class<?> cls) {
        Intent intent = new Intent(this, cls);
        Bundle bundle = createMainIntentExtras();
        // The base createMainIntentExtras returns null, so no extras are added here.
        if (bundle != null) intent.putExtras(bundle);
        return intent;
    }

    private void onStepOfShowMainUI() {
        // If the activity is already closing when the delay ends, nothing is started.
        if (isFinishing()) return;

        Intent[] intents = null;
        if (!UserDataManager.ins().isLogin()) {
            intents = new Intent[]{
                    createMainIntent(LoginActivity.class),
            };
        } else {
            Intent intent = createMainIntent(HomeActivity.class);
            // SINGLE_TOP with CLEAR_TOP lets an existing HomeActivity be reused instead of
            // stacking a new one.
            intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.setAction(Intent.ACTION_MAIN);
            Intent hyperLinkIntent = IMPushUtil.IMHandleLaunchIntent(this, mReceiveIntent);
            // With no link intent from the launch intent, the plain home intent is used.
            if (hyperLinkIntent == null) {
                intents = new Intent[]{
                        intent
                };
            } else {
                // The link intent replaces the home intent entirely and carries this extra set to
                // 1.
                hyperLinkIntent.putExtra("hyper_link_always_open_main_page", 1);
                intents = new Intent[]{
                        hyperLinkIntent,
                };
            }
        }

        if (intents != null) {
            // In the background the start is deferred and the activity stays open for onRestart.
            if (SystemUtil.isAppBroughtToBackground(this)) {
                mDelayStartIntent = intents;
            } else {
                startActivities(intents);
                // The slide transition is applied to the activities just started.
                overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
                finish();
            }
        } else {
            finish();
        }
    }

    /**
     * Hook for extras on every main intent; it returns null here.
     */
    protected Bundle createMainIntentExtras() {
        return null;
    }

}
