/*
 * Declares the offline push setup contract. The factory returns an FCM-backed configurator only
 * when Google Play services report success. Otherwise, or if construction throws, it returns null,
 * so callers must null-check.
 */
package com.video.chat.module.im.offline;

import android.content.Context;

public interface IMOfflinePushConfigurator {

    static IMOfflinePushConfigurator getFlavourConfigurator(Context context){
        IMOfflinePushConfigurator configurator = null;
        try {
            if(FCMFlavourOfflinePushConfigurator.isGooglePlayAvailable(context)){
                configurator = new FCMFlavourOfflinePushConfigurator(context);
            }
        }catch (Exception e){}
        return configurator;
    }

    void configure(Context context, int uid, long buzId, String pushTopicOfFCM);

    void updateToken(String token);

    void cancel();
}
