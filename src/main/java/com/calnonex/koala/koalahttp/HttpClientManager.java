/*
 * Builds and holds two OkHttp clients as a lazily created singleton. The short client has a 10 s
 * connect timeout and 20 s read and write timeouts, plus an OkCurl interceptor. The long client
 * has a 60 s connect timeout, a 120 s read timeout and a 60 s write timeout. Both are built once
 * in the constructor, and ClientHolder caches them on first use.
 */
package com.calnonex.koala.koalahttp;

import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import okhttp3.OkHttpClient;

public class HttpClientManager {

    private OkHttpClient shortClient;

    private OkHttpClient longClient;

    private static HttpClientManager instance;

    private HttpClientManager() {
        final OkHttpClient.Builder builder =
                new OkHttpClient.Builder();
        builder.connectTimeout(10 * 1000, TimeUnit.MILLISECONDS);
        builder.readTimeout(20 * 1000, TimeUnit.MILLISECONDS);
        builder.writeTimeout(20 * 1000, TimeUnit.MILLISECONDS);
        // A failure in trustAllSsl is only printed. The builder then keeps OkHttp's default TLS
        // setup, because the socket factory is set as that method's last step.
        try {
            trustAllSsl(builder);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Only the short client gets this interceptor, so requests on the long client pass without
        // it.
        builder.addInterceptor(new com.werb.okcurl.OkCurl("cURL\u00a0String\u00a0="));
        shortClient = builder.build();

        final OkHttpClient.Builder builderLong =
                new OkHttpClient.Builder();
        builderLong.connectTimeout(60 * 1000, TimeUnit.MILLISECONDS);
        builderLong.readTimeout(120 * 1000, TimeUnit.MILLISECONDS);
        builderLong.writeTimeout(60 * 1000, TimeUnit.MILLISECONDS);
        try {
            trustAllSsl(builderLong);
        } catch (Exception e) {
            e.printStackTrace();
        }
        longClient = builderLong.build();
    }

    /**
     * Double-checked lazy creation; the first caller pays for building both clients.
     */
    public static HttpClientManager getInstance() {
        if (instance == null) {
            synchronized (HttpClientManager.class) {
                if (instance == null) {
                    instance = new HttpClientManager();
                }
            }
        }
        return instance;
    }

    OkHttpClient getShortClient() {
        return shortClient;
    }

    public OkHttpClient getLongClient() {
        return longClient;
    }

    /**
     * Takes the first X509TrustManager from the platform's default trust manager factory,
     * initialised with the system key store (null). It installs that manager in a new "SSL"
     * SSLContext and hands the context's socket factory and the same manager to the builder. It
     * throws IllegalStateException when no X509TrustManager exists, and any lookup or init
     * exception propagates.
     */
    public static OkHttpClient.Builder trustAllSsl(OkHttpClient.Builder builder) throws Exception {
        final TrustManagerFactory trustManagerFactory =
                TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trustManagerFactory.init((KeyStore) null);
        X509TrustManager defaultTrustManager = null;
        for (TrustManager trustManager : trustManagerFactory.getTrustManagers()) {
            if (trustManager instanceof X509TrustManager) {
                defaultTrustManager = (X509TrustManager) trustManager;
                break;
            }
        }
        if (defaultTrustManager == null) {
            throw new IllegalStateException("No X509TrustManager available");
        }
        SSLContext sslContext = SSLContext.getInstance("SSL");
        sslContext.init(null, new TrustManager[]{defaultTrustManager}, new SecureRandom());
        final SSLSocketFactory sslSocketFactory = sslContext.getSocketFactory();
        builder.sslSocketFactory(sslSocketFactory, defaultTrustManager);
        return builder;
    }

}
