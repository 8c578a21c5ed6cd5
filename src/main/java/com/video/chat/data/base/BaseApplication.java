/*
 * Application base class that sets up SDKs and callbacks once per process: the main process gets
 * the full setup, and other processes get only crash reporting. onCreate decides which process it
 * is in. The main-process path registers a crash handler that restarts the app and feeds login
 * changes into BranchAnalysisModule. It also installs a VCSdk listener that turns incoming calls
 * and private messages into activity launches or notifications. JumpModel's static fields carry
 * the call message from those callbacks to the video chat screen. The login listener added during
 * setup is removed again in onTerminate.
 */
package com.video.chat.data.base;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import androidx.multidex.MultiDex;

import com.facebook.FacebookSdk;
import com.facebook.appevents.AppEventsLogger;
import com.image.ImageLoaderManager;
import com.tendcloud.tenddata.TCAgent;
import com.video.chat.AbsApp;
import com.video.chat.BranchAnalysisModule;
import com.video.chat.VCSdk;
import com.video.chat.analysis.BuglyManager;
import com.video.chat.baseui.tools.hint.dialog.DialogConfig;
import com.video.chat.baseui.tools.hint.dialog.DialogHintManager;
import com.video.chat.baseui.tools.hint.dialog.custom.CancelableConfig;
import com.video.chat.baseui.tools.hint.dialog.custom.UnCancelableConfig;
import com.video.chat.config.AppConfig;
import com.video.chat.controller.activity.chatvideo.VideoChatNotifyProcessActivity;
import com.video.chat.controller.activity.home.HomeActivity;
import com.video.chat.data.entity.BaseUserEntity;
import com.video.chat.data.user.UserDataManager;
import com.video.chat.module.config.ConfigData;
import com.video.chat.module.im.message.PrivateVideoCallStartMessage;
import com.video.chat.tool.CrashHandler;
import com.video.chat.tool.JumpModel;
import com.video.chat.util.ActivityStack;
import com.video.chat.util.IMPushUtil;
import com.video.chat.util.LogUtil;
import com.video.chat.util.NotifyUtils;
import com.video.chat.util.SystemUtil;
import com.video.chat.util.config.SDCardConfig;
import com.yikt.tc.R;

public abstract class BaseApplication extends AbsApp {

    private final static String TAG = "2CApplication";

    /**
     * True only when the current process name equals the fixed main-process name; onCreate sets it
     * once, and it picks the setup branch.
     */
    private boolean isMainProcess = false;

    @Override
    public void onCreate() {
        super.onCreate();
        // Setup runs only while getContext() still returns null, so the whole block is skipped
        // when a context is already present.
        if (getContext() == null) {
            this.isMainProcess = TextUtils.equals(SystemUtil.getProcessName(getApplicationContext()), "com.yikt.tc");
            // AppConfig is initialized before either branch because both branches read
            // AppConfig.isQaOrOnline().
            AppConfig.init();

            if (isMainProcess) {
                initContext();
                onInitializationWithoutPermission();
            } else {
                onUnInitializationWithoutPermission();
            }
        }
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
        // Pairs with the addLoginStatusListener call in the main-process setup, so UserDataManager
        // stops holding this listener.
        UserDataManager.ins().removeLoginStatusListener(mLoginStatusListener);
    }


    private void onUnInitializationWithoutPermission() {
        // Secondary processes get only Bugly's sub-process setup, with logging on for any build
        // that is not QA or online.
        final boolean isLog = !AppConfig.isQaOrOnline();
        final BuglyManager buglyManager = new BuglyManager();
        buglyManager.initSubProgress(this, isLog);
    }

    private void onInitializationWithoutPermission() {
        // The crash handler is registered before the analytics, SDK and UI setup below; after it
        // catches an exception it calls restartApp to relaunch the app.
        CrashHandler.getInstance().init(getContext(), "1.4.0", String.valueOf(6), "1.4.0.1", "google", new CrashHandler.ICrashHandlerListener() {

            @Override
            public void onAfterCaughtException() {
                restartApp();
            }
        });

        BranchAnalysisModule.ins().init(false, this, "google");
        // mLoginStatusListener is already non-null here because field initializers run when the
        // object is constructed, before onCreate.
        UserDataManager.ins().addLoginStatusListener(mLoginStatusListener);

        VCSdk.init(false, this, "VideoChat", "1.4.0", "google", 2, new VCSdk.VideoListener() {

            @Override
            public void onVideoCallStart(PrivateVideoCallStartMessage message) {
                if (message == null) {
                    return;
                }
                // Prefers the top activity from ActivityStack and falls back to the application
                // context; with neither, the call is dropped.
                Context context = ActivityStack.getTop();
                if (context == null)
                    context = AbsApp.getContext();
                if (null == context) {
                    return;
                }
                // The message goes into JumpModel's static fields before the activity is opened,
                // overwriting any earlier values.
                JumpModel.MODULE = "video/chat";
                JumpModel.TARGET = "app";
                JumpModel.PARAMS = new Object[]{message};
                VideoChatNotifyProcessActivity.open(context);
            }

            @Override
            public void onShowNotify(String title, String content, String params, String bigImageUrl) {
                NotifyUtils.onShowNotify(AbsApp.getContext(), title, content, params, null, content);
            }

            @Override
            public void onShowPrivateNotify(BaseUserEntity baseUserEntity, String bodyText, PrivateVideoCallStartMessage message) {
                // Computed before the argument checks; every notification below is shown only
                // while HomeActivity is on the activity stack.
                boolean isInHomeActive = ActivityStack.isExist(HomeActivity.class);
                if (null == baseUserEntity || TextUtils.isEmpty(bodyText)) {
                    return;
                }
                // A null message means a plain private chat; otherwise the notification uses the
                // call's push title, description and a video chat intent.
                if (message == null) {
                    if (isInHomeActive) {
                        NotifyUtils.showPrivateChatNotify(AbsApp.getContext(), baseUserEntity.getUid(), baseUserEntity.getNickname(), bodyText, IMPushUtil.buildPrivateChatIntentBase64(baseUserEntity));
                    }
                } else {
                    if (isInHomeActive) {
                        String salary = "";
                        // Salary text is built only for a positive rate: a rate of 30 formats the
                        // string resource with "30" and the message's unit, while 0 leaves it
                        // empty.
                        if (message.getVideoSalary() > 0) {
                            salary = getString(R.string.anchor_details_chat_salary, String.valueOf(message.getVideoSalary()), message.getVideoSalaryUnit());
                        }
                        NotifyUtils.showPrivateChatNotify(AbsApp.getContext(), baseUserEntity.getUid(), message.getPushTitle(), message.getPushDesc(), IMPushUtil.buildVideoChatIntentBase64(baseUserEntity, message.getChatId(), message.getToken(), salary, message.getExpireAt()));
                    }
                    // JumpModel is filled even when no notification is shown, so the call message
                    // is stored whether or not HomeActivity exists.
                    JumpModel.MODULE = "video/chat";
                    JumpModel.TARGET = "app";
                    JumpModel.PARAMS = new Object[]{message};
                }
            }
        });

        DialogHintManager.$()
                .configure(DialogConfig.Type.Cancelable, new CancelableConfig())
                .configure(DialogConfig.Type.UnCancelable, new UnCancelableConfig());
        ImageLoaderManager.initImageLoader(this, SDCardConfig.IMAGE_CACHE_ROOT);
        // Config results are only logged; neither success nor failure changes the rest of the
        // setup.
        new ConfigData().config(BaseApplication.this, new ConfigData.IOnConfigListener() {

            @Override
            public void onSuccess() {
                LogUtil.d("---------初始化config成功---");
            }

            @Override
            public void onError(int code, String text) {
                LogUtil.d("---------初始化config失败---");
            }
        }, false);

        // Bugly runs in debug mode for any build that is not QA or online.
        boolean debug = !AppConfig.isQaOrOnline();
        BuglyManager buglyManager = new BuglyManager();
        buglyManager.init(this, debug);

        // talkingdata 统计
        TCAgent.LOG_ON = false;  //设置为不打印日志
        TCAgent.init(this, "YOUR_TALKINGDATA_APP_ID", "YOUR_TALKINGDATA_CHANNEL_ID");
        TCAgent.setReportUncaughtExceptions(true);
        /**
         * Facebook 统计SDK
         */
        if (!FacebookSdk.isInitialized()) {// SDK 未初始化时才进行初始化
            FacebookSdk.setAutoInitEnabled(true);
            FacebookSdk.sdkInitialize(this.getApplicationContext());
        }
        // activateApp runs on every main-process start, whether or not the SDK was just
        // initialized above.
        AppEventsLogger.activateApp(this);
    }

    private final UserDataManager.UserLoginStatusListener mLoginStatusListener = new UserDataManager.UserLoginStatusListener() {
        @Override
        public void onLoginStatusChanged(boolean isLoggedIn, String userId) {
            LogUtil.d(TAG, "login status changed : login = " + isLoggedIn + " | userId = " + userId);

            if (isLoggedIn && null != userId && userId.length() > 0) {
                BranchAnalysisModule.ins().setUserId(userId);
            } else {
                BranchAnalysisModule.ins().logout();
            }
        }
    };

    @Override
    protected void handleVideoChatMessage() {
        Context context = ActivityStack.getTop();
        if (null == context) {
            context = getContext();
        }
        if (null != context) {
            VideoChatNotifyProcessActivity.open(context);
        }
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // MultiDex.install needs the attached base context, so it comes after
        // super.attachBaseContext.
        MultiDex.install(this);
    }

    public void restartApp() {
        // Without a launch intent for this package the method returns and no restart happens.
        Intent intent = getPackageManager().getLaunchIntentForPackage(getPackageName());
        if (null == intent) {
            return;
        }
        // These flags start the launch activity in a new task and clear the existing one.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        // Open activities and the app context are released before the new launch is started, and
        // the process is then ended with System.exit.
        ActivityStack.exit();
        super.releaseAppContext();
        startActivity(intent);
        System.exit(0);
        try {
            android.os.Process.killProcess(android.os.Process.myPid());
        } catch (Exception ignored) {
        }
    }
}
