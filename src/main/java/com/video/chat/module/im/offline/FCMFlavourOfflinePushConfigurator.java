/*
 * Gets an FCM token and registers it with the IM SDK's offline push config under a business id. It
 * also reports the token to PushManager as channel "fcm" and tags Firebase Analytics with the user
 * id and gender. mConfigureBuzId and mConfigureToken are shared by configure, updateToken and
 * cancel. updateToken registers with the IM SDK only after configure has stored a positive
 * business id. cancel resets that id.
 */
package com.video.chat.module.im.offline;

import android.content.Context;
import android.text.TextUtils;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseApp;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.messaging.FirebaseMessaging;
import com.tencent.imsdk.v2.V2TIMCallback;
import com.tencent.imsdk.v2.V2TIMManager;
import com.tencent.imsdk.v2.V2TIMOfflinePushConfig;
import com.tencent.imsdk.v2.V2TIMOfflinePushInfo;
import com.video.chat.AbsApp;
import com.video.chat.data.user.UserDataManager;
import com.video.chat.module.push.PushManager;
import com.video.chat.util.LogUtil;

public class FCMFlavourOfflinePushConfigurator implements IMOfflinePushConfigurator{

    /**
     * Only ConnectionResult.SUCCESS counts, so any other Play services status, or a null context,
     * gives false.
     */
    static boolean isGooglePlayAvailable(Context context) {
        if(null == context){
            return false;
        }
        return GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS;
    }

    public FCMFlavourOfflinePushConfigurator(Context context){
        // The default FirebaseApp must exist before FirebaseMessaging.getInstance() in initFCM can
        // return an instance.
        FirebaseApp.initializeApp(context);
    }

    /**
     * A value of -1 or less means not configured, and then updateToken and onInitGoogleFCMOfIM
     * skip the IM SDK.
     */
    private long mConfigureBuzId = -1;
    /**
     * Holds the last non-empty token from configure. cancel reuses it.
     */
    private String mConfigureToken = "";

    @Override
    public void configure(Context context, int uid, final long buzId, final String pushTopicOfFCM) {

        // This is stored before the async token request so the callback and onInitGoogleFCMOfIM
        // can read it.
        mConfigureBuzId = buzId;

        initFCM(new IInitFCMCallback() {
            @Override
            public void onInitComplete(final String token) {

                // A null or empty token ends here, so nothing is registered or reported.
                if(TextUtils.isEmpty(token)){
                    return;
                }

                mConfigureToken = token;

                // This checks the captured buzId. onInitGoogleFCMOfIM then sends the same pair
                // again, checking mConfigureBuzId instead. A cancel that runs before the callback
                // still lets this branch run but stops the second call.
                if(buzId > 0){
                    // 设置使用 fcm 推送通道方式
                    V2TIMOfflinePushInfo v2OfflinePushInfo = new V2TIMOfflinePushInfo();
                    v2OfflinePushInfo.disablePush(false);

                    V2TIMOfflinePushConfig v2OfflinePushConfig = new V2TIMOfflinePushConfig(mConfigureBuzId, mConfigureToken);
                    V2TIMManager.getOfflinePushManager().setOfflinePushConfig(v2OfflinePushConfig, new V2TIMCallback(){
                        @Override
                        public void onSuccess() {}
                        @Override
                        public void onError(int code, String desc) {}
                    });
                }

                onInitCompleteReport(token);

                onInitGoogleFCMOfIM(token);
            }
        }, pushTopicOfFCM);

        // The analytics step runs synchronously, usually before the token callback. A null context
        // skips only this step, not the token request.
        if(null != context) {
            FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(context);
            firebaseAnalytics.setUserId(String.valueOf(uid));
            firebaseAnalytics.setUserProperty("chatVideo_sex", String.valueOf(UserDataManager.ins().getGender()));
        }
    }

    /**
     * Returns false if any Firebase call throws. The token listener fires later, and only for a
     * successful task, so the callback may never run.
     */
    private boolean initFCM(final IInitFCMCallback initFCMCallback, String pushTopicOfFCM){
        boolean result = true;
        try {
            FirebaseMessaging firebaseMessaging = FirebaseMessaging.getInstance();

            firebaseMessaging.getToken().addOnCompleteListener(new OnCompleteListener<String>() {
                @Override
                public void onComplete(Task<String> task) {
                    if (!task.isSuccessful()) {
                        return;
                    }

                    String token = task.getResult();

                    if (null != initFCMCallback) {
                        initFCMCallback.onInitComplete(token);
                    }
                }
            });

            // Turns on automatic token generation if it is off.
            if(!firebaseMessaging.isAutoInitEnabled()){
                firebaseMessaging.setAutoInitEnabled(true);
            }

            // The topic subscription is skipped for a null or empty topic.
            if (!TextUtils.isEmpty(pushTopicOfFCM)) {
                firebaseMessaging.subscribeToTopic(pushTopicOfFCM);
            }
        } catch (Exception e) {
            result = false;
        }
        return result;
    }

    private void onInitGoogleFCMOfIM(String token){
        if(mConfigureBuzId > 0){
            // 设置使用 fcm 推送通道方式
            V2TIMOfflinePushConfig v2OfflinePushConfig = new V2TIMOfflinePushConfig(mConfigureBuzId, token);
            V2TIMManager.getOfflinePushManager().setOfflinePushConfig(v2OfflinePushConfig, new V2TIMCallback(){
                @Override
                public void onSuccess() {}
                @Override
                public void onError(int code, String desc) {}
            });
        }
    }

    private void onInitCompleteReport(String token){
        PushManager.bindPushToken(AbsApp.getContext(), "fcm", token);
    }

    @Override
    public void updateToken(final String token) {

        PushManager.bindPushToken(AbsApp.getContext(), "fcm", token);

        if(mConfigureBuzId > 0){
            V2TIMOfflinePushConfig v2OfflinePushConfig = new V2TIMOfflinePushConfig(mConfigureBuzId, token);
            V2TIMManager.getOfflinePushManager().setOfflinePushConfig(v2OfflinePushConfig, new V2TIMCallback(){
                @Override
                public void onSuccess() {}
                @Override
                public void onError(int code, String desc) {}
            });
        }
    }

    @Override
    public void cancel() {
        // The id is reset first, so the config sent below carries -1 with the last token from
        // configure.
        mConfigureBuzId = -1;

        V2TIMOfflinePushInfo v2OfflinePushInfo = new V2TIMOfflinePushInfo();
        v2OfflinePushInfo.disablePush(false);

        V2TIMOfflinePushConfig v2OfflinePushConfig = new V2TIMOfflinePushConfig(mConfigureBuzId, mConfigureToken);
        V2TIMManager.getOfflinePushManager().setOfflinePushConfig(v2OfflinePushConfig, new V2TIMCallback() {
            @Override
            public void onSuccess() {}
            @Override
            public void onError(int code, String desc) {}
        });
    }

    private void log(String message){
        LogUtil.d("IMVideoChat.FCM", message);
    }

    private void logE(String message){
        LogUtil.d("IMVideoChat.FCM", message);
    }

    /**
     * Called from initFCM only after getToken succeeds, with the possibly empty token result.
     */
    interface IInitFCMCallback{
       void onInitComplete(String token);
    }
}
