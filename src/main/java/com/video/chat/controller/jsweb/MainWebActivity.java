/*
 * Opens the bridge web screen with the target URL in the "url" extra, and supplies
 * MainWebPresenter and MainWebModel, which reads that extra.
 */
package com.video.chat.controller.jsweb;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.webkit.URLUtil;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.yikt.tc.R;

public class MainWebActivity extends AbsJsBridgeWebActivity<MainWebPresenter, MainWebModel> {

    public static void openPage(Context context, String url) {
        // Only http and https URLs open the page; a null context also does nothing.
        if (context != null && URLUtil.isNetworkUrl(url)) {
            Intent intent = new Intent(context, MainWebActivity.class);
            intent.putExtra("url", url);
            try {
                // A context that is not an Activity needs FLAG_ACTIVITY_NEW_TASK to start an
                // activity, and it gets no transition override.
                if (!(context instanceof Activity)) {
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(intent);
                } else {
                    context.startActivity(intent);
                    ((Activity) context).overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
                }
            } catch (Exception e) {
            }
        }
    }
    /**
     * Starts the page for a result that is sent back to the fragment under requestCode; the URL is
     * not checked here, and a missing or finishing activity does nothing.
     */
    public static void openPage(Fragment fragment, String url, int requestCode) {
        if (fragment != null) {
            FragmentActivity activity = fragment.getActivity();
            if (activity != null && !activity.isFinishing()) {
                Intent intent = new Intent(fragment.getContext(), MainWebActivity.class);
                intent.putExtra("url", url);
                try {
                    activity.startActivityFromFragment(fragment, intent, requestCode);
                    activity.overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
                } catch (Exception e) {
                }
            }
        }
    }

    @NonNull
    @Override
    protected MainWebPresenter providePresenter() {
        return new MainWebPresenter();
    }

    @NonNull
    @Override
    protected MainWebModel provideModel() {
        return new MainWebModel();
    }

}
