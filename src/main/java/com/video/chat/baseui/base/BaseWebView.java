/*
 * WebView that absorbs failures from a few base calls and wraps its lifecycle calls. Both loadUrl
 * overloads drop a NullPointerException, and setOverScrollMode drops any Throwable. onVcResume,
 * onVcPause and onVcDestroy call WebView's onResume, onPause and destroy through reflection. If a
 * reflective step fails, they call the same method directly in finally, logging each failure.
 * fixVcSecurity removes three named JavaScript interfaces.
 */
package com.video.chat.baseui.base;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.webkit.WebView;

import com.video.chat.util.LogUtil;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Map;

public class BaseWebView extends WebView {

    public BaseWebView(Context context) {
        super(context);
    }

    public BaseWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BaseWebView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public BaseWebView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    public BaseWebView(Context context, AttributeSet attrs, int defStyleAttr, boolean privateBrowsing) {
        super(context, attrs, defStyleAttr, privateBrowsing);
    }

    @Override
    public void loadUrl(String url) {
        // A NullPointerException from the base load is dropped, so the URL is not loaded and the
        // caller is not told.
        try {
            super.loadUrl(url);
        } catch (NullPointerException e) {

        }
    }

    @Override
    public void loadUrl(String url, Map<String, String> additionalHttpHeaders) {
        try {
            super.loadUrl(url, additionalHttpHeaders);
        } catch (NullPointerException npe) {

        }
    }

    @Override
    public void setOverScrollMode(int mode) {
        // View's constructor calls setOverScrollMode, so a throw from the WebView base here would
        // otherwise escape construction; every Throwable is caught and nothing is rethrown.
        try {
            super.setOverScrollMode(mode);
        } catch (Throwable e) {
            String error = Log.getStackTraceString(e);
            if (!error.contains("android.content.pm.PackageManager$NameNotFoundException") &&
                    !error.contains("java.lang.RuntimeException: Cannot load WebView") &&
                    !error.contains("android.webkit.WebViewFactory$MissingWebViewPackageException: Failed to load WebView provider: No WebView installed")) {
            }
        }
    }

    public final void fixVcSecurity() {
        try {
            // Each removal has its own try, so a failure on one name does not skip the others.
            removeJavascriptInterface("searchBoxJavaBridge_");
        } catch (Exception e) {
        }
        try {
            removeJavascriptInterface("accessibility");
        } catch (Exception e) {
        }
        try {
            removeJavascriptInterface("accessibilityTraversal");
        } catch (Exception e) {
        }
    }

    public final void onVcResume() {
        boolean exception = false;
        // On success the finally block does nothing; on any of the caught reflective exceptions
        // the direct onResume call runs instead. An exception thrown inside onResume itself
        // arrives as InvocationTargetException, so onResume is then called a second time.
        try {
            Class c = Class.forName("android.webkit.WebView");
            Method m = c.getMethod("onResume", new Class[]{});
            m.invoke(this, new Object[]{});
        } catch (IllegalArgumentException e) {
            LogUtil.d("WebView", e);
            exception = true;
        } catch (IllegalAccessException e) {
            LogUtil.d("WebView", e);
            exception = true;
        } catch (InvocationTargetException e) {
            LogUtil.d("WebView", e);
            exception = true;
        } catch (NoSuchMethodException e) {
            LogUtil.d("WebView", e);
            exception = true;
        } catch (ClassNotFoundException e) {
            LogUtil.d("WebView", e);
            exception = true;
        } finally {
            if (exception) {
                try {
                    onResume();
                } catch (Exception ex) {
                    LogUtil.d("WebView", ex);
                }
            }
        }
    }

    public final void onVcPause() {
        boolean exception = false;
        // Same reflect-then-fallback pattern as onVcResume, applied to onPause.
        try {
            Class c = Class.forName("android.webkit.WebView");
            Method m = c.getMethod("onPause", new Class[]{});
            m.invoke(this, new Object[]{});
        } catch (IllegalArgumentException e) {
            LogUtil.d("WebView", e);
            exception = true;
        } catch (IllegalAccessException e) {
            LogUtil.d("WebView", e);
            exception = true;
        } catch (InvocationTargetException e) {
            LogUtil.d("WebView", e);
            exception = true;
        } catch (NoSuchMethodException e) {
            LogUtil.d("WebView", e);
            exception = true;
        } catch (ClassNotFoundException e) {
            LogUtil.d("WebView", e);
            exception = true;
        } finally {
            if (exception) {
                try {
                    onPause();
                } catch (Exception ex) {
                    LogUtil.d("WebView", ex);
                }
            }
        }
    }

    public final void onVcDestroy() {
        boolean exception = false;
        // Same reflect-then-fallback pattern, applied to destroy; after destroy the WebView must
        // not be used again.
        try {
            Class c = Class.forName("android.webkit.WebView");
            Method m = c.getMethod("destroy", new Class[]{});
            m.invoke(this, new Object[]{});
        } catch (IllegalArgumentException e) {
            LogUtil.d("WebView", e);
            exception = true;
        } catch (IllegalAccessException e) {
            LogUtil.d("WebView", e);
            exception = true;
        } catch (InvocationTargetException e) {
            LogUtil.d("WebView", e);
            exception = true;
        } catch (NoSuchMethodException e) {
            LogUtil.d("WebView", e);
            exception = true;
        } catch (ClassNotFoundException e) {
            LogUtil.d("WebView", e);
            exception = true;
        } finally {
            if (exception) {
                try {
                    destroy();
                } catch (Exception ex) {
                    LogUtil.d("WebView", ex);
                }
            }
        }
    }

    public final String provideOverloadedUserAgent(String userAgent) {
        // Ignores userAgent and always returns an empty string.
        return "";
    }

}
