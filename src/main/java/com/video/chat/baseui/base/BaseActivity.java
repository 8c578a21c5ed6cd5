/*
 * Base screen class that fixes the creation order, wraps activity starts, plays slide transitions
 * and can take over volume and headset keys. onCreate calls receiveParam, initViews and initData
 * in that order. onResume and onPause report to BaseActivityManager. onResume also cancels all
 * notifications and, when volume interception is on, caches an AudioManager that onPause drops and
 * onKeyDown uses. Each start helper catches launch failures and, unless the ignore flag applies,
 * wraps them in StartActivityException; an animation follows only a start that did not throw.
 */
package com.video.chat.baseui.base;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Window;
import android.view.WindowManager;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.video.chat.baseui.R;
import com.video.chat.baseui.tools.hint.dialog.DialogHint;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.Locale;

public abstract class BaseActivity extends FragmentActivity {

    /**
     * 忽略startActivity异常标记
     *
     * @Type boolean
     */
    public static final String VC_FLAG_IGNORE_START_ACTIVITY_EXCEPTION = "VC_FLAG_IGNORE_START_ACTIVITY_EXCEPTION";

    /**
     * Controls the right-to-left transition after onBackPressed; setDefaultTransitionAnim can turn
     * it off.
     */
    private boolean hasDefaultTransitionAnim = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // receiveParam runs first so initViews and initData can use the received parameters.
        receiveParam();
        initViews();
        initData();
    }

    /**
     * Nothing in this class clears the flag, so the screen stays on while this window is shown.
     */
    protected void setKeepScreenOn() {
        Window window = getWindow();
        if (window != null) {
            window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    public synchronized boolean onUserForceOffline(String userId) {
        return true;
    }

    protected boolean onLoginOut() {
        return false;
    }

    @Override
    public void onResume() {
        super.onResume();
        BaseActivityManager.getInstance().onResume(this);

        // cancelAll removes this app's shown notifications each time any subclass comes to the
        // foreground.
        checkNotification();
        // The AudioManager is fetched here and released in onPause, so volume interception works
        // only while the activity is resumed.
        checkInterceptMediaVolumeEnv(true);
    }

    @Override
    public void onPause() {
        super.onPause();
        BaseActivityManager.getInstance().onPause(this);

        checkInterceptMediaVolumeEnv(false);
    }

    @Override
    public void finish() {
        // The same call is made in onDestroy, so it also runs when the system destroys the
        // activity without finish.
        DialogHint.hideOwnDialog(this);
        super.finish();
    }

    @Override
    protected void onDestroy() {
        DialogHint.hideOwnDialog(this);

        // Exceptions from the framework's onDestroy are dropped, so this override does not throw.
        try {
            super.onDestroy();
        } catch (Exception e) {
        }
    }

    @Override
    public synchronized void onBackPressed() {
        // Returns early so that a repeated back press during closing neither pops again nor
        // replays the transition.
        if (isFinishing()) {
            return;
        }

        // An IllegalStateException from super, which FragmentActivity can raise after state is
        // saved, is dropped, and the transition below still runs.
        try {
            super.onBackPressed();
        } catch (IllegalStateException e) {
        }

        if (hasDefaultTransitionAnim) {
            animRightToLeft();
        }
    }

    public boolean isCloseSoftKeyboardInTouch(MotionEvent ev) {
        return true;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean hasIntercept = false;
        // Volume keys are handled only when interception is on; a true result consumes the key so
        // the system does not also change the volume.
        if (hasInterceptMediaVolume && (keyCode == KeyEvent.KEYCODE_VOLUME_UP || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN)) {
            hasIntercept = onInterceptMediaVolume(keyCode);
        }

        if (hasInterceptHeadsetHook) {
            switch (keyCode) {
                case KeyEvent.KEYCODE_HEADSETHOOK: // 耳机线控的通话键
                case KeyEvent.KEYCODE_MEDIA_PLAY: // 播放键
                case KeyEvent.KEYCODE_MEDIA_PAUSE: // 暂停键
                case KeyEvent.KEYCODE_MEDIA_CLOSE: // 关闭键
                case KeyEvent.KEYCODE_MEDIA_EJECT: // 弹出键
                case KeyEvent.KEYCODE_MEDIA_RECORD: // 录音键
                    // onInterceptHeadsetMedia returns true by default, so with the flag on these
                    // keys are consumed and never reach the superclass.
                    hasIntercept = onInterceptHeadsetMedia();
                    break;
            }
        }

        // Keys not consumed above get the normal handling.
        return hasIntercept ? true : super.onKeyDown(keyCode, event);
    }

    protected boolean onInterceptHeadsetMedia() {
        return true;
    }

    /**
     * Set by subclasses; onKeyDown checks them on each key press.
     */
    private boolean hasInterceptMediaVolume = false;
    private boolean hasInterceptHeadsetHook = false;
    /**
     * Weak references let the cached system services be cleared instead of being held by the
     * activity.
     */
    private WeakReference<AudioManager> mInterceptMediaAudioManager;
    private WeakReference<NotificationManager> mNotificationManager;

    protected final void setInterceptHeadsetMedia(boolean hasInterceptHeadsetHook) {
        this.hasInterceptHeadsetHook = hasInterceptHeadsetHook;
    }

    /**
     * Enable this before onResume, for example in onCreate; otherwise no AudioManager is cached
     * and volume keys pass through until the next resume.
     */
    protected final synchronized void setInterceptMediaVolume(boolean hasInterceptMediaVolume) {
        this.hasInterceptMediaVolume = hasInterceptMediaVolume;
    }

    /**
     * The parameter is true on resume and false on pause; with interception off nothing is fetched
     * or cleared.
     */
    private synchronized void checkInterceptMediaVolumeEnv(boolean hasInterceptMediaVolume) {
        if (!this.hasInterceptMediaVolume) {
            return;
        }

        if (hasInterceptMediaVolume) {
            // A new AudioManager is fetched only when none is cached or its weak reference was
            // cleared.
            if (mInterceptMediaAudioManager == null
                    || mInterceptMediaAudioManager.get() == null) {
                final AudioManager audioManager = getSystemServiceSafely(Context.AUDIO_SERVICE);
                if (audioManager != null) {
                    mInterceptMediaAudioManager = new WeakReference<>(audioManager);
                }
            }
        } else {
            if (mInterceptMediaAudioManager != null) {
                mInterceptMediaAudioManager.clear();
            }
            mInterceptMediaAudioManager = null;
        }
    }

    /**
     * Returns false, so the key goes to the system, when interception is off, no AudioManager is
     * cached, or the key is neither volume key.
     */
    protected synchronized boolean onInterceptMediaVolume(int keyCode) {
        if (!hasInterceptMediaVolume) {
            return false;
        }

        AudioManager audioManager = null;
        if (mInterceptMediaAudioManager != null) {
            audioManager = mInterceptMediaAudioManager.get();
        }

        if (audioManager == null) {
            return false;
        }

        boolean result = false;
        if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
            // From API 21 a device with fixed volume is left to the system; older versions lack
            // isVolumeFixed and always try.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                if (!audioManager.isVolumeFixed()) {
                    result = onInterceptMediaVolume(audioManager, true);
                }
            } else {
                result = onInterceptMediaVolume(audioManager, true);
            }
        } else if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                if (!audioManager.isVolumeFixed()) {
                    result = onInterceptMediaVolume(audioManager, false);
                }
            } else {
                result = onInterceptMediaVolume(audioManager, false);
            }
        }
        return result;
    }

    /**
     * Only in MODE_NORMAL is the music stream raised or lowered one step with the volume panel
     * shown. In other audio modes, such as a call, it returns false and the key goes to the
     * system.
     */
    private boolean onInterceptMediaVolume(AudioManager mgr, boolean raise) {
        if (mgr == null) {
            return false;
        }

        boolean result = false;
        try {
            int mode = mgr.getMode();
            if (mode == AudioManager.MODE_NORMAL) {
                if (raise) {
                    mgr.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_RAISE,
                            AudioManager.FLAG_SHOW_UI);
                } else {
                    mgr.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_LOWER,
                            AudioManager.FLAG_SHOW_UI);
                }

                result = true;
            }
        } catch (Exception e) {
        }
        return result;
    }

    /**
     * Returns the service cast to the caller's type, or null when the lookup throws; the cast is
     * unchecked, so a wrong target type fails at the caller's assignment.
     */
    public final <T> T getSystemServiceSafely(String name) {
        T service = null;
        try {
            service = (T) super.getSystemService(name);
        } catch (Exception e) {
        }

        return service != null ? service : null;
    }

    /**
     * Reuses the cached NotificationManager while its weak reference holds and fetches it again
     * otherwise; any exception is dropped so onResume carries on.
     */
    private synchronized void checkNotification() {
        try {
            NotificationManager notificationManager = null;
            if (mNotificationManager != null) {
                notificationManager = mNotificationManager.get();
            }

            if (notificationManager == null) {
                notificationManager = getSystemServiceSafely(Context.NOTIFICATION_SERVICE);
                if (notificationManager != null) {
                    mNotificationManager = new WeakReference<>(notificationManager);
                }
            }

            if (notificationManager != null) {
                notificationManager.cancelAll();
            }
        } catch (Exception e) {
        }
    }

    /**
     * Affects only the transition in onBackPressed; explicit animation calls are not affected.
     */
    protected void setDefaultTransitionAnim(boolean hasDefaultTransitionAnim) {
        this.hasDefaultTransitionAnim = hasDefaultTransitionAnim;
    }

    /**
     * 将结果递归转发给Fragment及其子Fragment
     */
    private void handleResult(final Fragment fragment, final int requestCode, final int resultCode,
                              final Intent data) {
        // Only the low 16 bits of the request code are passed on, e.g. 0x20007 becomes 7; children
        // get the same unmasked code and mask it in their own call.
        fragment.onActivityResult(requestCode & 0xffff, resultCode, data);
        // Walks the fragment tree depth first, each parent before its children, skipping null
        // entries.
        final List<Fragment> childFragments = fragment.getChildFragmentManager().getFragments();
        if (childFragments != null) {
            for (final Fragment childFragment : childFragments) {
                if (childFragment != null) {
                    handleResult(childFragment, requestCode, resultCode, data);
                }
            }
        }
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(newBase);
    }

    protected abstract void initData();

    /**
     * 启动一个activity
     *
     * @param intent
     * @see #startActivityWithoutTransition(Intent)
     */
    @Override
    public void startActivity(Intent intent) {
        // Routed through the two-argument overload, so the ignore flag and reporting also apply to
        // plain startActivity calls.
        startActivity(intent, null);
    }

    /**
     * A non-null Bundle decides alone; the intent extra is read only when the Bundle is null.
     */
    private boolean hasIgnoreStartActivityException(Intent intent, Bundle bundle) {
        if (bundle != null) {
            return bundle.getBoolean(VC_FLAG_IGNORE_START_ACTIVITY_EXCEPTION, false);
        } else if (intent != null) {
            return intent.getBooleanExtra(VC_FLAG_IGNORE_START_ACTIVITY_EXCEPTION, false);
        }
        return false;
    }

    /**
     * 启动一个activity
     *
     * @param intent
     * @param bundle
     */
    @Override
    public void startActivity(Intent intent, Bundle bundle) {
        try {
            super.startActivity(intent, bundle);
        } catch (Exception e) {
            // With the flag, the original exception reaches the caller; otherwise it is wrapped
            // and reported and the call returns normally.
            if (hasIgnoreStartActivityException(intent, bundle)) {
                throw e;
            }
            reportException(new StartActivityException(e, intent));
        }
    }

    /**
     * 启动一个activity且无切换动画
     *
     * @param intent
     * @see #startActivity(Intent)
     */
    public void startActivityWithoutTransition(Intent intent) {
        // Zero for both animation ids turns the transition off.
        startActivityWithTransition(intent, 0, 0);
    }

    public void startActivityWithTransition(Intent intent, int enterAnim, int exitAnim) {
        try {
            // Calls super directly, so the ignore flag is not checked and failures are always
            // reported.
            super.startActivity(intent, null);
            overridePendingTransition(enterAnim, exitAnim);
        } catch (Exception e) {
            reportException(new StartActivityException(e, intent));
        }
    }

    /**
     * 启动一个intent且需要返回结果，无切换动画
     *
     * @param cla
     * @param requestCode
     * @return
     * @see #startActivityForResultWithoutTransition(Intent, int)
     */
    protected boolean startActivityForResultWithoutTransition(Class<?> cla, int requestCode) {
        return startActivityForResultWithoutTransition(cla, null, requestCode);
    }

    protected boolean startActivityForResultWithoutTransition(Class<?> cla, Bundle bundle,
                                                              int requestCode) {
        Intent intent = new Intent(this, cla);
        if (bundle != null) {
            // putExtras copies the Bundle's entries into the intent.
            intent.putExtras(bundle);
        }

        return startActivityForResultWithoutTransition(intent, requestCode);
    }

    protected boolean startActivityForResultWithoutTransition(Intent intent, int requestCode) {
        return startActivityForResultWithTransition(intent, requestCode, 0, 0);
    }

    protected boolean startActivityForResultWithTransition(Intent intent, int requestCode, int enterAnim,
                                                           int exitAnim) {
        try {
            // True only when the start did not throw, so callers can react to a failed launch
            // through false.
            super.startActivityForResult(intent, requestCode);
            overridePendingTransition(enterAnim, exitAnim);
            return true;
        } catch (Exception e) {
            reportException(new StartActivityException(e, intent));
            return false;
        }
    }

    /**
     * 启动一个新的activity时use this function
     *
     * @param cla
     */
    protected void startEnterActivity(Class<?> cla) {
        startEnterActivity(cla, null);
    }

    /**
     * 页面跳转
     *
     * @param cla
     * @param bundle
     */
    protected void startEnterActivity(Class<?> cla, Bundle bundle) {
        Intent intent = new Intent(this, cla);
        if (bundle != null) {
            intent.putExtras(bundle);
        }
        startEnterActivity(intent);
    }

    public void startEnterActivity(Intent intent) {
        try {
            // The left-to-right slide is applied only after a start that did not throw.
            super.startActivity(intent, null);
            animLeftToRight();
        } catch (Exception e) {
            reportException(new StartActivityException(e, intent));
        }
    }

    protected void startEnterActivityForResult(Class<?> cla, int requestCode) {
        startEnterActivityForResult(cla, null, requestCode);
    }

    protected void startEnterActivityForResult(Class<?> cla, Bundle bundle, int requestCode) {
        final Intent intent = new Intent(this, cla);
        if (bundle != null) {
            intent.putExtras(bundle);
        }

        try {
            // The ignore flag is checked here, with the Bundle taking precedence over the intent
            // extras copied from it.
            startActivityForResult(intent, requestCode);
            animLeftToRight();
        } catch (Exception e) {
            if (hasIgnoreStartActivityException(intent, bundle)) {
                throw e;
            }
            reportException(new StartActivityException(e, intent));
        }
    }

    /**
     * use to back an activity use custom function
     *
     * @param intent
     */
    public void startBackActivity(Intent intent) {
        try {
            super.startActivity(intent, null);
            // Uses the same right-to-left slide as onBackPressed, so moving to this screen looks
            // like going back.
            animRightToLeft();
        } catch (Exception e) {
            reportException(new StartActivityException(e, intent));
        }
    }

    /**
     * overridePendingTransition affects only the transition of a start or finish made just before
     * it, which is why each helper calls these right after starting.
     */
    protected final void animLeftToRight() {
        overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
    }

    protected final void animRightToLeft() {
        overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
    }

    /**
     * 从下往上
     */
    protected final void animBottomToTop() {
        overridePendingTransition(R.anim.slide_in_from_bottom, R.anim.slide_out_to_top);
    }

    /**
     * Only the incoming screen slides in; the outgoing one uses slide_none.
     */
    protected final void animBottomToTopJustSelf() {
        overridePendingTransition(R.anim.slide_in_from_bottom2, R.anim.slide_none);
    }

    /**
     * 从上往下
     */
    public final void animTopToBottom() {
        overridePendingTransition(R.anim.slide_in_from_top, R.anim.slide_out_to_bottom);
    }

    /**
     * Only the outgoing screen slides down and out; the incoming one uses slide_none.
     */
    public final void animTopToBottomJustSelf() {
        overridePendingTransition(R.anim.slide_none, R.anim.slide_out_to_bottom2);
    }

    /**
     * Called first in onCreate, before initViews and initData.
     */
    protected abstract void receiveParam();

    protected abstract void initViews();

    /**
     * Receives each wrapped launch failure from the start helpers.
     */
    private void reportException(Exception e) {
    }

    static class StartActivityException extends Exception {
        StartActivityException(Exception e, final Intent intent) {
            // With an intent, the message names the action and the short component class and
            // prints Null for missing parts, e.g. "IntentAction:Null,IntentClass:Null" for an
            // empty intent. Without one, it reuses the cause's message or "No Exception Message".
            // The cause is kept in both cases.
            super(intent == null
                    ? (e.getMessage() == null
                    ? "No Exception Message" : e.getMessage())
                    : String.format(Locale.ENGLISH,
                    "IntentAction:%1$s,IntentClass:%2$s",
                    intent.getAction() == null
                            ? "Null" : intent.getAction(),
                    intent.getComponent() != null
                            ? intent.getComponent().getShortClassName() : "Null"), e);
        }
    }
}
