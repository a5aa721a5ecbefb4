/*
 * Configures Glide for the app: default requests prefer RGB_565 decoding and never use hardware
 * bitmaps, and network URL loading is switched to an OkHttp client. That client gets a TLS socket
 * factory whose trust manager forwards every check to the platform default. It is paired with a
 * hostname verifier that forwards to the default HttpsURLConnection verifier, plus an interceptor
 * that passes requests through unchanged. If building the socket factory fails, the client keeps
 * OkHttp's own TLS defaults.
 */
package com.renrorel.german.widget.glide

import android.content.Context
import com.bumptech.glide.Glide
import com.bumptech.glide.GlideBuilder
import com.bumptech.glide.Registry
import com.bumptech.glide.annotation.GlideModule
import com.bumptech.glide.integration.okhttp3.OkHttpUrlLoader
import com.bumptech.glide.load.DecodeFormat
import com.bumptech.glide.load.model.GlideUrl
import com.bumptech.glide.module.AppGlideModule
import com.bumptech.glide.request.RequestOptions
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.Response
import java.io.IOException
import java.io.InputStream
import java.security.KeyStore
import java.security.SecureRandom
import java.security.cert.CertificateException
import java.security.cert.X509Certificate
import javax.net.ssl.HostnameVerifier
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLSession
import javax.net.ssl.SSLSocketFactory
import javax.net.ssl.TrustManager
import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509TrustManager

@GlideModule
class GlideModelConfig : AppGlideModule() {

    override fun applyOptions(context: Context, builder: GlideBuilder) {
        // PREFER_RGB_565 halves per-pixel memory compared with ARGB_8888, though Glide may still
        // choose an alpha config when an image needs one. Disallowing hardware keeps bitmaps in a
        // software config that a Canvas can draw into and read.
        builder.setDefaultRequestOptions(
            RequestOptions()
                .format(DecodeFormat.PREFER_RGB_565)
                .disallowHardwareConfig()
        )
    }

    override fun registerComponents(context: Context, glide: Glide, registry: Registry) {
        val okBuilder = OkHttpClient.Builder()
        try {
            val sslSocketFactory = createSslSocketFactory()
            // A null factory leaves both TLS settings at OkHttp defaults; the custom verifier is
            // installed only alongside the custom factory.
            if (sslSocketFactory != null) {
                okBuilder.sslSocketFactory(sslSocketFactory)
                okBuilder.hostnameVerifier(SystemHostnameVerifier())
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        // Glide loads URLs through the OkHttp client built above
        registry.replace(
            GlideUrl::class.java,
            InputStream::class.java,
            OkHttpUrlLoader.Factory(okBuilder.addInterceptor(RequestInterceptor()).build())
        )
    }

    /**
     * Any failure is swallowed here and reported as null. That includes the NoSuchElementException
     * that first() throws while building SystemTrustManager when the platform exposes no
     * X509TrustManager.
     */
    private fun createSslSocketFactory(): SSLSocketFactory? {
        var ssfFactory: SSLSocketFactory? = null
        try {
            val sc = SSLContext.getInstance("TLS")
            sc.init(null, arrayOf<TrustManager>(SystemTrustManager()), SecureRandom())
            ssfFactory = sc.socketFactory
        } catch (e: Exception) {
        }

        return ssfFactory
    }


    /**
     * Each instance looks up the platform default trust manager once, when it is constructed.
     * Calling init with a null KeyStore makes TrustManagerFactory use the system's default
     * certificate store.
     */
    private class SystemTrustManager : X509TrustManager {

        // Delegates to the platform's default trust manager
        private val systemTrustManager: X509TrustManager = TrustManagerFactory
            .getInstance(TrustManagerFactory.getDefaultAlgorithm())
            .apply { init(null as KeyStore?) }
            .trustManagers
            .filterIsInstance<X509TrustManager>()
            .first()

        @Throws(CertificateException::class)
        override fun checkClientTrusted(
            chain: Array<X509Certificate>,
            authType: String
        ) {
            systemTrustManager.checkClientTrusted(chain, authType)
        }

        @Throws(CertificateException::class)
        override fun checkServerTrusted(
            chain: Array<X509Certificate>,
            authType: String
        ) {
            systemTrustManager.checkServerTrusted(chain, authType)
        }

        override fun getAcceptedIssuers(): Array<X509Certificate> {
            return systemTrustManager.acceptedIssuers
        }
    }

    private class SystemHostnameVerifier : HostnameVerifier {
        override fun verify(hostname: String, session: SSLSession): Boolean {
            return HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session)
        }
    }

    /**
     * Rebuilds each request from its own builder without changing anything, so requests go out
     * exactly as Glide created them; a null chain yields a null response.
     */
    class RequestInterceptor : Interceptor {
        @Throws(IOException::class)
        override fun intercept(chain: Interceptor.Chain?): Response? {
            if (chain == null) {
                return null
            }
            val newBuilder = chain.request().newBuilder()
            return chain.proceed(newBuilder.build())
        }
    }
}
