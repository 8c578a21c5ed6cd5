/*
 * Builds a dialog fragment whose subclasses supply the style, theme, fragment tag and root view,
 * and which is shown only through an activity held by a weak reference. The root view is inflated
 * once and reused when the fragment recreates its view; on restore from saved state the dialog
 * closes itself instead. Attach and detach events of that root are fanned out to weakly held
 * listeners. Helpers for status bar, title view and navigation bar work on the live dialog window,
 * so they only act after the dialog has been created.
 */
package com.video.chat.baseui.base.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.view.Display;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.Window;
import android.view.WindowManager;

import androidx.fragment.app.FragmentActivity;

import com.video.chat.baseui.base.BaseDialogFragment;
import com.video.chat.baseui.tools.hint.dialog.DialogHint;

import java.lang.ref.WeakReference;
import java.util.Iterator;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * 在BaseDialogFragment的基础上，实现了DialogHint.BizarreTypeDialog等接口。
 */
public abstract class BaseDialogFragmentBizarreTypeDialog extends BaseDialogFragment implements DialogHint.BizarreTypeDialog, DialogHint.Able2ListenViewAttachWindowStatusDialog {

    /**
     * Static caches shared by every instance; -1 means not yet read, and stays -1 when the system
     * dimension lookup fails, so the next call retries.
     */
    private static int mStatusBarHeight = -1;
    private static int mNavigationBarHeight = -1;
    /**
     * Weak so that a dialog kept alive longer than its activity does not hold that activity;
     * show() and provideActivity() yield nothing once it is collected.
     */
    private WeakReference<FragmentActivity> mActivity;

    /**
     * Kept across view recreation; onCreateView reuses it instead of inflating again.
     */
    private View mRoot;
    /**
     * Tracks only calls made through show() and dismiss(); it is not updated when the system or
     * the user closes the dialog another way.
     */
    private boolean isShowing;

    public BaseDialogFragmentBizarreTypeDialog() {
        // Runs during construction, before subclass field initializers, so implementations should
        // return constants rather than subclass fields.
        this.setStyle(provideDialogFragmentStyle(),provideThemeStyle());
        this.setCancelable(true);
    }

    /**
     * 设置依附的Activity.
     *
     * @param activity
     */
    public final void setDependentActivity(FragmentActivity activity) {
        mActivity = new WeakReference<>(activity);
    }

    /**
     * 挑一个你喜欢的style
     *
     * @see #STYLE_NORMAL
     * @see #STYLE_NO_TITLE
     * @see #STYLE_NO_FRAME
     * @see #STYLE_NO_INPUT
     */
    protected abstract int provideDialogFragmentStyle();

    /**
     * 挑一个你喜欢的theme
     */
    protected abstract int provideThemeStyle();

    /**
     * 提供用于 DialogFragment 推拉栈的 tag
     */
    protected abstract String provideTag();

    /**
     * Weak references let listeners be collected without unregistering; the iterator of this queue
     * is weakly consistent, so listeners can be added while an event is being dispatched without a
     * ConcurrentModificationException.
     */
    private final LinkedBlockingQueue<WeakReference<View.OnAttachStateChangeListener>> mViewAttachStateChangeListeners = new LinkedBlockingQueue<>();
    /**
     * Single listener registered on the root view that forwards each event to every live
     * registered listener in insertion order, pruning entries whose referent was collected.
     */
    private final View.OnAttachStateChangeListener mAttachStateChangeListener = new View.OnAttachStateChangeListener() {
        @Override
        public void onViewAttachedToWindow(View v) {
            Iterator<WeakReference<View.OnAttachStateChangeListener>> iterator = mViewAttachStateChangeListeners.iterator();
            while (iterator.hasNext()) {
                WeakReference<View.OnAttachStateChangeListener> next = iterator.next();
                if (null == next) {
                    iterator.remove();
                    continue;
                }
                View.OnAttachStateChangeListener listener = next.get();
                if (listener == null) {
                    iterator.remove();
                    continue;
                }
                listener.onViewAttachedToWindow(v);
            }
        }

        @Override
        public void onViewDetachedFromWindow(View v) {
            Iterator<WeakReference<View.OnAttachStateChangeListener>> iterator = mViewAttachStateChangeListeners.iterator();
            while (iterator.hasNext()) {
                WeakReference<View.OnAttachStateChangeListener> next = iterator.next();
                if (null == next) {
                    iterator.remove();
                    continue;
                }
                View.OnAttachStateChangeListener listener = next.get();
                if (listener == null) {
                    iterator.remove();
                    continue;
                }
                listener.onViewDetachedFromWindow(v);
            }
        }
    };

    @Override
    public final void addAttachStatusListener(View.OnAttachStateChangeListener listener) {
        if (null == listener) {
            return;
        }
        // No duplicate check: the same listener offered twice is notified twice per event.
        mViewAttachStateChangeListeners.offer(new WeakReference<>(listener));
    }

    @Override
    public final void show() {
        try {
            FragmentActivity activity = mActivity == null ? null : mActivity.get();
            if (activity == null || activity.isFinishing()) {
                return;
            }
            // Set before show() so that isShowing() is already true if the fragment transaction
            // callbacks query it; the catch resets it when the manager refuses, e.g. after state
            // was saved.
            this.isShowing = true;
            this.show(activity.getSupportFragmentManager(), provideTag());
        } catch (IllegalStateException e) {
            // Nothing was shown.
            this.isShowing = false;
        }
    }

    @Override
    public final void dismiss() {
        try {
            // Allowing state loss avoids the IllegalStateException the plain dismiss throws after
            // onSaveInstanceState; isShowing stays true only if this call still throws.
            super.dismissAllowingStateLoss();
            this.isShowing = false;
        } catch (Exception e) {
            //no-op
        }
    }

    @Override
    public final boolean isShowing() {
        return isShowing;
    }

    @Override
    public final Activity provideActivity() {
        return mActivity == null ? null : mActivity.get();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        onDialogCreated(dialog);
        return dialog;
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A non-null bundle means the system recreated the fragment; the dialog is closed and no
        // view is returned.
        if (null != savedInstanceState) {
            //被系统重建时直接关闭
            dismiss();
            return null;
        }
        if (mRoot == null) {
            mRoot = onInflateView(inflater, container);
        } else {
            //复用已有视图，先从原父布局中移除
            ViewParent parent = mRoot.getParent();
            // A view can have only one parent, so the reused root must be detached from the
            // previous container before it is returned and added again.
            if (parent instanceof ViewGroup) {
                ((ViewGroup) parent).removeView(mRoot);
            }
        }
        // Added on every view creation and removed in onDestroyView, so the reused root never
        // carries the listener twice.
        mRoot.addOnAttachStateChangeListener(mAttachStateChangeListener);
        onViewCreated();
        return mRoot;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (null != mRoot) {
            mRoot.removeOnAttachStateChangeListener(mAttachStateChangeListener);
        }
        onViewDestroyed();
    }


    public final View getRootView() {
        return mRoot;
    }

    /**
     * 适配状态栏：内容延伸到状态栏下方，状态栏透明。
     *
     * @param darkText          状态栏是否使用深色字体
     * @param hideNavigationBar 是否隐藏底部导航栏
     */
    protected final void supportStatusBar(boolean darkText, boolean hideNavigationBar) {

        // getDialog() is null before onCreateDialog, so calls made too early do nothing.
        final Dialog dialog = getDialog();
        if (null == dialog) {
            return;
        }

        final Window window = dialog.getWindow();
        if (null == window) {
            return;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            /**
             * 该属性针对刘海屏，P版API才可使用。
             * LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES：允许activity延伸到刘海区域
             * LAYOUT_IN_DISPLAY_CUTOUT_MODE_NEVER：不允许activity延伸到刘海区域
             * LAYOUT_IN_DISPLAY_CUTOUT_MODE_DEFAULT：全屏窗口时，不允许activity延伸到刘海区域，非全屏窗口时可以。
             */
            WindowManager.LayoutParams lp = window.getAttributes();
            if (null != lp) {
                lp.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
                window.setAttributes(lp);
            }
        }

        if (Build.VERSION.SDK_INT >= 21) {
            // Translucent flags would override the colour set below, so they are cleared first.
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS | WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
            // LAYOUT_STABLE plus LAYOUT_FULLSCREEN lets content draw under the status bar while
            // keeping insets steady when bars show or hide.
            int options = View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
            if (darkText && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                options |= (View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);//标注字体为深色
            }
            if (hideNavigationBar) {
                options |= (View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);//隐藏底部导航栏
            }
            //设置View从第一个系统View开始布局，而非本窗口的左上角开始。解决Dialog全屏时，View布局从status开始计算的问题。所以得用这个东西。
            window.getDecorView().setSystemUiVisibility(options);
            // Required for setStatusBarColor to take effect; the transparent colour then shows the
            // content drawn underneath.
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(Color.TRANSPARENT);

        } else if (Build.VERSION.SDK_INT >= 19) {
            // API 19 and 20 have no colour control, so a translucent status bar is the fallback.
            window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }
    }

    /**
     * 改变状态栏字体颜色。
     *
     * @param light true 状态栏使用深色字体;false 状态栏使用浅色字体
     *              <p>
     *              使用前请先 {@link #supportStatusBar(boolean, boolean)}。
     */
    protected final void changeStatusBarLight(boolean light) {
        final Dialog dialog = getDialog();
        if (null == dialog) {
            return;
        }

        final Window window = dialog.getWindow();
        if (null == window) {
            return;
        }

        final View decorView = window.getDecorView();
        if (Build.VERSION.SDK_INT >= 23) {
            // Reads the current flags and changes only the light status bar bit, keeping those set
            // by supportStatusBar.
            int systemUiVisibility = decorView.getSystemUiVisibility();
            if (light) {
                systemUiVisibility |= (View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
            } else {
                systemUiVisibility &= (~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
            }

            decorView.setSystemUiVisibility(systemUiVisibility);

        } else {
            if (Build.VERSION.SDK_INT >= 21) {
                //什么都不做
            } else if (Build.VERSION.SDK_INT >= 19) {
                //不理
            } else {
                //不支持
            }
        }
    }

    /**
     * 完美适配TitleView的属性，目前只针对 Lollipop+,  KitKat+ 。
     *
     * @param titleView
     * @param autoPaddingTop 是否自动配置上内边距
     */
    protected final void supportTitleView(View titleView, boolean autoPaddingTop) {

        if (null == titleView) {
            return;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

            ViewGroup.LayoutParams layoutParams = titleView.getLayoutParams();
            // WRAP_CONTENT and MATCH_PARENT are negative sentinels, so only a fixed pixel height
            // grows: 144 px with a 72 px status bar becomes 216 px, keeping the visible title area
            // unchanged; each call adds the height again.
            if ((null != layoutParams) && (layoutParams.height != ViewGroup.LayoutParams.WRAP_CONTENT && layoutParams.height != ViewGroup.LayoutParams.MATCH_PARENT)) {
                layoutParams.height += getStatusBarHeight();
            }
            titleView.setFitsSystemWindows(false);//注意，必需将FitsSystemWindows关闭，否则不生效。
            if (autoPaddingTop) {
                // Pushes the title content below the status bar that the window now draws over;
                // repeated calls add the height again.
                titleView.setPadding(titleView.getPaddingLeft(), titleView.getPaddingTop() + getStatusBarHeight(), titleView.getPaddingRight(), titleView.getPaddingBottom());
            }

        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {//19, 4.4

            ViewGroup.LayoutParams layoutParams = titleView.getLayoutParams();
            if ((null != layoutParams) && (layoutParams.height != ViewGroup.LayoutParams.WRAP_CONTENT && layoutParams.height != ViewGroup.LayoutParams.MATCH_PARENT)) {
                layoutParams.height += getStatusBarHeight();
            }
            titleView.setFitsSystemWindows(false);//注意，必需将FitsSystemWindows关闭，否则不生效。
            if (autoPaddingTop) {
                titleView.setPadding(titleView.getPaddingLeft(), titleView.getPaddingTop() + getStatusBarHeight(), titleView.getPaddingRight(), titleView.getPaddingBottom());
            }
        } else {
            titleView.setFitsSystemWindows(false);
            //noop, 不支持
        }
    }

    /**
     * 获取状态栏高度
     */
    protected final int getStatusBarHeight() {
        if (mStatusBarHeight == -1) {
            // Double-checked on the class lock because the cache is static and shared by all
            // instances.
            synchronized (BaseDialogFragmentBizarreTypeDialog.class) {
                if (mStatusBarHeight == -1) {
                    // Fragment.getResources needs the fragment to be attached to a context,
                    // otherwise it throws IllegalStateException.
                    Resources res = getResources();
                    int resourceId = res.getIdentifier("status_bar_height", "dimen", "android");
                    if (resourceId > 0) {
                        mStatusBarHeight = res.getDimensionPixelSize(resourceId);
                    }
                }
            }
        }
        return mStatusBarHeight;
    }

    /**
     * 获取导航栏高度
     */
    protected final int getNavigationBarHeight() {
        if (mNavigationBarHeight == -1) {
            synchronized (BaseDialogFragmentBizarreTypeDialog.class) {
                if (mNavigationBarHeight == -1) {
                    try {
                        // A detached fragment has no activity; the height stays -1 and is retried
                        // on a later call.
                        FragmentActivity activity = getActivity();
                        if (null != activity) {
                            Resources res = activity.getResources();
                            int resourceId = res.getIdentifier("navigation_bar_height", "dimen", "android");
                            if (resourceId > 0) {
                                mNavigationBarHeight = res.getDimensionPixelSize(resourceId);
                            }
                        }
                    } catch (Exception e) {
                        mNavigationBarHeight = -1;
                    }
                }
            }
        }
        return mNavigationBarHeight;
    }

    /**
     * 是否有导航栏存在
     */
    protected final boolean hasNavigationBar(Activity act) {

        if (null == act) {
            return false;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            Display display = act.getWindowManager().getDefaultDisplay();

            Point size = new Point();
            Point realSize = new Point();
            display.getSize(size);
            display.getRealSize(realSize);
            // Real size includes the bar area, the usable size excludes it: real height 2400 and
            // usable 2280 means a bar takes 120 px, so true.
            return realSize.y != size.y;

        } else {
            boolean menu = ViewConfiguration.get(act).hasPermanentMenuKey();
            boolean back = KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_BACK);
            // Before API 17 a device without a hardware menu key and without a back key is assumed
            // to show software keys.
            return !(menu || back);
        }
    }

    /**
     * 在{@link #onCreateDialog(Bundle)}方法结束前回调
     */
    protected void onDialogCreated(Dialog dialog) {

    }

    /**
     * 在{@link #onCreateView(LayoutInflater, ViewGroup, Bundle)}中调用该方法
     */
    protected abstract View onInflateView(LayoutInflater inflater, ViewGroup container);

    /**
     * 在{@link #onCreateView(LayoutInflater, ViewGroup, Bundle)}结束前回调
     */
    protected void onViewCreated() {

    }

    /**
     * 在{@link #onDestroyView()}方法最后回调
     */
    protected void onViewDestroyed() {

    }


}
