/*
 * Builds the Intent that a caller should start for a link target, or returns null when the target
 * cannot be mapped. The target type picks the builder: "app" reads deeplink JSON to open the home
 * screen or a chat screen, "webview" opens the in-app web screen with the path, and "explorer"
 * builds a VIEW intent and tries to aim it at a browser activity. Every builder uses the context
 * passed to the constructor. When that context is not an Activity, the in-app builders add
 * FLAG_ACTIVITY_NEW_TASK, because Android requires a new task to start an activity from a
 * non-Activity context.
 */
package com.video.chat.util;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.text.TextUtils;

import com.video.chat.controller.activity.chat.ChatDetailActivity;
import com.video.chat.controller.activity.chat.OfficialMessageActivity;
import com.video.chat.controller.activity.home.HomeActivity;
import com.video.chat.controller.activity.login.LoginActivity;
import com.video.chat.controller.jsweb.MainWebActivity;
import com.video.chat.data.entity.BaseUserEntity;
import com.video.chat.module.im.IMConstant;

import java.util.List;

import org.json.JSONObject;

public class WebIntentCreator {
    private static final String HOME_PAGE = "homepage";
    private static final String PRIVATE_CHAT = "private/chat";
    /**
     * Used to build explicit intents and to reach the PackageManager; whether it is an Activity
     * decides if NEW_TASK is added for in-app screens.
     */
    private final Context mContext;

    public WebIntentCreator(Context context) {
        mContext = context;
    }

    /**
     * 目标路径有三种形式，
     * app - 以Activity的方式加载目标路径，使用于APP内部路径
     * webview - 以Activity的方式加载目标路径的网页
     * explorer - 直接跳转浏览器打开目标路径
     */
    public Intent getTargetIntent(String targetType, String path, JSONObject deeplinkData) {
        // Stays null for an unknown target type, or for a webview or explorer target whose path is
        // empty or failed to parse, so callers must check for null.
        Intent intent = null;
        if (TextUtils.equals(targetType, "app")) {
            intent = getAppTargetIntent(path, deeplinkData);

        } else {
            Uri uri = null;
            if (!TextUtils.isEmpty(path)) {
                try {
                    // The path is parsed only to check it and to feed the explorer intent; the
                    // webview branch passes the original string on.
                    uri = Uri.parse(path);
                } catch (Exception ignored) {
                }
            }

            if (uri != null) {
                if (TextUtils.equals(targetType, "webview")) {
                    intent = getWebTargetIntent(path);

                } else if (TextUtils.equals(targetType, "explorer")) {
                    intent = createExplorerIntent(mContext, uri);

                }
            }
        }

        return intent;
    }

    /**
     * Returns null when the path is empty or deeplinkData is null, even for "homepage", which
     * never reads the JSON.
     */
    private Intent getAppTargetIntent(String path, JSONObject deeplinkData) {
        Intent intent = null;
        if (TextUtils.isEmpty(path) || deeplinkData == null) {
            return intent;
        }

        try {
            // Matching ignores case, so "HomePage" or "PRIVATE/CHAT" also match.
            if (HOME_PAGE.equalsIgnoreCase(path)) {
                intent = new Intent(mContext, HomeActivity.class);

            } else if (PRIVATE_CHAT.equalsIgnoreCase(path)) {
                // Expects the shape {"data":{"sender":{...}}}; if any level is missing, the method
                // returns null.
                JSONObject data = deeplinkData.optJSONObject("data");
                if (data != null) {
                    JSONObject sender = data.optJSONObject("sender");
                    if (sender != null) {
                        final BaseUserEntity entity = new BaseUserEntity(sender);
                        // The sender's uid picks the screen: ChatDetailActivity when
                        // IMConstant.hasNaturalUserId is true, OfficialMessageActivity otherwise.
                        if (IMConstant.hasNaturalUserId(entity.getUid())) {
                            intent = new Intent(mContext, ChatDetailActivity.class);

                        } else {
                            intent = new Intent(mContext, OfficialMessageActivity.class);
                        }

                        // Both chat screens receive the same entity under the extra key
                        // "base_user_entity".
                        intent.putExtra("base_user_entity", entity);
                    }
                }
            }
        } catch (Exception e) {
            // Exceptions, such as one from building the entity, are only logged; intent stays null
            // if the exception came before it was assigned.
            LogUtil.d("WebIntent", "----超链参数缺失");
        }

        if (intent != null) {
            if (!(mContext instanceof Activity)) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
        }
        return intent;
    }

    private Intent getWebTargetIntent(String path) {
        Intent intent = new Intent(mContext, MainWebActivity.class);
        intent.putExtra("url", path);
        if (!(mContext instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        return intent;
    }

    private Intent createExplorerIntent(Context context, Uri targetUri) {
        // An implicit VIEW intent with the DEFAULT and BROWSABLE categories, so the query below
        // lists only activities that accept a browsable link for this URI.
        Intent intent = new Intent(Intent.ACTION_VIEW, targetUri);
        intent.setData(targetUri);
        intent.addCategory("android.intent.category.DEFAULT");
        intent.addCategory("android.intent.category.BROWSABLE");

        PackageManager manager = context.getPackageManager();
        if (manager != null) {
            List<ResolveInfo> browsers = manager.queryIntentActivities(intent, 0);
            // With no handler found, the generic intent is still returned, with NEW_TASK added.
            if (CollectionUtil.isEmpty(browsers)) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            } else {
                // Only the first 10 handlers are inspected; with 14 handlers, indices 0 to 9 are
                // checked.
                int count = Math.min(browsers.size(), 10);
                for (int i = 0; i < count; i++) {
                    ResolveInfo info = browsers.get(i);
                    if (info == null || info.activityInfo == null
                            || TextUtils.isEmpty(info.activityInfo.name)) {
                        continue;
                    }

                    String activityName = info.activityInfo.name;
                    //查看浏览器标识，Chrome=com.android.chrome
                    String packageName = info.activityInfo.packageName;
                    // The first handler in list order wins if its package is com.android.chrome or
                    // its activity name contains "Browser" (case-sensitive).
                    if (TextUtils.equals(packageName, "com.android.chrome")
                            || activityName.contains("Browser")) {
                        // keep the generic VIEW intent as fallback when the package has no launch intent
                        Intent launchIntent = manager.getLaunchIntentForPackage(packageName);
                        if (launchIntent == null) {
                            // A matching package with no launch intent is skipped and the scan
                            // goes on to later handlers.
                            continue;
                        }
                        // The package's launch intent becomes the base and is retargeted below.
                        // The action becomes VIEW, BROWSABLE is added, an explicit component is
                        // set and the data is the target URI, so the link opens in that browser
                        // activity without a chooser.
                        intent = launchIntent;

                        //查看对应的activity组件
                        ComponentName componentName = new ComponentName(packageName, activityName);
                        intent.setAction(Intent.ACTION_VIEW);
                        intent.addCategory(Intent.CATEGORY_BROWSABLE);
                        intent.setComponent(componentName);
                        intent.setData(targetUri);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                        return intent;
                    }
                }
                // No browser matched among the inspected handlers, so the generic VIEW intent is
                // returned and the system picks the handler.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
        }

        // Reached with the generic intent and no NEW_TASK flag only when getPackageManager
        // returned null.
        return intent;
    }

    /**
     * Always adds NEW_TASK, whatever kind of context was given.
     */
    public Intent getLoginIntent() {
        Intent intent = new Intent(mContext, LoginActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent;
    }
}
