/*
 * Base fragment that binds a presenter and a model in onCreate, then forwards arguments, view
 * lifecycle and activity results to the presenter in the same way as the activity base. Arguments
 * are wrapped in an Intent, so the presenter gets the same onIViewReceivedIntent entry point as an
 * activity, and later setArguments calls arrive as new intents. The content view is inflated once
 * from provideLayoutResId, set up by onInitViews and reused across view recreations, while restart
 * detection restarts with each new view. Navigation requests from the presenter need an attached
 * host activity. The finish, delayed finish, result and loading requests are empty hooks for
 * subclasses.
 */
package com.video.chat.baseui.base.mvp;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

import androidx.fragment.app.FragmentActivity;

import com.video.chat.baseui.base.BaseFragment;
import com.video.chat.baseui.tools.hint.dialog.DialogHint;
import com.video.chat.util.ToastUtils;

import java.lang.ref.WeakReference;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * MVP框架模式的BaseFragment基类
 */
public abstract class BaseMVPFrameFragment<P extends MVPFrameContract.IPresenter, M extends MVPFrameContract.IModel> extends BaseFragment implements MVPFrameContract.IView<BaseFragment> {

    /**
     * Bound in onCreate. setArguments uses its presence to tell whether onCreate has begun.
     */
    protected P mPresenter;
    /**
     * Reset each time a view is created, so the first onStart after it reports only started, and
     * later starts report restarted first.
     */
    private boolean hasDoFirstStart;
    /** MVP View框架View*/
    private View mContentView;

    protected final View getContentView(){
        return mContentView;
    }

    /**
     * 将状态剥离到Presenter
     */
    @Override
    public final void onCreate(Bundle savedInstanceState) {
        // The presenter is bound before super.onCreate, so onInitFuture and any create work in the
        // superclass already find it ready.
        mPresenter = providePresenter();
        mPresenter.setVM(this, provideModel());
        onInitFuture();
        super.onCreate(savedInstanceState);
        // Arguments are wrapped in a fresh Intent so the presenter handles fragment and activity
        // input the same way. Without arguments it receives an intent with no extras.
        Intent intent = new Intent();
        Bundle arguments = getArguments();
        if (arguments != null) {
            intent.putExtras(arguments);
        }
        mPresenter.onIViewReceivedIntent(intent, savedInstanceState != null, savedInstanceState);
        // Marks the first intent as delivered, so later setArguments calls are reported as new
        // intents.
        hasCallCreated = true;
    }

    /**
     * Also set by setArguments when it delivers the first intent before onCreate has finished.
     */
    private boolean hasCallCreated = false;

    @Override
    public final void setArguments(Bundle args) {
        // Before onCreate there is no presenter, so arguments are stored normally and read back in
        // onCreate. Once the presenter exists, arguments are not stored on the fragment. They go
        // straight to the presenter, as a first intent if onCreate has not finished and as a new
        // intent otherwise.
        if (mPresenter != null) {
            Intent intent = new Intent();
            if (args != null) {
                intent.putExtras(args);
            }
            if (hasCallCreated){
                mPresenter.onIViewReceivedNewIntent(intent);
            } else {
                mPresenter.onIViewReceivedIntent(intent, false, null);
                hasCallCreated = true;
            }
        } else {
            super.setArguments(args);
        }
    }

    /**
     * 将创建视图的操作固化，加final标识
     */
    @SuppressWarnings("ConstantConditions")
    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A new view starts a new start cycle, so the next onStart is not treated as a restart.
        hasDoFirstStart = false;
        // The view is inflated and initialised only once. onInitViews does not run again when the
        // view is recreated, so state held in the views survives.
        if(mContentView == null) {
            mContentView = inflater.inflate(provideLayoutResId(), container, false);
            onInitViews(mContentView);
        } else {
            // 复用已创建的View，先从原来的父布局中移除
            ViewParent parent = mContentView.getParent();
            // A reused view may still hang on its old container, and a view cannot be added to a
            // second parent while it has one, so it is detached first.
            if (parent instanceof ViewGroup) {
                ((ViewGroup) parent).removeView(mContentView);
            }
        }
        return mContentView;
    }

    @Override
    public final void onViewCreated(View view, Bundle savedInstanceState) {
        // The view passed in is the same one returned from onCreateView.
        mPresenter.onIViewCreated();
    }

    @Override
    public final void onStart() {
        super.onStart();
        // Example: on first display the presenter gets started. After the page is stopped and
        // shown again with the same view, it gets restarted and then started, matching the
        // activity base.
        if (hasDoFirstStart) {
            mPresenter.onIViewRestarted();
        }
        mPresenter.onIViewStarted();
        hasDoFirstStart = true;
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
    public final void onStop() {
        super.onStop();
        mPresenter.onIViewStopped();
    }

    /**
     * 固化了流程，销毁时对应onIViewDestroyed
     */
    @Override
    public void onDestroyView() {
        // Tied to onDestroyView rather than onDestroy, so the presenter hears destroyed each time
        // the view goes away, even while the fragment lives on. Unlike the other lifecycle
        // overrides, this one is not final.
        super.onDestroyView();

        mPresenter.onIViewDestroyed();
    }

    @Override
    public final void onPostToUi(Runnable runnable) {
        if (runnable != null) {
            // Dropped when the fragment has no host activity.
            FragmentActivity activity = getActivity();
            if (activity != null) {
                activity.runOnUiThread(runnable);
            }
        }
    }

    /**
     * 接受到返回结果之后，转到presenter处理
     */
    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results for requests started through this fragment's startActivityForResult arrive here
        // and go on to the presenter.
        mPresenter.handleActivityResult(requestCode, resultCode, data);
    }

    @Override
    public final FragmentActivity onProvideActivity() {
        // Null while the fragment is not attached.
        return getActivity();
    }

    /**
     * 固化了代码，所以禁止覆盖了
     */
    @Override
    public final void onReceivedOpenActivityInstructions(Class targetActivity, Bundle bundle, boolean isFinishSelf) {
        FragmentActivity activity = getActivity();
        if (activity != null) {
            // Without a host there is no context to build the intent, so the request is ignored.
            Intent intent = new Intent(activity, targetActivity);
            if (bundle != null) {
                intent.putExtras(bundle);
            }
            onReceivedOpenActivityInstructions(intent, isFinishSelf);
        }
    }

    @Override
    public final void onReceivedOpenActivityInstructions(Intent intent, boolean isFinishSelf) {
        try {
            FragmentActivity activity = getActivity();
            if(activity != null) {
                // Started only while attached. Exceptions from starting are swallowed.
                startActivity(intent);
            }
        } catch (Exception e) {
        }
    }

    @Override
    public void onReceivedOpenActivitiesInstructions(Intent[] intents, boolean isFinishSelf) {
        try {
            FragmentActivity activity = getActivity();
            if(activity != null) {
                // The batch is started on the host activity itself, and any failure is swallowed.
                activity.startActivities(intents);
            }
        } catch (Exception e) {
        }
    }

    @Override
    public final void onReceivedOpenActivityForResultInstructions(Class targetActivity, Bundle bundle, int request, boolean isFinishSelf) {
        FragmentActivity activity = getActivity();
        if (activity != null) {
            Intent intent = new Intent(activity, targetActivity);
            if (bundle != null) {
                intent.putExtras(bundle);
            }
            onReceivedOpenActivityForResultInstructions(intent, request, isFinishSelf);
        }
    }

    @Override
    public final void onReceivedOpenActivityForResultInstructions(Intent intent, int request, boolean isFinishSelf) {
        try {
            FragmentActivity activity = getActivity();
            if(activity != null) {
                // Started through the fragment so that the result is routed back to this
                // fragment's onActivityResult.
                startActivityForResult(intent, request);
            }
        } catch (Exception e) {
        }
    }

    /**
     * 要求Activity关闭
     */
    @Override
    public void onReceivedFinishInstructions() {

    }

    /**
     * 要求Activity关闭
     */
    @Override
    public void onReceivedFinishInstructions(int result, Intent data) {

    }

    /**
     * 自动获取context 显示吐丝
     */
    @Override
    public void onReceivedToastNotify(int messageResId) {
        ToastUtils.showShortToast(messageResId);
    }

    /**
     * 自动获取context 显示吐丝
     */
    @Override
    public void onReceivedToastNotify(String message) {
        ToastUtils.showShortToast(message);
    }

    @Override
    public void onReceivedConfigureResultInstructions(int resultCode, Intent data) {

    }

    private String safelyGetString(int resId){
        FragmentActivity activity = getActivity();
        if(activity != null){
            return activity.getResources().getString(resId);
        }
        return "";
    }

    /**
     * 显示提示框
     */
    @Override
    public void onReceivedDisplayLoadingInstructions() {

    }

    /**
     * 关闭提示框
     */
    @Override
    public void onReceivedDismissLoadingInstructions() {

    }

    /**
     * 到了指定时间才关闭当前页面
     */
    @Override
    public void onReceivedDelayFinishInstructions(int delay) {

    }

    /**
     * 到了指定时间才关闭当前页面
     */
    @Override
    public void onReceivedDelayFinishInstructions(int result, Intent data, int delay) {
    }

    //----------------------------------------------------------------------------------------------

    /** 正在显示的dialog */
    private final LinkedBlockingQueue<WeakReference<DialogHint>> mShowingDialogs = new LinkedBlockingQueue<>();

    /**
     * 启动新的activity
     * @return 是否启动成功
     */
    public boolean startActivity(Class activity){
        // Returns false when the fragment is detached or when starting fails. The flag extra makes
        // the two-argument override rethrow instead of swallowing, so failures that reach that
        // override come back to this catch.
        Context context = getContext();
        if (context != null) {
            Intent intent = new Intent(context, activity);
            intent.putExtra("VC_FLAG_IGNORE_START_ACTIVITY_EXCEPTION", true);
            try {
                startActivity(intent);
                return true;
            } catch(Exception e){

            }
        }
        return false;
    }

    private boolean hasIgnoreStartActivityException(Intent intent, Bundle bundle) {
        // A non-null bundle decides on its own: its flag is read and the intent's extra is
        // ignored. The intent is checked only when the bundle is null. For example, a flagged
        // intent with a null bundle gives true, and a flagged intent with an empty bundle gives
        // false.
        if (bundle != null) {
            return bundle.getBoolean("VC_FLAG_IGNORE_START_ACTIVITY_EXCEPTION", false);
        }
        return intent != null && intent.getBooleanExtra("VC_FLAG_IGNORE_START_ACTIVITY_EXCEPTION", false);
    }

    /**
     * 调用系统的方法，跳转到新的activity
     */
    @Override
    public void startActivity(Intent intent, Bundle bundle) {
        // So a plain intent to an activity that cannot be started fails quietly, while a flagged
        // one passes the original exception back to its caller.
        try {
            super.startActivity(intent, bundle);
        } catch (Exception e) {
            // 带有标记时将异常抛给调用者，否则忽略
            if (hasIgnoreStartActivityException(intent, bundle)) {
                throw e;
            }
        }
    }

    //----------------------------------------------------------------------------------------------

    private int dialogInstructionCount = 0;

    private final int DIALOG_CHECK_COUNT = 5;



    protected abstract M provideModel();
    /** 提供Presenter */
    protected abstract P providePresenter();
    /**
     * Hook that runs after the presenter is bound and before super.onCreate.
     */
    protected void onInitFuture() {}
    /** 提供布局的layoutId*/
    protected abstract int provideLayoutResId();
    /** 初始化视图内容 */
    protected abstract void onInitViews(View contentView);

    @Override
    public final BaseFragment onProvideFragmentActivity() {
        // Returns the fragment itself for the IView<BaseFragment> contract.
        return this;
    }
}
