/*
 * Supplies the page URL from the intent's "url" extra, or "" for a null intent, and one shared
 * header map that starts empty.
 */
package com.video.chat.controller.jsweb;

import android.content.Intent;

import java.util.HashMap;
import java.util.Map;

public class MainWebModel extends AbsJsBridgeWebModel {
    private Map<String, String> mHeaders;

    @Override
    public Map<String, String> provideHeaders(String url) {
        // Created on first use and returned every time, so changes a caller makes persist for
        // later URLs.
        if (mHeaders == null) {
            mHeaders = new HashMap<>();
        }
        return mHeaders;
    }

    @Override
    public void buildWebUrl(Intent intent) {
        callbackBuildUrlSucceed(intent != null ? intent.getStringExtra("url") : "");
    }
}
