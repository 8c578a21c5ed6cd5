/*
 * An activity that receives link intents, hands their data URI to WebIntent for routing and then
 * finishes. onCreate and onNewIntent both lead to onResolveIntent. It first relaunches the intent
 * in a new task if FLAG_ACTIVITY_NEW_TASK is missing, then passes the URI string to onParseData.
 * onParseData builds a WebIntent whose interceptor gets target and login intents from
 * WebIntentCreator. When the builder holds no data and no HomeActivity exists, LogoActivity is
 * started instead. Animations are turned off on entry and on finish.
 */
package com.video.chat.controller.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.video.chat.baseui.base.BaseActivity;
import com.video.chat.controller.activity.home.HomeActivity;
import com.video.chat.controller.activity.logo.LogoActivity;
import com.video.chat.tool.web.WebIntent;
import com.video.chat.util.ActivityStack;
import com.video.chat.util.WebIntentCreator;

import org.json.JSONObject;

public class BrowserActivity extends BaseActivity {

    /**
     * Extra key whose presence alone, whatever its value, marks the data as not from a web link.
     */
    public static final String NONE_WEB_SCHEME = "BROWSER_HAS_NOT_WEB_SCHEME";

    /**
     * Without a context the intent is implicit and resolves by action alone. A null or
     * non-activity context also gets NEW_TASK, since starting from it needs a task.
     */
    public static Intent generateIntent(Context context) {
        Intent i;
        if (context != null) {
            i = new Intent(context, BrowserActivity.class);
            i.setAction(BROWSER_ACTIVITY_ACTION);
        } else {
            i = new Intent(BROWSER_ACTIVITY_ACTION);
        }
        if (!(context instanceof Activity)) {
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        return i;
    }

    public static String BROWSER_ACTIVITY_ACTION  = "com.videoChat2c.browser";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Called before super.onCreate so that no opening animation plays.
        overridePendingTransition(0, 0);
        super.onCreate(savedInstanceState);
        onResolveIntent(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        onResolveIntent(intent);
    }

    protected void onResolveIntent(Intent intent) {
        // Relaunch in a new task when the incoming intent was not started with one
        if (intent != null && (intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) == 0) {
            // The same intent is reused with NEW_TASK added, so the relaunched instance passes
            // this check and proceeds. finish comes first so that this instance does not stay on
            // the stack.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            finish();
            startActivity(intent);
            return;
        }

        // When this extra equals 1 and no web intent was shown, the home screen opens as a
        // fallback.
        boolean hyperLinkAlwaysOpenMainPage = intent != null && intent.getIntExtra("hyper_link_always_open_main_page", 0) == 1;
        boolean resolvedWebIntent = false;
        // An action is required, so an intent carrying data but no action is not parsed.
        if (intent != null && !TextUtils.isEmpty(intent.getAction())) {
            Uri uri = intent.getData();
            if (uri != null) {
                String data = uri.toString();
                // isWebScheme is true unless NONE_WEB_SCHEME is present, and it is passed to
                // setFromWebLink.
                boolean isWebScheme = !intent.hasExtra(NONE_WEB_SCHEME);
                resolvedWebIntent = onParseData(data, isWebScheme);
            }
        }

        if (!resolvedWebIntent) {
            if (hyperLinkAlwaysOpenMainPage) {
                startAppMainPage();
            }
        }

        // Every path finishes, so this activity does not remain after routing.
        finish();
    }

    private boolean onParseData(String data, boolean isWebScheme) {
        WebIntentCreator webIntentCreator = new WebIntentCreator(this);
        WebIntent.Builder builder = new WebIntent.Builder(this)
                .setFromWebLink(isWebScheme)
                .setHomePageActivityClass(HomeActivity.class)
                .setIntentInterceptor(new WebIntent.WebIntentInterceptor() {
                    @Override
                    public Intent buildIntent(String target, String className, JSONObject params) {
                        return webIntentCreator.getTargetIntent(target, className, params);
                    }

                    @Override
                    public Intent buildLoginIntent() {
                        return webIntentCreator.getLoginIntent();
                    }
                }).setData(data);

        // When the builder holds no data after setData, LogoActivity is started only if
        // HomeActivity is not on the activity stack, and false is returned.
        if (builder.getData() == null) {
            if (!ActivityStack.isExist(HomeActivity.class)) {
                startEnterActivity(new Intent(this, LogoActivity.class));
            }
        } else {
            // show returns a Boolean that may be null, and only an explicit true counts as
            // resolved.
            Boolean result = builder.build().show();
            if (result != null && result) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void finish() {
        super.finish();
        // Called after super.finish so that no closing animation plays.
        overridePendingTransition(0, 0);
    }

    private void startAppMainPage() {
        // No flags are added because this runs from an activity context.
        Intent i = new Intent(this, HomeActivity.class);
        startActivity(i);
    }

    @Override
    public void receiveParam() {

    }

    @Override
    public void initViews() {

    }

    @Override
    public void initData() {

    }
}
