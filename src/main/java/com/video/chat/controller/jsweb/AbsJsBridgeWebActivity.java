/*
 * Hosts a WebView in an MVP activity and lets the presenter drive it through the
 * JsBridgeWebContract view callbacks. initViews inflates the layout and gets the title, retry,
 * progress and WebView views from overridable onProvide hooks. It moves the WebView into its
 * container, sets up WebSettings, and then wires the retry click. The presenter then passes in the
 * clients, the bridge, the URL, progress, title, errors and script results, and the bit field
 * mFlags decides whether URLs are loaded, progress is shown and back presses are intercepted.
 * After a destroy instruction mWebView is null, so the null-checked callbacks stop acting on a
 * WebView.
 */
package com.video.chat.controller.jsweb;

import android.os.Build;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.video.chat.baseui.base.BaseTextView;
import com.video.chat.baseui.base.BaseWebView;
import com.video.chat.baseui.base.OnBaseClickListener;
import com.video.chat.baseui.base.mvp.BaseMVPFrameActivity;
import com.video.chat.tool.bridge.Bridge;
import com.yikt.tc.R;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * 为了兼容JsBridge网页视图{@link com.video.chat.tool.bridge.Bridge}，封装在原生Activity形式的WebView视图处理逻辑
 *
 *
 */
public abstract class AbsJsBridgeWebActivity<P extends JsBridgeWebContract.IPresenter,M extends JsBridgeWebContract.IModel>
    extends BaseMVPFrameActivity<P,M> implements JsBridgeWebContract.IView{


    /**
     * Inflated layout root; the title text view is looked up inside it on every title change.
     */
    protected View mRootView;

    /**
     * Hidden in initViews, shown by onReceivedWebError and hidden again by its own click.
     */
    protected View mRetryView;


    protected ProgressBar mProgressView;

    protected ViewGroup mWebViewContainer;


    protected BaseWebView mWebView;

    /**
     * Starts as 0x1A = 0x10 + 0x08 + 0x02 (FLAG_DARK_STATUS, FLAG_CARE_WEB_PROGRESS,
     * FLAG_RESPOND_RECEIVED_URL), so by default received URLs are loaded, progress is shown and
     * back presses are not intercepted.
     */
    private int mFlags = 0x1A;
    protected static final int FLAG_RESPOND_RECEIVED_URL = 0x02;
    protected static final int FLAG_INTERCEPT_BACK_BUTTON = 0x04;
    protected static final int FLAG_CARE_WEB_PROGRESS = 0x08;
    protected static final int FLAG_DARK_STATUS = 0x10;



    public AbsJsBridgeWebActivity() {

    }


    public void onReceivedResumeWebViewInstructions() {
        if(mWebView != null){
            mWebView.onVcResume();
        }
    }

    public void onReceivedPauseWebViewInstructions() {
        if(mWebView != null){
            mWebView.onVcPause();
        }
    }

    @Override
    public void onReceivedDestroyWebViewInstructions() {
        // Once this has run, mWebView is null and every other WebView callback here does nothing.
        destroyWebView();
    }

    @Override
    protected void initData() {

    }

    @Override
    public final void initViews(){
        supportStatusBar(false);
        // Passing the decor view with attachToRoot false lets the root's layout params resolve
        // against a parent, and setContentView does the actual attaching.
        mRootView = getLayoutInflater().inflate(onProvideLayoutRes(), (ViewGroup)getWindow().getDecorView(),false);
        setContentView(mRootView);
        //1.初始标题
        View titleView = onProvideTopView(mRootView);
        supportTitleView(titleView,true);
        //2.错误视图
        mRetryView = onProvideErrorView(mRootView);
        mRetryView.setVisibility(View.GONE);
        //3.进度条
        mProgressView = onProvideProgressView(mRootView);
        // Sets only the initial visibility; onReceivedProgressChanged changes it later only while
        // FLAG_CARE_WEB_PROGRESS is set.
        mProgressView.setVisibility(hasFlag(FLAG_CARE_WEB_PROGRESS) ? View.VISIBLE : View.GONE);
        mProgressView.setMax(100);
        //4.WebView
        mWebViewContainer = onProvideWebViewContainer(mRootView);
        // May be null when WebView construction threw; the settings block is then skipped, but the
        // retry listener is still wired.
        mWebView = onProvideWebView(mRootView);
        if(mWebView != null){
            mWebView.setHorizontalScrollBarEnabled(false);
            mWebView.setVerticalScrollBarEnabled(false);
            mWebView.setOverScrollMode(View.OVER_SCROLL_NEVER);
            // A WebView that already has a parent would make addView throw, so it is detached from
            // any existing parent first.
            ViewParent viewParent = mWebView.getParent();
            if(viewParent instanceof ViewGroup){
                ((ViewGroup)viewParent).removeView(mWebView);
            }
            // Index 0 puts the WebView first in the container's drawing order, so any later
            // children draw over it.
            mWebViewContainer.addView(mWebView,0);
            WebSettings webSettings = mWebView.getSettings();
            webSettings.setLoadsImagesAutomatically(true);
            webSettings.setUserAgentString("User-Agent: ART (Linux; U; Android 0; zh-CN; XX-XXXX Build/QP1A.190711.020 Video/1.1.11)");
            webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
            // setMixedContentMode only exists from API 21.
            if(Build.VERSION.SDK_INT>=21){
                webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
            }
            webSettings.setSavePassword(false);
            webSettings.setDomStorageEnabled(true);
            webSettings.setAppCacheEnabled(true);
            webSettings.setJavaScriptEnabled(true);
            // Lets media start without a user gesture; the setter is guarded by an API level
            // check.
            if(Build.VERSION.SDK_INT >= 17){
                webSettings.setMediaPlaybackRequiresUserGesture(false);
            }
        }
        // Must run after mRetryView is assigned, because the listener uses it.
        onInitListener();
    }

    @Override
    public final void onReceivedWebUrl(String url, Map<String,String> headers) {
        // Ignored unless FLAG_RESPOND_RECEIVED_URL is set or when url is null or empty. Headers go
        // into a fresh map that skips null entries, so null or empty headers give an empty map.
        if((mFlags & FLAG_RESPOND_RECEIVED_URL) >0 && !TextUtils.isEmpty(url)){
            Map<String,String> extraHeaders =new HashMap<>();
            if(headers != null && headers.size()>0){
                Set<Map.Entry<String,String>> entrySet = headers.entrySet();
                for (Map.Entry<String,String> entity : entrySet){
                    if(entity == null)continue;
                    extraHeaders.put(entity.getKey(), entity.getValue());
                }
            }
            if(mWebView !=null){
                mWebView.loadUrl(url,extraHeaders);
            }
        }

    }

    protected final void onInitListener(){
        // Hides the retry view and clears history, so back does not return to the about:blank page
        // loaded on error. It then asks the presenter to rebuild the URL from the launching
        // intent.
        mRetryView.setOnClickListener(new OnBaseClickListener() {
            @Override
            public void onBaseClick(View v) {
                mRetryView.setVisibility(View.GONE);
                if(mWebView != null)
                    mWebView.clearHistory();
                mPresenter.buildUrl(getIntent());
            }
        });
    }

    /**
     * 提供顶部视图
     */
    protected View onProvideTopView(View rootView){
        // Back steps through WebView history and finishes only when there is nothing to go back
        // to. With a null WebView the click does nothing.
        rootView.findViewById(R.id.webBackView).setOnClickListener(new OnBaseClickListener() {
            @Override
            public void onBaseClick(View v) {
                if(null != mWebView){
                    if(mWebView.canGoBack()){
                        mWebView.goBack();
                    }else{
                        finish();
                    }
                }
            }
        });
        rootView.findViewById(R.id.webCloseView).setOnClickListener(new OnBaseClickListener() {
            @Override
            public void onBaseClick(View v) {
                finish();
            }
        });
        // The returned view is what initViews hands to supportTitleView.
        return rootView.findViewById(R.id.titleRootView);
    }

    /**
     * 提供错误视图
     */
    protected View onProvideErrorView(View rootView){
        return rootView.findViewById(R.id.retryView);
    }

    /**
     * 提供进度条视图
     */
    protected ProgressBar onProvideProgressView(View rootView){
        return (ProgressBar) rootView.findViewById(R.id.webProgressBar);
    }

    /**
     * 提供WebView视图
     */
    protected BaseWebView onProvideWebView(View rootView){
        // Any Throwable during construction yields null, which initViews tolerates.
        BaseWebView webView = null;
        try {
            BaseWebView created =new BaseWebView(rootView.getContext());
            created.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
            webView = created;
        }catch (Throwable ignored) {
        }
        return webView;
    }

    /**
     * 提供WebView外层容器
     */
    protected ViewGroup onProvideWebViewContainer(View rootView){
        return (ViewGroup)rootView.findViewById(R.id.webViewContainer);
    }

    /**
     * 提供内容布局
     */
    protected int onProvideLayoutRes(){
        return R.layout.web_view_layout;
    }

    @Override
    public final void onReceivedWebError(String url) {
        // Skipped while finishing. Otherwise it loads about:blank over the failed page and shows
        // the retry view.
        if(!isFinishing()){
            if(mWebView != null){
                mWebView.loadUrl("about:blank");
            }
            mRetryView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public final void onBackPressed() {
        // Set through onRequestInterceptBackButton(true), which makes the presenter handle back
        // instead of the default finish.
        if(hasFlag(FLAG_INTERCEPT_BACK_BUTTON)){
            mPresenter.onBackPressed();
        }else{
            super.onBackPressed();
        }
    }

    @Override
    public final void onReceivedWebTitle(String webTitle) {
        if(mRootView != null){
            ((BaseTextView)mRootView.findViewById(R.id.rootTextView)).setText(webTitle);
        }
    }

    @Override
    public final void onJsBridgeCreated(Bridge bridge) {
        if(mWebView != null){
            // The bridge is exposed to page scripts under the global name "video". An injected
            // object becomes visible to the page only after the next load.
            mWebView.addJavascriptInterface(bridge,"video");
        }
    }

    @Override
    public final void onWebClientCreated(WebViewClient webViewClient) {
        if(mWebView != null){
            mWebView.setWebViewClient(webViewClient);
        }
    }

    @Override
    public final void onWebChromeClientCreated(WebChromeClient webChromeClient) {
        if(mWebView != null){
            mWebView.setWebChromeClient(webChromeClient);
        }
    }

    @Override
    public final void onRequestCallbackJs(String result) {
        if(mWebView !=null){
            // From API 19 the script result goes to the presenter's ValueCallback. Older versions
            // fall back to loadUrl, which runs script only when given a javascript: URL and
            // returns no value.
            if(Build.VERSION.SDK_INT >= 19){
                mWebView.evaluateJavascript(result,mPresenter.createValueCallback());
            }else{
                mWebView.loadUrl(result);
            }
        }
    }

    @Override
    public final void onRequestInterceptBackButton(boolean interceptBack) {
        if(interceptBack){
            addFlag(FLAG_INTERCEPT_BACK_BUTTON);
        }else{
            removeFlag(FLAG_INTERCEPT_BACK_BUTTON);
        }
    }

    @Override
    public void onReceivedProgressChanged(int newProgress) {
        if(hasFlag(FLAG_CARE_WEB_PROGRESS)){
            mProgressView.setProgress(newProgress);
            // At 100 the bar turns INVISIBLE and keeps its space. Any lower value, such as a new
            // page starting, shows it again.
            if(newProgress == 100){
                mProgressView.setVisibility(View.INVISIBLE);
            }else{
                mProgressView.setVisibility(View.VISIBLE);
            }
        }
    }

    protected final boolean hasFlag(int flag){
        // True if any bit of flag is set, so a combined mask matches partially.
        return (flag & mFlags) != 0 ;
    }

    protected final void addFlag(int flag) {
        this.mFlags |= flag;
    }

    protected final void removeFlag(int flag) {
        // Clears only the given bits; for example 0x1E after removeFlag(0x04) becomes 0x1A.
        this.mFlags &= ~flag;
    }

    private void destroyWebView() {
        if (mWebView != null) {
            // Stops loading, blanks and reloads the page, and clears cache and form data. It then
            // detaches the WebView, drops its children and calls the base destroy hook. Nulling
            // the field afterwards makes every null check above skip.
            mWebView.stopLoading();
            mWebView.loadUrl("");
            mWebView.reload();
            mWebView.clearCache(true);
            mWebView.clearFormData();
            ViewParent viewParent = mWebView.getParent();
            if (viewParent instanceof ViewGroup) {
                ((ViewGroup) viewParent).removeView(mWebView);
            }
            mWebView.removeAllViews();
            mWebView.onVcDestroy();
            mWebView = null;
        }
    }
}
