/*
 * A lazily created singleton that activities call from their lifecycle hooks. On resume it
 * restarts the shared ImageLoader, but only once that loader has been initialised. The pause and
 * save-state hooks do nothing.
 */
package com.video.chat.baseui.base;

import android.content.Context;
import android.os.Bundle;

import com.nostra13.universalimageloader.core.ImageLoader;

public class BaseActivityManager {

    private static volatile BaseActivityManager instance = null;

    public static BaseActivityManager getInstance() {
        if (instance == null) {
            synchronized (BaseActivityManager.class) {
                // The second null check under the class lock, together with the volatile field,
                // lets only one instance be created when threads race on the first call.
                if (instance == null) {
                    instance = new BaseActivityManager();
                }
            }
        }
        return instance;
    }

    protected void onResume(Context activity) {
        if (ImageLoader.getInstance().isInited()) {
            ImageLoader.getInstance().resume();
        }

    }

    protected void onPause(Context activity) {

    }

    protected void onSaveInstanceState(Bundle outState) {
    }

}
