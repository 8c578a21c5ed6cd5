/*
 * Builds the TLS pieces for HTTP clients: getSSLSocketFactory makes an SSL context whose only
 * trust manager is this class, and getHostnameVerifier returns a verifier using OkHttp's standard
 * hostname rules. Every trust decision goes to the platform's default X509 trust manager; this
 * class adds only the optional logging of rejected server chains.
 */
package com.video.chat.core.network.http.tls;

import android.util.Log;

import com.video.http.client.security.SwitchVerifier;

import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import okhttp3.internal.tls.OkHostnameVerifier;

/**
 * TLS setup shared by the API and the download client: the platform's trusted certificates and
 * the standard hostname check. isDebug only makes rejected certificates logged.
 */
public class TrustManager implements X509TrustManager {
    private final X509TrustManager platform;
    private final boolean isDebug;

    public TrustManager(boolean isDebug) {
        this.isDebug = isDebug;
        try {
            TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            // A null KeyStore makes the factory use the system's installed CA certificates.
            factory.init((KeyStore) null);
            // Only the first manager the factory returns is used, cast to X509TrustManager.
            platform = (X509TrustManager) factory.getTrustManagers()[0];
        } catch (GeneralSecurityException e) {
            // Setup errors become unchecked, so a failure shows up when the client is built
            // instead of being handled by each caller.
            throw new IllegalStateException(e);
        }
    }

    public static SSLSocketFactory getSSLSocketFactory(boolean isDebug) {
        try {
            SSLContext context = SSLContext.getInstance("TLS");
            // Null key managers mean no client certificate is offered; a null random source takes
            // the default one.
            context.init(null, new javax.net.ssl.TrustManager[]{new TrustManager(isDebug)}, null);
            return context.getSocketFactory();
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    public static VcVerifier getHostnameVerifier() {
        return new VcVerifier();
    }

    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        platform.checkClientTrusted(chain, authType);
    }

    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        try {
            platform.checkServerTrusted(chain, authType);
        } catch (CertificateException e) {
            if (isDebug) {
                Log.d("TrustManager", "server certificate rejected", e);
            }
            // Always rethrown, so debug mode changes only the log and never the outcome of the
            // handshake.
            throw e;
        }
    }

    @Override
    public X509Certificate[] getAcceptedIssuers() {
        return platform.getAcceptedIssuers();
    }

    /**
     * Hostname check of the API client; it also keeps the network flags the client hands it.
     */
    public static class VcVerifier extends SwitchVerifier implements HostnameVerifier {
        /**
         * volatile, so flags set on one thread are seen when read on another.
         */
        private volatile int netFlags;

        @Override
        public boolean verify(String hostname, SSLSession session) {
            return OkHostnameVerifier.INSTANCE.verify(hostname, session);
        }

        @Override
        public int getNetFlags() {
            return netFlags;
        }

        @Override
        public void setNetFlags(int flags) {
            netFlags = flags;
        }
    }
}
