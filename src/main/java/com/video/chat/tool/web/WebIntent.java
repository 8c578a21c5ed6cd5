/*
 * Turns a string from a web link or from app code into an Android Intent and starts it. Builder
 * collects the context, data string, interceptor and home page class. buildIntent first reads the
 * data as JSON (plain, base64, or after a scheme prefix) and asks the interceptor for an intent by
 * target; otherwise it falls back to an app-scheme link, a Play Store intent: URI, or a plain
 * ACTION_VIEW for a non-http URI with a scheme. show starts that intent when the user is logged
 * in, or the interceptor's login intent when not, and places a home page below it when none is in
 * ActivityStack.
 */
package com.video.chat.tool.web;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.FileUriExposedException;
import android.text.TextUtils;
import android.util.Base64;
import android.webkit.URLUtil;

import androidx.annotation.Nullable;
import androidx.annotation.StringDef;

import com.video.chat.data.user.UserDataManager;
import com.video.chat.util.ActivityStack;
import com.video.chat.util.JsonUtil;

import java.lang.annotation.ElementType;
import java.lang.annotation.Target;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

/**
 * Router的interceptor应用
 */
public class WebIntent {

    /**
     * Keys read from the parsed JSON: target picks the interceptor branch, url is passed to it,
     * and the whole object goes along as data.
     */
    public static final String KEY_TARGET = "target";
    public static final String KEY_URL = "url";
    public static final String KEY_DATA = "data";
    /**
     * 支持 WEB_SCHEME://WEB_HOST/XXX(JSON String 或其 base64) 的链接形式
     */
    private static final String WEB_HOST = "v1.host.example";
    private static final String WEB_SCHEME = "videoChat";
    /**
     * Data starting with this scheme and host counts as an app link only when setFromWebLink(true)
     * was set and the data did not yield a JSON object.
     */
    private static final Pattern SCHEME_APP_PATTERN = Pattern.compile("^twVideoChat://v4.host.example/", Pattern.CASE_INSENSITIVE);
    private static final Pattern SCHEME_WEB_PATTERN = Pattern.compile(String.format(Locale.ENGLISH, "^%1$s://%2$s[/?]"/*format*/,
            WEB_SCHEME/*%1$s*/,
            WEB_HOST/*%2$s*/
    ), Pattern.CASE_INSENSITIVE);
    private final Builder builder;

    private WebIntent(Builder builder) {
        this.builder = builder;
    }

    /**
     * Reflects the Builder flag, which only the app-link branch of buildIntent sets; it stays
     * false until show() has built an intent.
     */
    public boolean hasSupportLink() {
        return builder.hasSupportLink;
    }

    /**
     * Returns false when no intent can be built or, for a logged-out user, when the interceptor
     * gives no login intent. Returns true when the activity started and null when starting it
     * failed, so callers must check for null before unboxing.
     */
    public Boolean show() {
        Intent intent = builder.buildIntent();
        if (intent == null) {
            return false;
        }
        if (UserDataManager.ins().isLogin()) {
            //手机已登录且有登录的信息
            boolean show = show(intent);
            if (show) {
                return true;
            }
        } else {
            Intent loginIntent = builder.buildLoginIntent();
            if (loginIntent == null) {
                return false;
            }
            boolean loginShow = show(loginIntent);
            if (loginShow) {
                return true;
            }
        }
        return null;
    }

    /**
     * Starts the intent after first stacking a new home page under it when all three hold: a home
     * page class is set, no instance of exactly that class is in ActivityStack, and the target is
     * not marked as the home page itself. Any exception thrown while starting is reported as false
     * instead of being thrown.
     */
    private Boolean show(Intent intent) {
        boolean show = true;
        try {
            Class homePageClass = builder.homePageActivityClass;
            if (null != homePageClass && !ActivityStack.isExist(homePageClass) && !builder.isToHomePageActivity) {
                Intent homeIntent = new Intent(builder.context, homePageClass);
                // Starting an activity from a non-Activity context such as the Application needs
                // FLAG_ACTIVITY_NEW_TASK; the target intent keeps whatever flags buildIntent gave
                // it.
                if (!(builder.context instanceof Activity)) {
                    homeIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                }
                // Order matters: the home page goes below the target, so pressing back from the
                // target lands on it.
                builder.context.startActivities(new Intent[]{homeIntent, intent});
            } else {
                builder.context.startActivity(intent);
            }
        } catch (ActivityNotFoundException notEx) {
            show = false;
        } catch (Exception otherEx) {
            boolean canUseUri = true;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                if (otherEx instanceof FileUriExposedException) {
                    canUseUri = false;
                }
            }
            show = false;
        }
        return show;
    }

    /**
     * Supplied by the app to map a target, url and the full JSON object to an intent; a null
     * result makes show() return false.
     */
    public interface WebIntentInterceptor {
        @Nullable
        Intent buildIntent(@TargetType.TargetDef String target,
                           String url,
                           JSONObject data);

        /**
         * @return 跳转登陆页
         */
        Intent buildLoginIntent();
    }

    public interface TargetType {

        String TARGET_APP = "app";
        String TARGET_WEB_VIEW = "webview";
        String TARGET_EXPLORER = "explorer";

        @StringDef({TARGET_APP, TARGET_WEB_VIEW, TARGET_EXPLORER})
        @Target({ElementType.FIELD, ElementType.METHOD, ElementType.PARAMETER, ElementType.LOCAL_VARIABLE})
        @interface TargetDef {

        }
    }

    /**
     * build() keeps a reference to this Builder rather than a copy, so setter calls made
     * afterwards still change what show() does.
     */
    public static class Builder {
        private final Context context;
        private WebIntentInterceptor mIntentInterceptor;
        private Class homePageActivityClass;
        private String data;
        /**
         * When true, data must begin with the web scheme prefix to be read as JSON, and app links
         * are allowed. When false, data is read as bare JSON or as base64 JSON.
         */
        private boolean isFromWebLink = false;
        private boolean hasSupportLink = false;
        private boolean isToHomePageActivity = false;
        /**
         * @param context Dialog的context对象最好传入他的好Owner
         */
        public Builder(Context context) {
            this.context = context;
        }

        public Builder setFromWebLink(boolean fromWebLink) {
            isFromWebLink = fromWebLink;
            return this;
        }
        public Builder setToHomePageActivity(boolean isHomePage) {
            isToHomePageActivity = isHomePage;
            return this;
        }

        /**
         * @param intentInterceptor 拼接跳转意图接口
         */
        public Builder setIntentInterceptor(WebIntentInterceptor intentInterceptor) {
            mIntentInterceptor = intentInterceptor;
            return this;
        }

        public Builder setHomePageActivityClass(Class homePageActivityClass) {
            this.homePageActivityClass = homePageActivityClass;
            return this;
        }

        public WebIntent build() {
            return new WebIntent(this);
        }

        /**
         * Only web-link data is checked, and only at its start, because the app pattern is
         * anchored with ^.
         */
        private boolean hasSupportLink() {
            if (isFromWebLink) {
                if (!TextUtils.isEmpty(data)) {
                    //TODO 解析其他应用的Link
                    Matcher appMatch = SCHEME_APP_PATTERN.matcher(data);
                    return appMatch.find();
                }
            }
            return false;
        }

        public JSONObject getData() {
            String json;
            if (isFromWebLink) {
                if (!TextUtils.isEmpty(data)) {
                    Matcher webMatch = SCHEME_WEB_PATTERN.matcher(data);
                    if (webMatch.find()) {
                        json = webMatch.replaceFirst("");
                    } else {
                        json = null;
                    }
                } else {
                    json = null;
                }
            } else {
                json = data;
            }
            JSONObject object = null;
            if (!TextUtils.isEmpty(json)) {
                // 先按base64解码解析，失败时按原始JSON String解析
                try {
                    // Plain JSON can fail base64 decoding with IllegalArgumentException or decode
                    // to other bytes. In either case the finally block retries with the raw string
                    // whenever object is still null.
                    byte[] decode = Base64.decode(json, Base64.DEFAULT);
                    String decodeStr = new String(decode);
                    if (!TextUtils.isEmpty(decodeStr)) {
                        object = JsonUtil.getJSONObject(decodeStr);
                    }
                } catch (IllegalArgumentException illegalArgument) {

                } finally {
                    if (object == null) {
                        object = JsonUtil.getJSONObject(json);
                    }
                }
            }
            return object;
        }

        /**
         * @param data 可能包含三种情况
         *             1. json String
         *             2. base64(json String)
         *             3. scheme链接 + json String 或 base64(json String)
         * @return Builder
         */
        public Builder setData(String data) {
            this.data = data;
            return this;
        }

        /**
         * Tries three sources in order: JSON data with a non-empty target handed to the
         * interceptor, then an app link wrapped in ACTION_VIEW, then any non-http(s) URI with a
         * scheme. Returns null when the JSON has no target, when the interceptor is missing or
         * returns null, or when data is a network URL.
         */
        @Nullable
        private Intent buildIntent() {
            Intent intent = null;
            JSONObject object = getData();
            if (object != null) {
                String url = object.optString(KEY_URL);
                final String target = object.optString(KEY_TARGET);
                if (!TextUtils.isEmpty(target)) {
                    if (mIntentInterceptor != null) {
                        intent = mIntentInterceptor.buildIntent(target, url, object);
                    }
                    if (intent != null) {
                        // Only web-view targets that came from a web link get NEW_TASK here; other
                        // interceptor intents are started with the flags the interceptor set.
                        if (isFromWebLink) {
                            if (TargetType.TARGET_WEB_VIEW.equalsIgnoreCase(target)) {
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            }
                        }
                    }
                }
            } else if (hasSupportLink()) {
                hasSupportLink = true;
                Uri uri = null;
                try {
                    uri = Uri.parse(data);
                } catch (Exception ignored) {
                }
                if (uri != null) {
                    intent = new Intent();
                    intent.setAction(Intent.ACTION_VIEW);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.setData(uri);
                }
            } else {
                // URLUtil.isNetworkUrl is true for http and https URLs, and this branch builds
                // nothing for those. Other strings need a parsed scheme, such as market: or
                // intent:, to get a view intent.
                boolean isNetworkUrl = URLUtil.isNetworkUrl(data);
                if (!isNetworkUrl) {
                    Uri uri = null;
                    try {
                        uri = Uri.parse(data);
                    } catch (Exception ignored) {
                    }
                    if (uri != null && !TextUtils.isEmpty(uri.getScheme())) {
                        // An intent: URI pointing at a Play Store details page becomes the parsed
                        // intent; anything else falls back to a plain ACTION_VIEW of the URI.
                        intent = attemptBuildGooglePlayStoreIntent(uri);
                        if (intent == null) {
                            intent = new Intent(Intent.ACTION_VIEW, uri);
                        }
                        intent.addCategory(Intent.CATEGORY_DEFAULT);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    }
                }
            }
            return intent;
        }

        /**
         * Accepts only an intent scheme whose link query parameter is an http(s) URL starting with
         * the Play Store details prefix, and then parses the whole data string as an intent. Any
         * exception, for example from getQueryParameter on an opaque URI, leaves the result null.
         */
        private Intent attemptBuildGooglePlayStoreIntent(Uri uri) {
            Intent googlePlayStoreIntent = null;
            if (uri != null) {
                try {
                    String linkParam = uri.getQueryParameter("link");
                    if (TextUtils.equals(uri.getScheme(), "intent")
                            && URLUtil.isNetworkUrl(linkParam)
                            && (linkParam != null && linkParam
                            .startsWith("https://play.google.com/store/apps/details?id="))) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
                            googlePlayStoreIntent = Intent.parseUri(data,
                                    Intent.URI_INTENT_SCHEME);
                        } else {
                            googlePlayStoreIntent = Intent.getIntentOld(data);
                        }
                        // Clears the component, the selector and the four URI grant flags, so the
                        // parsed intent resolves only as a browsable view and carries no
                        // permission grants from the link.
                        if (googlePlayStoreIntent != null) {
                            googlePlayStoreIntent.addCategory(Intent.CATEGORY_BROWSABLE);
                            googlePlayStoreIntent.setComponent(null);
                            googlePlayStoreIntent.setSelector(null);
                            googlePlayStoreIntent.setFlags(googlePlayStoreIntent.getFlags()
                                    & ~(Intent.FLAG_GRANT_READ_URI_PERMISSION
                                    | Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                                    | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION
                                    | Intent.FLAG_GRANT_PREFIX_URI_PERMISSION));
                        }
                    }
                } catch (Exception ignored) {

                }
            }
            return googlePlayStoreIntent;
        }

        /**
         * Null when no interceptor is set, which makes show() return false for a logged-out user.
         */
        public Intent buildLoginIntent() {
            Intent intent = null;
            if (mIntentInterceptor != null) {
                intent = mIntentInterceptor.buildLoginIntent();
            }
            return intent;
        }
    }
}
