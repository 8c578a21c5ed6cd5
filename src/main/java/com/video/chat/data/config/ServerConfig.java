/*
 * Keeps process-wide app settings in static fields. init stores the version and app name and
 * replaces the placeholder secret with 32 characters cut from a decoded constant. The getters
 * return whatever init last set, and the initial placeholders until it runs.
 */
package com.video.chat.data.config;

import com.video.chat.tool.ServerTime;

import java.lang.annotation.ElementType;
import java.lang.annotation.Target;

/**
 * 服务器配置
 **/
public final class ServerConfig {
    public static final int ENV_DEV = 10;
    public static final int ENV_PRE = 1003;
    public static final int ENV_TEST = 103;
    public static final int ENV_ONLINE = 2006;
    private static String versionName = "versionName";
    private static String appName = "appName";
    private static String secret = "s";

    /**
     * 记录版本名与应用名,并解出参数加密用的密钥
     */
    public static void init(String versionName, String appName) {
        ServerConfig.versionName = versionName;
        ServerConfig.appName = appName;
        // substring(32, 64) takes characters 32 to 63 of the decoded string, so the secret is 32
        // characters long. init throws StringIndexOutOfBoundsException if ServerTime.d returns
        // fewer than 64 characters.
        secret = ServerTime.d("ZTBkZjU0ELrtH6B8QCKeURDyIhjyCqPuBMP7NMJdZHl2JFehACDbCPSwJuAlEcWlO7BdQKEkPAAxWRQlRzN0MGRgCJG9WOqlLfMnPxJhXOkwK9ImUsA9E1M3VVUrRLTj").substring(32, 64);
    }

    public static String getAppName() {
        return appName;
    }

    public static String getVersionName() {
        return versionName;
    }

    public static String getSecret() {
        return secret;
    }

    /**
     * Fixed base URL whatever the ENV_ constants say; isQaOrOnline and isRelease are fixed as
     * well. The system property vc.api.url, when set, points the app at another server.
     */
    public static String getApiUrl() {
        return System.getProperty("vc.api.url", "https://server.example");
    }

    public static boolean isQaOrOnline() {
        return true;
    }

    public static boolean isRelease() {
        return true;
    }

    @Target({ElementType.FIELD, ElementType.METHOD, ElementType.PARAMETER, ElementType.LOCAL_VARIABLE})
    public @interface EnvDef {
    }
}
