package com.video.chat.baseui.base;

import android.app.Activity;

import androidx.fragment.app.DialogFragment;

/**
 * Base of the app's dialog fragments.
 */
public class BaseDialogFragment extends DialogFragment {

    /**
     * An activity that is null or finishing must not start new screens.
     */
    protected final boolean checkRun(Activity activity) {
        // isFinishing() is already true from finish() on, before the activity is destroyed.
        return activity != null && !activity.isFinishing();
    }
}
