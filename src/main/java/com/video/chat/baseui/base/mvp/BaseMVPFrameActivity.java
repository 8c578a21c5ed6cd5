/*
 * Base activity that binds a presenter and a model, then relays lifecycle steps, intents, activity
 * results and permission results to the presenter. onCreate builds the presenter through
 * providePresenter and provideModel before super.onCreate, so receiveParam and every later
 * override can reach it. Subclasses customise setup only through those providers and onInitFuture,
 * because the lifecycle overrides are final. The presenter drives the screen back through the
 * IView methods here: it can start activities, set results, finish now or after a delay, and show
 * toasts. The remaining protected helpers lay content under a transparent status bar and pad title
 * or content views by the status bar height, which is cached statically.
 */
package com.video.chat.baseui.base.mvp;

import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import androidx.fragment.app.FragmentActivity;

import com.video.chat.baseui.base.BaseActivity;
import com.video.chat.util.ToastUtils;

/**
 * 可继承的Activity基类。
 */
public abstract class BaseMVPFrameActivity<P extends MVPFrameContract.IPresenter, M extends MVPFrameContract.IModel> extends BaseActivity implements MVPFrameContract.IView<BaseActivity> {

    /**
     * Created on each onCreate from providePresenter. Every override below dereferences it, so
     * providePresenter must return a non-null presenter.
     */
    protected P mPresenter;
    /**
     * Both this flag and savedState are captured in onCreate and passed on by receiveParam, so a
     * recreated activity is reported as restored together with its saved bundle.
     */
    private boolean isRestored = false;
    private Bundle savedState;
    /**
     * Root view recorded by every setContentView overload. The delayed finishes post through it,
     * so they do nothing while no content view has been set.
     */
    private View mContentView;



    /**
     * 设置成final以防子类不经意覆盖了
     */
    protected final View getContentView(){
        return mContentView;
    }


    @Override
    public void setContentView(int layoutResID) {
        // Inflates against the decor view with attachToRoot false, so the root tag's layout params
        // are resolved for that parent. It keeps the inflated view, then sets it through the
        // superclass directly rather than through the View overload below.
        super.setContentView(mContentView = getLayoutInflater().inflate(layoutResID, (ViewGroup)getWindow().getDecorView(), false));
    }

    @Override
    public void setContentView(View view) {
        mContentView = view;
        super.setContentView(view);
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        mContentView = view;
        super.setContentView(view, params);
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        // The presenter and its view/model binding are created before super.onCreate, so a
        // receiveParam call made during the superclass create already finds a bound presenter.
        mPresenter = providePresenter();
        mPresenter.setVM(this, provideModel());
        // Subclass hook for setup that must run after the presenter is bound but before
        // super.onCreate.
        onInitFuture();
        // Stored before super.onCreate so receiveParam sees them whenever it runs. isRestored is
        // true only when the system passed a saved bundle.
        this.savedState = savedInstanceState;
        this.isRestored = savedInstanceState != null;
        setInterceptMediaVolume(true);
        super.onCreate(savedInstanceState);
    }

    @Override
    public final void receiveParam() {
        // Feeds the launching intent to the presenter, together with the restore flag and bundle
        // captured in onCreate.
        mPresenter.onIViewReceivedIntent(getIntent(), isRestored, savedState);
    }

    /**
     * 将View创建完成的流程固化
     */
    @Override
    protected final void onPostCreate(Bundle savedInstanceState) {
        // onPostCreate runs after onCreate, onStart and any state restore have completed, so the
        // presenter is told the view is created only once it is fully set up.
        super.onPostCreate(savedInstanceState);
        mPresenter.onIViewCreated();
    }

    @Override
    protected final void onStart() {
        super.onStart();
        mPresenter.onIViewStarted();
    }

    @Override
    protected final void onRestart() {
        super.onRestart();
        // onRestart comes just before onStart when the activity returns from stopped, so the
        // presenter receives restarted and then started, the same pair the fragment base emits.
        mPresenter.onIViewRestarted();
    }

    @Override
    public final void onResume() {
        super.onResume();
        mPresenter.onIViewResumed();
    }

    @Override
    public final void onPause() {
        super.onPause();
        mPresenter.onIViewPaused();
    }

    @Override
    protected final void onStop() {
        super.onStop();
        mPresenter.onIViewStopped();
    }

    @Override
    protected final void onDestroy() {
        super.onDestroy();
        // The presenter is notified only after the superclass teardown has run.
        mPresenter.onIViewDestroyed();
    }

    @Override
    protected final void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        mPresenter.onIViewReceivedNewIntent(intent);
    }

    @Override
    protected final void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results for requests started from this activity, including those from
        // onReceivedOpenActivityForResultInstructions, reach the presenter after the superclass
        // has dispatched them.
        mPresenter.handleActivityResult(requestCode, resultCode, data);
    }

    @Override
    public final void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        mPresenter.handleRequestPermissionResult(requestCode, permissions, grantResults);
    }

    @Override
    public void finish() {
        // The finish instructions, the isFinishSelf options and the delayed finishes all call this
        // method, so onIViewFinishing fires for each of them.
        super.finish();
        mPresenter.onIViewFinishing();
    }

    /**
     * 发送到UI去执行
     */
    @Override
    public final void onPostToUi(Runnable runnable) {
        // A null runnable is ignored. runOnUiThread runs the task at once when already on the UI
        // thread and posts it otherwise.
        if (runnable != null) {
            runOnUiThread(runnable);
        }
    }

    @Override
    public final void onReceivedOpenActivityInstructions(Class targetActivity, Bundle bundle, boolean isFinishSelf) {
        // Builds an explicit intent for the class, copies the optional extras, and delegates, so
        // the try/catch and finish logic live in one place.
        Intent intent = new Intent(this, targetActivity);
        if (bundle != null) {
            intent.putExtras(bundle);
        }
        onReceivedOpenActivityInstructions(intent, isFinishSelf);
    }

    @Override
    public final void onReceivedOpenActivityInstructions(Intent intent, boolean isFinishSelf) {
        try {
            // finish runs only after startActivity returns. If starting throws, the exception is
            // swallowed and this activity stays open.
            startActivity(intent);
            if (isFinishSelf) {
                finish();
            }
        } catch (Exception e) {
        }
    }

    @Override
    public void onReceivedOpenActivitiesInstructions(Intent[] intents, boolean isFinishSelf) {
        try {
            // Same rule for a batch of intents: this activity finishes only when startActivities
            // does not throw.
            startActivities(intents);
            if (isFinishSelf) {
                finish();
            }
        } catch (Exception e) {
        }
    }

    @Override
    public final void onReceivedOpenActivityForResultInstructions(Class targetActivity, Bundle bundle, int request, boolean isFinishSelf) {
        // Wrapped in its own try as well, so a failure while building the intent is swallowed too.
        try {
            Intent intent = new Intent(this, targetActivity);
            if (bundle != null) {
                intent.putExtras(bundle);
            }
            onReceivedOpenActivityForResultInstructions(intent, request, isFinishSelf);
        } catch (Exception e) {
        }
    }

    @Override
    public final void onReceivedOpenActivityForResultInstructions(Intent intent, int request, boolean isFinishSelf) {
        try {
            // The result returns through onActivityResult above to handleActivityResult. Finishing
            // here with isFinishSelf ends this activity before it can receive that result.
            startActivityForResult(intent, request);
            if (isFinishSelf) {
                finish();
            }
        } catch (Exception e) {
        }
    }

    @Override
    public void onReceivedConfigureResultInstructions(int result, Intent data) {
        //将结果设置到Activity
        setResult(result, data);
    }

    @Override
    public final void onReceivedFinishInstructions() {
        finish();
    }

    @Override
    public final void onReceivedFinishInstructions(int result, Intent data) {
        // The result is set before finish so that it is delivered to the calling activity.
        setResult(result, data);
        finish();
    }

    @Override
    public final void onReceivedDelayFinishInstructions(int delay) {
        // Acts only when a content view exists and the delay is positive. For example, a delay of
        // 0 or -1 does nothing rather than finishing at once. Otherwise the finish runs from the
        // view's queue after delay milliseconds.
        if (mContentView != null && delay > 0) {
            mContentView.postDelayed(this::onReceivedFinishInstructions, delay);
        }
    }

    @Override
    public final void onReceivedDelayFinishInstructions(int result, Intent data, int delay) {
        if (mContentView != null && delay > 0) {
            // Same rule as above. The lambda captures result and data so they are set just before
            // the delayed finish.
            mContentView.postDelayed(()->onReceivedFinishInstructions(result, data), delay);
        }
    }

    /**
     * 处理Presenter返回的显示提示框的请求
     */
    @Override
    public void onReceivedDisplayLoadingInstructions() {

    }

    /**
     * 处理Presenter返回的取消显示提示框的请求
     */
    @Override
    public void onReceivedDismissLoadingInstructions() {

    }

    /**
     * 显示Toast
     */
    @Override
    public final void onReceivedToastNotify(int messageResId) {
        ToastUtils.showShortToast(messageResId);
    }

    /**
     * 显示Toast
     */
    @Override
    public final void onReceivedToastNotify(String message) {
        ToastUtils.showShortToast(message);
    }

    /**
     * 设置状态栏为透明，并根据其内容（白色/灰色）设置状态栏文字的颜色
     */
    @SuppressWarnings({"WeakerAccess", "SameParameterValue"})
    protected final void supportStatusBar(boolean darkText){
        Window window = getWindow();
        // From API 21 the translucent flags are cleared and the layout is made stable and
        // fullscreen, so content draws under a status bar whose background this window paints
        // transparent. Dark status bar text is requested only from API 23.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS | WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);// 全透明状态栏和导航栏
            int visibility = View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
            if (darkText && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                visibility = visibility | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR; // 字体深色
            }
            window.getDecorView().setSystemUiVisibility(visibility);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);// 表示该Window需要负责绘制状态栏背景
            window.setStatusBarColor(Color.TRANSPARENT);// 状态栏背景色 透明
            // From API 28 the cutout mode is also changed on the window attributes, which only
            // take effect once written back with setAttributes.
            if (Build.VERSION.SDK_INT >= 28) {
                WindowManager.LayoutParams params = window.getAttributes();
                if (params != null) {
                    params.layoutInDisplayCutoutMode = 1;
                    window.setAttributes(params);
                }
            }
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // API 19 and 20 have no status bar colour, so the translucent status flag is used to
            // extend content under the bar.
            window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);// 表示该Window内容需要占据App显示区域并延伸到状态栏
        }
    }

    /**
     * Toggles only the light status bar bit on the current visibility mask, so other flags, such
     * as those set by supportStatusBar, are kept. Below API 23 nothing changes.
     */
    @SuppressWarnings("unused")
    private final void changeStatusBarLight(boolean darkStatusBar){
        Window grawWindow = getWindow();
        if (grawWindow != null) {
            View decorView = grawWindow.getDecorView();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                int visibility = decorView.getSystemUiVisibility();
                if (darkStatusBar) {
                    decorView.setSystemUiVisibility(visibility |
                            View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
                } else {
                    // 去掉黑色字体
                    decorView.setSystemUiVisibility(visibility &
                            (~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR));
                }
            } else if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){

            } else if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT){

            }
        }
    }

    /**
     * 让标题栏不遮盖状态栏<br />
     * 如果已设置了固定高度，则高度加上状态栏高度
     * @param configPaddingTop  是否修改paddingTop
     */
    @SuppressWarnings({"WeakerAccess", "SameParameterValue"})
    protected final void supportTitleView(View title, boolean configPaddingTop){
        if (title == null) return;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            ViewGroup.LayoutParams titleLayoutParams = title.getLayoutParams();
            // Only a fixed pixel height grows, because WRAP_CONTENT and MATCH_PARENT are negative
            // markers. For example, a 144px title with a 72px status bar becomes 216px. Each call
            // adds the height again, so calling twice on one view counts it twice.
            if (titleLayoutParams != null && titleLayoutParams.height != ViewGroup.LayoutParams.WRAP_CONTENT && titleLayoutParams.height != ViewGroup.LayoutParams.MATCH_PARENT) {
                titleLayoutParams.height += getStatusBarHeight();
            }
            // 因为内容跑到状态栏去了，所以需要修改
            title.setFitsSystemWindows(false);
            // The top padding is also pushed down by the status bar height so the title's children
            // sit below the bar. This step adds again on every call too.
            if(configPaddingTop) {
                title.setPadding(title.getPaddingLeft(), title.getPaddingTop() + getStatusBarHeight(), title.getPaddingRight(), title.getPaddingBottom());
            }
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            ViewGroup.LayoutParams titleLayoutParams = title.getLayoutParams();
            if (titleLayoutParams != null && titleLayoutParams.height != ViewGroup.LayoutParams.WRAP_CONTENT && titleLayoutParams.height != ViewGroup.LayoutParams.MATCH_PARENT) {
                titleLayoutParams.height += getStatusBarHeight();
            }
            title.setFitsSystemWindows(false);
            if(configPaddingTop) {
                title.setPadding(title.getPaddingLeft(), title.getPaddingTop() + getStatusBarHeight(), title.getPaddingRight(), title.getPaddingBottom());
            }
        } else {
            // Below API 19 supportStatusBar does not extend content under the bar, so only
            // fitsSystemWindows is cleared.
            title.setFitsSystemWindows(false);
        }
    }

    /** 适配状态栏*/
    @SuppressWarnings("WeakerAccess")
    protected final void supportContentView(View content){
        if (content == null) return;

        // A ViewGroup keeps its padding but stops clipping to it, so its children may draw into
        // that area. Any other view instead gains top padding equal to the status bar height.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
            content.setFitsSystemWindows(false);
            if (content instanceof ViewGroup) {
                ((ViewGroup)content).setClipToPadding(false);
            } else {
                content.setPadding(content.getPaddingLeft(), content.getPaddingTop() + getStatusBarHeight(), content.getPaddingRight(), content.getPaddingBottom());
            }
        } else if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT){
            content.setFitsSystemWindows(false);
            if (content instanceof ViewGroup) {
                ((ViewGroup)content).setClipToPadding(false);
            } else {
                content.setPadding(content.getPaddingLeft(), content.getPaddingTop() + getStatusBarHeight(), content.getPaddingRight(), content.getPaddingBottom());
            }
        } else {
            // Below API 19 the system insets are applied through fitsSystemWindows, and children
            // are clipped to padding again.
            content.setFitsSystemWindows(true);
            if (content instanceof ViewGroup) {
                ((ViewGroup)content).setClipToPadding(true);
            }
        }
    }

    /** 缓存的状态栏高度，-1表示尚未获取 */
    static int mStatusBarHeight = -1;

    /** 状态栏高度 */
    @SuppressWarnings("WeakerAccess")
    protected final int getStatusBarHeight(){
        // The unlocked test skips the lock once a value is cached, and the recheck inside the
        // class lock stops two threads from both loading it. The value is static, so every
        // subclass instance shares it.
        if (mStatusBarHeight == -1){
            synchronized (BaseMVPFrameActivity.class) {
                if (mStatusBarHeight == -1) {
                    int resourceId;
                    Resources resources = getResources();
                    // Looks up the platform dimen through Resources. If no id is found, the cache
                    // stays -1, and each later call repeats the lookup and returns -1.
                    resourceId = resources.getIdentifier("status_bar_height", "dimen", "android");
                    if (resourceId > 0) {
                        mStatusBarHeight = resources.getDimensionPixelSize(resourceId);
                    }
                }
            }
        }
        return mStatusBarHeight;
    }

    /**
     * 提供数据处理者
     */
    protected abstract M provideModel();
    /** 提供Presenter */
    protected abstract P providePresenter();
    /**
     * 在super.onCreate()之前调用的初始化方法
     */
    protected void onInitFuture(){}

    @Override
    public final FragmentActivity onProvideActivity() {
        // Both providers return the activity itself, once typed as FragmentActivity and once as
        // BaseActivity for the IView<BaseActivity> contract.
        return this;
    }

    @Override
    public final BaseActivity onProvideFragmentActivity() {
        return this;
    }
}
