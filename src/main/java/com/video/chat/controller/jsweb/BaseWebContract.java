/*
 * Declares the base MVP contract for a web screen. The model takes a callback, builds the URL from
 * an intent and releases resources. The view receives the clients, title, progress, errors and
 * WebView pause, resume and destroy instructions.
 */
package com.video.chat.controller.jsweb;

import android.content.Intent;
import android.webkit.WebChromeClient;
import android.webkit.WebViewClient;

import com.video.chat.baseui.base.BaseActivity;
import com.video.chat.baseui.base.mvp.MVPFrameContract;

interface BaseWebContract {
    interface IModel<C extends IModel.ModelCallback> extends MVPFrameContract.IModel {
        interface ModelCallback {

        }

        void setCallback(C callback);

        void buildWebUrl(Intent intent);

        void release();
    }

    interface IView extends MVPFrameContract.IView<BaseActivity> {
        void onWebClientCreated(WebViewClient client);

        void onWebChromeClientCreated(WebChromeClient client);

        void onReceivedWebTitle(String title);

        // progress为百分比，整型数据
        void onReceivedProgressChanged(int progress);

        void onReceivedWebError(String msg);

        void onReceivedPauseWebViewInstructions();

        void onReceivedResumeWebViewInstructions();

        void onReceivedDestroyWebViewInstructions();
    }

    /**
     * Takes its type parameters as <M, V> but passes them to MVPFrameContract.IPresenter in <V, M>
     * order.
     */
    abstract class IPresenter<M extends IModel, V extends IView> extends MVPFrameContract.IPresenter<V, M> {
        public abstract void buildUrl(Intent intent);
    }
}
