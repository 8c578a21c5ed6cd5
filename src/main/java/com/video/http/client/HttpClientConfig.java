/*
 * Holds the settings for building an OkHttp client and exposes them as plain setters plus
 * chainable with-style variants. VcDownLoadManager.init reads the protected fields directly, so a
 * config must be fully populated before init is called; later changes do not reach a client
 * already built. Defaults give 8-second timeouts, a pool size derived from the CPU count, and the
 * VideoChat processing type. Everything left null keeps OkHttp's own default when init builds the
 * client.
 */
package com.video.http.client;

import com.video.http.client.interfaces.CookieCache;
import com.video.http.client.security.SEVerifier;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.net.Proxy;
import java.util.HashMap;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.X509TrustManager;

import okhttp3.Dns;
import okhttp3.Interceptor;

public class HttpClientConfig {
    /**
     * init uses the trust manager and sslSocketFactory only as a pair: the socket factory is
     * applied only when this trust manager is also non-null, so setting just one of them leaves
     * the default TLS setup in place.
     */
    protected X509TrustManager trustManager;
    protected SSLSocketFactory sslSocketFactory;
    protected HostnameVerifier hostnameVerifier;
    protected String userAgent;
    protected Proxy proxy;
    protected String baseUrl;
    /**
     * All three timeouts are in milliseconds, because init passes them with TimeUnit.MILLISECONDS;
     * 8000 means eight seconds each for connect, read and write.
     */
    protected long connectTimeout = 8000L;
    protected long readTimeout = 8000L;
    protected long writeTimeout = 8000L;
    /**
     * Passed as-is, together with userAgent, into the UserAgentInterceptor that init adds to every
     * client.
     */
    protected HashMap<String, String> baseHeaders;
    protected CookieCache cookieCache;
    protected Dns dns;
    protected Interceptor interceptor;
    // 线程池大小
    protected int poolSize = Math.max(2, Runtime.getRuntime().availableProcessors()) + 1;
    // 响应处理类型
    protected int responseProcessingType = ResponseProcessingType.VideoChat;
    // 帮助安全加密
    protected SEVerifier seVerifier;

    public HttpClientConfig() {
    }

    public void setSecurityOfHostnameVerifier(HostnameVerifier hostnameVerifier) {
        this.hostnameVerifier = hostnameVerifier;
    }

    /**
     * Each with* method delegates to its set* counterpart and returns this, so settings can be
     * chained, e.g. new HttpClientConfig().withHost(h).withConnectTimeout(5000).
     */
    public HttpClientConfig withSecurityHostnameVerifier(HostnameVerifier hostnameVerifier) {
        setSecurityOfHostnameVerifier(hostnameVerifier);
        return this;
    }

    public void setSecurityOfSSLSocketFactory(SSLSocketFactory sslSocketFactory) {
        this.sslSocketFactory = sslSocketFactory;
    }

    public HttpClientConfig withSecurityOfSSLSocketFactory(SSLSocketFactory hostnameVerifier) {
        setSecurityOfSSLSocketFactory(hostnameVerifier);
        return this;
    }

    public void setSecurityOfTrustManager(X509TrustManager trustManager) {
        this.trustManager = trustManager;
    }

    public HttpClientConfig withSecurityOfTrustManager(X509TrustManager trustManager) {
        setSecurityOfTrustManager(trustManager);
        return this;
    }

    public void setUserAgent(String ua) {
        this.userAgent = ua;
    }

    public HttpClientConfig withUserAgent(String ua) {
        this.setUserAgent(ua);
        return this;
    }

    public void setProxy(Proxy proxy) {
        this.proxy = proxy;
    }

    public HttpClientConfig withProxy(Proxy proxy) {
        setProxy(proxy);
        return this;
    }

    public void setHost(String baseUrl) {
        this.baseUrl = baseUrl;
    }

    public HttpClientConfig withHost(String host) {
        setHost(host);
        return this;
    }

    public void setConnectTimeout(long connectTimeout) {
        this.connectTimeout = connectTimeout;
    }

    public HttpClientConfig withConnectTimeout(long connectTimeout) {
        setConnectTimeout(connectTimeout);
        return this;
    }

    public void setReadTimeout(long readTimeout) {
        this.readTimeout = readTimeout;
    }

    public HttpClientConfig withReadTimeout(long readTimeout) {
        setReadTimeout(readTimeout);
        return this;
    }

    public void setWriteTimeout(long writeTimeout) {
        this.writeTimeout = writeTimeout;
    }

    public HttpClientConfig withWriteTimeout(long writeTimeout) {
        setWriteTimeout(writeTimeout);
        return this;
    }

    /**
     * Stores the caller's map itself rather than a copy, so later changes to that map are also
     * seen through getBaseHeaders and by anything already holding it.
     */
    public void setBaseHeaders(HashMap<String, String> heads) {
        baseHeaders = heads;
    }

    public HttpClientConfig withBaseHeaders(HashMap<String, String> heads) {
        setBaseHeaders(heads);
        return this;
    }

    public HashMap<String, String> getBaseHeaders() {
        return baseHeaders;
    }

    public void setCookieCache(CookieCache cookieCache) {
        this.cookieCache = cookieCache;
    }

    public HttpClientConfig withCookieCache(CookieCache cookieCache) {
        setCookieCache(cookieCache);
        return this;
    }

    public void setDns(Dns dns) {
        this.dns = dns;
    }

    public HttpClientConfig withDns(Dns dns) {
        setDns(dns);
        return this;
    }

    public void setInterceptor(Interceptor interceptor) {
        this.interceptor = interceptor;
    }

    public HttpClientConfig withInterceptor(Interceptor interceptor) {
        setInterceptor(interceptor);
        return this;
    }

    /**
     * Zero and negative sizes are silently ignored and the previous value is kept, e.g.
     * setPoolSize(0) leaves the CPU-based default unchanged.
     */
    public void setPoolSize(int poolSize) {
        if (poolSize > 0) {
            this.poolSize = poolSize;
        }
    }

    public HttpClientConfig withPoolSize(int poolSize) {
        setPoolSize(poolSize);
        return this;
    }

    public void setResponseProcessingType(@ResponseProcessingType.Def int responseProcessingType) {
        this.responseProcessingType = responseProcessingType;
    }

    public HttpClientConfig withResponseProcessingType(@ResponseProcessingType.Def int type) {
        setResponseProcessingType(type);
        return this;
    }

    public void setSecurity(SEVerifier seVerifier) {
        this.seVerifier = seVerifier;
    }

    public HttpClientConfig withSecurity(SEVerifier seVerifier) {
        setSecurity(seVerifier);
        return this;
    }

    /**
     * The constants are distinct bit values: VideoChat = 1 and None = 1 << 1 = 2. Def has SOURCE
     * retention, so it only marks int fields and parameters for tools and is discarded at compile
     * time; any int is still accepted at runtime.
     */
    interface ResponseProcessingType {
        int VideoChat = 1;
        int None = VideoChat << 1;

        @Target({ElementType.FIELD, ElementType.METHOD, ElementType.PARAMETER, ElementType.LOCAL_VARIABLE})
        @Documented
        @Retention(RetentionPolicy.SOURCE)
        @interface Def {
        }
    }
}
