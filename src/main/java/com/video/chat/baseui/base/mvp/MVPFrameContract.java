/*
 * Contract shared by the MVP base classes. IView is what a presenter calls to drive its screen,
 * IModel marks data holders, and IPresenter receives the view's lifecycle events and results. The
 * base activity and fragment create a presenter, hand it themselves and a model through setVM, and
 * then call its hooks as their own lifecycle runs. A presenter answers back through the
 * instruction methods on mView, such as opening activities, finishing or showing toasts, and works
 * with data through mModel.
 */
package com.video.chat.baseui.base.mvp;

import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.IntDef;
import androidx.fragment.app.FragmentActivity;

public interface MVPFrameContract {

    // 定义IView
    interface IView<T> {
        /**
         * 发送到UI去执行
         */
        void onPostToUi(Runnable runnable);
        /**
         * 提供FragmentActivity，可以在IPresenter中直接调用
         */
        FragmentActivity onProvideActivity();
        /**
         * 提供视图自身实例，可以在IPresenter中直接调用
         */
        @SuppressWarnings("unused")
        T onProvideFragmentActivity();

        /**
         * 处理Presenter返回的跳转到新的Activity的请求
         * @param cls
         * @param bundle
         * @param isFinishSelf
         */
        void onReceivedOpenActivityInstructions(Class cls, Bundle bundle, boolean isFinishSelf);

        /**
         * 处理Presenter返回的跳转到新的Activity的请求
         * @param intent  载体
         * @param isFinishSelf  是否关闭自己
         */
        void onReceivedOpenActivityInstructions(Intent intent, boolean isFinishSelf);

        /**
         * Launches an array of intents in one call, with the last one ending on top of the back
         * stack.
         */
        void onReceivedOpenActivitiesInstructions(Intent[] intents, boolean isFinishSelf);

        /**
         * 处理Presenter返回的跳转到新的Activity的请求（期待结果返回）
         * @param cls
         * @param bundle
         * @param request  请求id
         * @param isFinishSelf  是否关闭自己
         */
        void onReceivedOpenActivityForResultInstructions(Class cls, Bundle bundle, int request, boolean isFinishSelf);

        /**
         * 处理Presenter返回的跳转到新的Activity的请求（期待结果返回）
         * @param intent
         * @param request  请求id
         * @param isFinishSelf  是否关闭自己
         */
        void onReceivedOpenActivityForResultInstructions(Intent intent, int request, boolean isFinishSelf);

        /**
         * 处理Presenter返回的finish视图请求
         * 通常视图为Activity时，关闭页面
         */
        void onReceivedFinishInstructions();


        /**
         * 处理Presenter返回的finish视图请求
         * 通常视图为Activity时，关闭页面
         * @param result
         * @param data
         */
        void onReceivedFinishInstructions(int result, Intent data);

        /**
         * 处理Presenter返回的finish视图请求
         * 通常视图为Activity时，关闭页面
         * @param delay  时间，过了多久发送该信号
         */
        void onReceivedDelayFinishInstructions(int delay);

        /**
         * 处理Presenter返回的finish视图请求
         * 通常视图为Activity时，关闭页面
         * @param result
         * @param data
         * @param delay  时间，过了多久发送该信号
         */
        void onReceivedDelayFinishInstructions(int result, Intent data, int delay);

        /**
         * 当为返回结果的Activity时，需要设置其返回内容
         * @param resultCode
         * @param data
         */
        void onReceivedConfigureResultInstructions(int resultCode, Intent data);

        /**
         * 显示Toast
         */
        void onReceivedToastNotify(int messageResId);

        /**
         * 显示Toast
         */
        void onReceivedToastNotify(String message);

        /**
         * 处理显示提示框的请求
         */
        void onReceivedDisplayLoadingInstructions();

        /**
         * 处理取消显示提示框的请求
         */
        void onReceivedDismissLoadingInstructions();
    }

    /**
     * 定义Model
     */
    interface IModel {

    }

    /**
     * 定义Presenter
     */
    abstract class IPresenter<V extends MVPFrameContract.IView, M extends MVPFrameContract.IModel> {

        /** 实现IView的实例，用于中间层与视图层的交互，这个实例一般都是Activty或者Fragment的子类 */
        public V mView;
        /** 实现IModel的实例，用于中间层与数据层的交互 */
        public M mModel;

        /**
         * Package-private and final, so only types in this package can bind the pair. Both base
         * classes call it before super.onCreate, so mView and mModel are set before any hook below
         * runs.
         */
        final void setVM(V view, M model) {
            mView = view;
            mModel = model;
        }

        /**
         * First delivery of input. The activity passes its launching intent and the fragment
         * passes its arguments wrapped in an intent. restore is true only when a saved bundle
         * exists.
         */
        protected void onIViewReceivedIntent(Intent intent, boolean restore, Bundle savedInstanceState) {

        }

        /**
         * Later input: a new intent delivered to the activity, or arguments set on a fragment
         * after its first intent.
         */
        protected void onIViewReceivedNewIntent(Intent intent) {
        }

        /**
         * Called from onPostCreate for an activity and from onViewCreated for a fragment.
         */
        protected void onIViewCreated(){
        }

        protected void onIViewStarted(){
        }

        /**
         * Both base classes follow this at once with onIViewStarted.
         */
        protected void onIViewRestarted(){
        }

        protected void onIViewResumed(){
        }

        protected void onIViewPaused(){
        }

        protected void onIViewStopped(){

        }

        /**
         * The activity calls this from onDestroy. The fragment calls it from onDestroyView, so it
         * can fire several times for one presenter.
         */
        protected void onIViewDestroyed(){

        }

        /**
         * Called only by the activity base, after finish.
         */
        protected void onIViewFinishing(){

        }

        protected void handleActivityResult(int requestCode, int resultCode, Intent data) {

        }

        /**
         * Forwarded by the activity base after the superclass has handled the permission result.
         */
        protected void handleRequestPermissionResult(int requestCode, String[] permissions, int[] grantResults) {

        }

        /**
         * 权限申请结果
         */
        @IntDef({PERMISSION_REQUEST_RESULT_EXCEPTION, PERMISSION_REQUEST_RESULT_GRANTED, PERMISSION_REQUEST_RESULT_DENIED})
        @interface PermissionRequestResult {}

        /**
         * Values for the PermissionRequestResult IntDef: 0 when the permission check itself failed
         * with an exception, 1 when the user granted, 2 when the user denied.
         */
        protected static final int PERMISSION_REQUEST_RESULT_EXCEPTION = 0;// 权限申请检查没有通过，发生异常
        protected static final int PERMISSION_REQUEST_RESULT_GRANTED = 1; // 用户授权通过
        protected static final int PERMISSION_REQUEST_RESULT_DENIED = 2;  // 用户拒绝权限请求
    }
}
