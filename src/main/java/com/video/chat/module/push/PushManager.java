/*
 * Sets up the app's two notification channels and registers the device push token with the server.
 * On API 26 and later, init creates the CHAT and DEFAULT channels. NotifyChannelType supplies the
 * channel ids that NotificationHelper posts on, so init has to run before those posts for them to
 * show. bindPushToken sends a token to the server when a user is logged in, and stores it in
 * UserDataManager after a successful reply.
 */
package com.video.chat.module.push;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;

import androidx.annotation.IntDef;
import androidx.annotation.RequiresApi;
import androidx.annotation.StringDef;

import com.video.chat.core.network.OwnRequest;
import com.video.chat.data.user.UserDataManager;
import com.video.chat.manager.R;
import com.video.chat.util.LogUtil;
import com.video.http.httpenum.HttpMethodEnum;
import com.video.http.httpenum.HttpRequestLoadingEnum;

import java.lang.annotation.ElementType;
import java.lang.annotation.Target;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONObject;

public class PushManager {
    /**
     * Vendor names sent as the vendor parameter; the values are kept lowercase.
     */
    public interface PushType {
        /**
         * 推送商 全部为小写
         */
        String VENDOR_FCM = "fcm";

        @Target({ElementType.FIELD, ElementType.METHOD, ElementType.PARAMETER, ElementType.LOCAL_VARIABLE})
        @StringDef({PushType.VENDOR_FCM})
        @interface VendorDef {
        }
    }

    public interface NotifyChannelType {
        int CHAT = 1;
        int DEFAULT = 2;


        @Target({ElementType.FIELD, ElementType.METHOD, ElementType.PARAMETER, ElementType.LOCAL_VARIABLE})
        @IntDef({NotifyChannelType.CHAT, NotifyChannelType.DEFAULT})
        @interface NotifyChannelTypeDef {
        }

        static String getChannelId(@NotifyChannelTypeDef int channelType) {
            // Any value other than CHAT maps to DEFAULT; CHAT gives "1.0_CHAT" and DEFAULT gives
            // "1.0_DEFAULT".
            String typeName = channelType == CHAT ? "CHAT" : "DEFAULT";
            // Locale.ENGLISH keeps the id the same whatever the device locale, since the id used
            // to create a channel must match the id used when posting to it.
            return String.format(Locale.ENGLISH, "1.0_%1$s", typeName);
        }

        /**
         * Returns null when context is null, and a null name makes createNotificationChannel skip
         * the channel.
         */
        static String getChannelName(Context context, @NotifyChannelTypeDef int channelType) {
            String chanelName = null;
            if (context != null) {
                int typeNameResId = channelType == CHAT ? R.string.notify_chanel_type_name_chat : R.string.notify_chanel_type_name_default;
                chanelName = context.getApplicationContext().getString(typeNameResId);
            }
            return chanelName;
        }
    }

    private static final int MSG_WRITE_LOG = 1;

    private static void initNotificationChannel(Context applicationContext) {
        if (applicationContext == null) return;
        // Channels exist only from API 26, so older devices need no setup.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;

        Object notificationManager = applicationContext.getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager != null) {
            // CHAT gets high importance and DEFAULT gets default importance; both are created
            // without sound.
            NotificationManager manager = ((NotificationManager) notificationManager);
            //聊天
            createNotificationChannel(applicationContext, manager, NotifyChannelType.CHAT, NotificationManager.IMPORTANCE_HIGH, null);
            //通用
            createNotificationChannel(applicationContext, manager, NotifyChannelType.DEFAULT, NotificationManager.IMPORTANCE_DEFAULT, null);
        }
    }


    /**
     * Builds a channel with lights and vibration off. A null pushSound mutes it; otherwise that
     * sound plays with the default notification audio attributes. Android keeps the settings of a
     * channel that already exists, so changing the importance or sound here does not alter a
     * channel already created under the same id. Errors from the manager are swallowed.
     */
    @RequiresApi(api = Build.VERSION_CODES.O)
    private static void createNotificationChannel(Context appContext,
                                                  NotificationManager manager,
                                                  @NotifyChannelType.NotifyChannelTypeDef int channelType,
                                                  int importance,
                                                  Uri pushSound) {
        String channelId = NotifyChannelType.getChannelId(channelType);
        String channelName = NotifyChannelType.getChannelName(appContext, channelType);
        if (manager != null
                && !TextUtils.isEmpty(channelId)
                && !TextUtils.isEmpty(channelName)) {
            NotificationChannel channel = new NotificationChannel(channelId, channelName, importance);
            channel.enableLights(false);
            channel.enableVibration(false);
            if (pushSound == null) channel.setSound(null, null);
            else channel.setSound(pushSound, Notification.AUDIO_ATTRIBUTES_DEFAULT);
            try {
                manager.createNotificationChannel(channel);
            } catch (Exception ignore) {
            }
        }
    }


    /**
     * Returns without doing anything when the context or its application context is null;
     * otherwise creates the notification channels.
     */
    public static void init(final Context context) {
        if (context == null) {
            return;
        }
        if (context.getApplicationContext() == null) {
            return;
        }
        initNotificationChannel(context);

    }

    /**
     * 绑定推送 token
     *
     * @param type  {@link PushManager.PushType.VendorDef}
     * @param token push token
     */
    public static void bindPushToken(final Context context, @PushManager.PushType.VendorDef final String type, final String token) {
        // Skipped when there is no context or no token, when no user is logged in, or when
        // hasPushTokenNew returns true for this token.
        if (context == null) {
            return;
        }
        if (TextUtils.isEmpty(token)) {
            return;
        }
        if (!UserDataManager.ins().isLogin()) {
            return;
        }
        if (UserDataManager.ins().hasPushTokenNew(token)) {
            return;
        }

        // The body holds the vendor, the device fixed to android, and the token. It is sent as a
        // POST to /api/push/register with no toast and HTTP_LOADING_NONE.
        final HashMap<String, String> param = new HashMap<>();
        param.put("vendor", type);
        param.put("device", "android");
        param.put("token", token);

       OwnRequest request = new OwnRequest.OwnRequestBuilder(context, new OwnRequest.OwnRequestCallback<Object>() {
           @Override
           protected void onRequestStart() {
           }

           @Override
           protected void onRequestSuccess(Object data) {
               // The token is stored only after the server accepts it; a failure leaves the stored
               // value as it was.
               UserDataManager.ins().setPushToken(token);
           }

           @Override
           protected void onRequestFailed(int code, String message) {
           }

           @Override
           protected Object onParseData(JSONObject jsonObject) {
               // A non-null JSON body yields a placeholder object, because the app reads no data
               // from the reply.
               if(jsonObject != null) {
                   LogUtil.d("PUSH", type + "绑定成功");
                   return new Object();
               }
               return null;
           }
       }).param(param)
               .isShowToast(false)
               .httpRequestLoadingEnum(HttpRequestLoadingEnum.HTTP_LOADING_NONE)
               .interfaceName("/api/push/register")
               .httpMethodEnum(HttpMethodEnum.POST)
               .buildOwn();
           request.enqueue();
    }
}
