/*
 * Process-wide entry point for translating chat messages into the device's primary language.
 * translateText resolves the language from the system locale and hands the request to one shared
 * TranslateData. It then sets the message's translate status from the outcome and forwards the
 * message to a TranslateListener. A flag shared by all calls suppresses every unsupported-language
 * notice after the first one, until reset clears it. The show-translate setting is stored through
 * HelperUtil.App(), not in this class.
 */
package com.video.chat.module.translate;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.LocaleList;
import android.text.TextUtils;

import com.video.chat.data.config.ErrorCodeConfig;
import com.video.chat.module.im.message.PrivateAbstractMessage;
import com.video.chat.tool.helper.HelperUtil;
import com.video.chat.util.LogUtil;

import java.util.Locale;

public class TranslateManager {

    private static volatile TranslateManager instance;

    /**
     * Double-checked locking: the volatile field makes the instance built inside the lock visible
     * to threads taking the unlocked fast path.
     */
    public static TranslateManager ins() {
        if (instance == null) {
            synchronized (TranslateManager.class) {
                if (instance == null) {
                    instance = new TranslateManager();
                }
            }
        }
        return instance;
    }

    private final TranslateData translateData = new TranslateData();

    /**
     * Shared by every translateText call rather than kept per message. It is true once the
     * unsupported-language notice has been delivered.
     */
    private volatile boolean isShowLanguageUnSupportTip = false;


    public void setShowChatTranslate(boolean isShowChatTranslate) {
        HelperUtil.App().setShowChatTranslate(isShowChatTranslate);
    }

    public boolean isShowChatTranslate() {
        return HelperUtil.App().isShowChatTranslate();
    }

    public void translateText(Context context, PrivateAbstractMessage message, final TranslateListener translateListener) {
        if (message == null) return;
        //native language
        String language = getSysLanguage();
        // An empty result, meaning no locale was found, returns without calling the listener.
        if (TextUtils.isEmpty(language)) return;

        translateData.translate(context, language, message, new TranslateData.IOnTranslateCallback() {
            @Override
            public void onSuccess(PrivateAbstractMessage message) {
                message.setTranslateStatus(2);
                translateListener.onTranslateSuccess(message);
            }

            @Override
            public void onError(int code, String msg) {
                // Failure sets status 3 on the original message and reports it before the
                // unsupported-language check. As a result, onTranslateFail always comes before
                // onTranslateLanguageUnSupport.
                message.setTranslateStatus(3);
                translateListener.onTranslateFail(message);

                // language not supported by the translate service; tip shown only once
                if (code == ErrorCodeConfig.TRANSLATE_LANGUAGE_UN_SUPPORT && !isShowLanguageUnSupportTip) {
                    isShowLanguageUnSupportTip = true;
                    translateListener.onTranslateLanguageUnSupport();
                }
            }
        });
    }

    /**
     * Returns only the language code, except for Chinese, which gets the country appended. For
     * example, zh_TW gives zh-TW while en_US gives en. With no locale the result is the empty
     * string.
     */
    public String getSysLanguage() {
        String language = "";
        Locale sysLocal = getSysLocale();
        if (sysLocal != null) {
            language = sysLocal.getLanguage();
            if (TextUtils.equals(Locale.CHINESE.getLanguage(), language)) {
                language = language + "-" + sysLocal.getCountry();
            }
        }
        LogUtil.d("TranslateManager language : " + language);
        return language;
    }

    /**
     * On API 24 and above, this reads the first entry of the system-wide locale list from
     * Resources.getSystem(), so it ignores the app's own configuration. An empty list or any
     * exception yields null. Older versions use Locale.getDefault().
     */
    private Locale getSysLocale() {
        Locale locale = null;
        if (Build.VERSION.SDK_INT >= 24) {
            try {
                Resources resources = Resources.getSystem();
                Configuration sysConfiguration = resources.getConfiguration();
                LocaleList localeList = sysConfiguration.getLocales();
                if (localeList != null && !localeList.isEmpty()) {
                    locale = localeList.get(0);
                }
            } catch (Exception e) {
            }
        } else {
            locale = Locale.getDefault();
        }
        return locale;
    }

    /**
     * Clears the once-only flag, so the next unsupported-language error notifies the listener
     * again.
     */
    public void reset() {
        isShowLanguageUnSupportTip = false;
    }

    public interface TranslateListener {
        void onTranslateSuccess(PrivateAbstractMessage message);

        void onTranslateFail(PrivateAbstractMessage message);

        void onTranslateLanguageUnSupport();
    }
}
