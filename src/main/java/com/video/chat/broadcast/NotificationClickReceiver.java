/*
 * Turns a tapped push notification into an activity launch. onReceive passes the intent to
 * onNotificationClick, which Base64-decodes the intent's data string into JSON. getTargetIntent
 * then maps the "target" field through TargetType.look and the "url" field through PushType.look
 * to one of six destinations: a private chat, an official message screen, an incoming video call
 * screen, the home screen, an in-app web page or an external browser. When the app is not reported
 * as running, the home screen is started under the target in one startActivities call; otherwise
 * the target alone is started. A null JSON result, an unknown target or missing chat data ends
 * without launching anything.
 */
package com.video.chat.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.video.chat.controller.activity.chat.ChatDetailActivity;
import com.video.chat.controller.activity.chat.OfficialMessageActivity;
import com.video.chat.controller.activity.chatvideo.VideoChatNotifyProcessActivity;
import com.video.chat.controller.activity.home.HomeActivity;
import com.video.chat.controller.jsweb.MainWebActivity;
import com.video.chat.data.entity.BaseUserEntity;
import com.video.chat.module.im.IMConstant;
import com.video.chat.util.Base64Util;
import com.video.chat.util.JsonUtil;
import com.video.chat.util.LogUtil;
import com.video.chat.util.SystemUtil;

import java.lang.annotation.ElementType;
import java.lang.annotation.Target;

import org.json.JSONObject;

public class NotificationClickReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (context == null || intent == null) {
            return;
        }

        onNotificationClick(context, intent);
    }

    /**
     * 处理推送通知点击消息
     */
    private void onNotificationClick(Context context, Intent intent) {

        if (intent == null || context == null) {
            return;
        }

        // The payload travels as the intent's data string, and an empty one means there is nothing
        // to route.
        String origin = intent.getDataString();
        if (TextUtils.isEmpty(origin)) {
            return;
        }

        // The decoded text is expected to be JSON with keys such as target, url and data; a null
        // result stops here.
        JSONObject json = JsonUtil.getJSONObject(Base64Util.decode(origin));

        if (json == null) {
            return;
        }

        // The destination is resolved first because both branches below need it, and a null target
        // launches nothing in either branch.
        Intent targetIntent = getTargetIntent(context, json);
        // isAppRunning is checked against a fixed package name literal. When it reports false, the
        // target is only launched together with a home intent flagged NEW_TASK and
        // BROUGHT_TO_FRONT.
        if (!SystemUtil.isAppRunning(context, "com.yikt.tc") && targetIntent != null) {//启动首页的任务连接到启动目标页的任务里。(APP未启动的情况下，调用TargetIntent导致重启APP)
            Intent homePageIntent = new Intent(context, HomeActivity.class);
            homePageIntent.setFlags(
                    Intent.FLAG_ACTIVITY_NEW_TASK
                            | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
            homePageIntent.setAction(Intent.ACTION_MAIN);
            // startActivities treats the array as a back stack, so targetIntent ends up on top
            // with HomeActivity below it, and pressing back from the target lands on home.
            context.startActivities(new Intent[]{homePageIntent, targetIntent});
        } else {
            if (targetIntent != null) {
                // Starting from a receiver's non-activity context requires NEW_TASK; every branch
                // of getTargetIntent already sets it, so adding it again changes nothing.
                targetIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(targetIntent);
            }
        }
    }

    /**
     * 根据推送的参数信息获得目标页面的intent
     */
    private Intent getTargetIntent(Context context, JSONObject json) {
        if (json == null || context == null) {
            return null;
        }

        Intent target = null;

        String targetUrl = json.optString("url");
        String targetType = json.optString("target");
        // Matching is case-insensitive, e.g. "WebView" maps to WEB_VIEW (2); a missing or
        // unrecognised value gives null and aborts.
        Integer type = TargetType.look(targetType);
        if (type == null) {
            return null;
        }

        // type is an Integer, and comparing it with an int constant unboxes it; this only works
        // because null was returned just above.
        if (type == TargetType.APP) {
            // 推送的app内容为特定的App，可以通过app跳转: type=push_type
            int typeInt = PushType.look(targetUrl);
            if (typeInt == PushType.PRIVATE_CHAT) {
                // PRIVATE_CHAT，跳转私聊页面
                JSONObject msgData = json.optJSONObject("data");

                if (msgData == null) {
                    return null;
                }

                // The sender object is wrapped as a user entity. IMConstant.hasNaturalUserId on
                // its uid picks the chat detail screen, and any other uid gets the official
                // message screen.
                BaseUserEntity user = new BaseUserEntity(msgData.optJSONObject("sender"));
                if (IMConstant.hasNaturalUserId(user.getUid())) {
                    target = new Intent(context, ChatDetailActivity.class);
                } else {
                    target = new Intent(context, OfficialMessageActivity.class);
                }
                // Both screens receive the user under the "base_user_entity" extra. CLEAR_TOP
                // reuses an existing instance of the screen and removes the activities above it.
                target.putExtra("base_user_entity", user);
                target.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            } else if (typeInt == PushType.VIDEO_CHAT) {
                // 视频被叫，跳转到直接打开APP页面
                target = new Intent(context, VideoChatNotifyProcessActivity.class);
                target.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            } else if (typeInt == PushType.INVALID) {
                target = new Intent(context, HomeActivity.class);
                // CLEAR_TOP together with SINGLE_TOP brings an existing home instance forward
                // instead of creating a second one.
                target.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
            }
        } else {// 正常网页跳转，包括网页跳转和浏览器跳转
            Uri targetUri = null;
            // Both web branches need a parsed URL, so an empty url or a parse exception returns
            // null.
            if (!TextUtils.isEmpty(targetUrl)) {
                try {
                    targetUri = Uri.parse(targetUrl);
                } catch (Exception e) {
                    LogUtil.e("WebIntent", "targetUri is null");
                }
            }

            if (targetUri == null) {
                return null;
            }

            if (type == TargetType.WEB_VIEW) {// 网页跳转
                // A scheme-less value such as "page/1" builds no intent here, leaving target null.
                if (!TextUtils.isEmpty(targetUri.getScheme())) {
                    target = new Intent(context, MainWebActivity.class);
                    target.putExtra("url", targetUrl);
                    target.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                }
            } else if (type == TargetType.EXPLORER) {// 浏览器跳转
                if (!TextUtils.isEmpty(targetUri.getScheme())) {
                    // ACTION_VIEW with the URI lets the system choose an outside app, such as a
                    // browser, to open it.
                    target = new Intent(Intent.ACTION_VIEW, targetUri);
                    target.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                }
            }
        }

        // Null when the type matched but no branch built an intent, e.g. WEB_VIEW with a
        // scheme-less url.
        return target;
    }

    /**
    * 推送类型枚举
    *
    */
    public interface PushType {
        /**
         * The int constants act as an enumeration; look returns one of these three values and
         * never anything else.
         */
        int INVALID = 1; // 非法,打开APP
        int PRIVATE_CHAT= 2; // 私聊
        int VIDEO_CHAT = 3; // 被叫视频

        @Target({ElementType.FIELD, ElementType.METHOD, ElementType.PARAMETER, ElementType.LOCAL_VARIABLE})
        @interface PushTypeDef {}

        /**
         * Push Type
         * @param type {@link PushType#INVALID} or {@link PushType#PRIVATE_CHAT} or {@link #VIDEO_CHAT}
         */
        static String getValue(@PushTypeDef int type) {
            // Reverse of look: INVALID and any unlisted number map to "invalid".
            switch (type) {
                case PRIVATE_CHAT:
                    return "private_chat";
                case VIDEO_CHAT:
                    return "video_chat";
            }
            return "invalid";
        }

        /**
         * PushType name to PushType value
         */
        @PushTypeDef
        static int look(String type) {
            // Defaulting to INVALID means null, empty or unknown names, e.g. "call", all return 1,
            // which getTargetIntent routes to the home screen.
            int t = INVALID;
            if (!TextUtils.isEmpty(type)) {
                if ("private_chat".equalsIgnoreCase(type)) {
                    t = PRIVATE_CHAT;
                } else if ("video_chat".equalsIgnoreCase(type)) {
                    t = VIDEO_CHAT;
                }
            }
            return t;
        }
    }

    /**
    * 目标类型枚举
    *
    */
    public interface TargetType {
        int APP = 1; // Application 在APP内跳转
        int WEB_VIEW = 2; // WebView 应用主体中跳转
        int EXPLORER = 3; // 使用浏览器跳转

        @Target({ElementType.FIELD, ElementType.METHOD, ElementType.PARAMETER, ElementType.LOCAL_VARIABLE})
        @interface TargetDef {}

        /**
         * Target Type
         * @param type {@link TargetType#APP} or {@link #WEB_VIEW} or {@link #EXPLORER}
         */
        static String getValue(@TargetDef int type){
            // Numbers outside the three constants fall back to "webview", while look has no such
            // fallback.
            switch (type) {
                case APP:
                    return "app";
                case WEB_VIEW:
                    return "webview";
                case EXPLORER:
                    return "explorer";
            }
            return "webview";
        }

        /**
         * TargetType name to TargetType value
         */
        @TargetDef
        static Integer look(String type) {
            // Unlike PushType.look, this returns null for empty or unknown names, and
            // getTargetIntent treats null as "launch nothing".
            Integer t = null;
            if (TextUtils.isEmpty(type)) {
                return t;
            }
            if ("app".equalsIgnoreCase(type)) {
                t = APP;
            } else if ("webview".equalsIgnoreCase(type)) {
                t = WEB_VIEW;
            } else if ("explorer".equalsIgnoreCase(type)) {
                t = EXPLORER;
            }

            return t;
        }
    }
}
