/*
 * Builds and caches three Retrofit instances with Gson conversion and RxJava2 call adapters, each
 * on its own OkHttp client that carries the caller's header interceptor. Each getter reuses its
 * cached instance until it is first requested or asked for a different base URL, so an interceptor
 * passed on a later call with the same URL is ignored. The variants differ in timeouts: 30 seconds
 * for the first and third, shorter limits plus an overall call timeout for the single-coterie one.
 * For HTTPS base URLs the client gets a socket factory from a fresh TLS context when one can be
 * created.
 */
package com.renrorel.network

import android.util.Log
import java.security.SecureRandom
import java.util.Locale
import java.util.concurrent.TimeUnit
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLSocketFactory
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory

object RetrofitClient {
    private var TAG = "Retrofit"

    private lateinit var mRetrofit: Retrofit
    private lateinit var mSingleCoterieRetrofit: Retrofit
    private lateinit var mThirdRetrofit: Retrofit
    private var TIMEOUT_SECONDS = 30

    /**
     * Sends full request and response bodies, line by line, to Log.d under TAG through LogPrinter.
     */
    private val loggingInterceptor: HttpLoggingInterceptor = HttpLoggingInterceptor(LogPrinter).setLevel(HttpLoggingInterceptor.Level.BODY)

    private object LogPrinter : HttpLoggingInterceptor.Logger {
        override fun log(message: String) {
            Log.d(TAG, message)
        }
    }

    private var curlInterceptor: LoggingInterceptor = LoggingInterceptor("large cURL String =")

    fun getRetrofit(baseUrl: String, headersInterceptor: Interceptor): Retrofit {
        if(!::mRetrofit.isInitialized || baseUrl != mRetrofit.baseUrl().toString()){
            val builder = OkHttpClient.Builder()
                .addInterceptor(headersInterceptor)
                .writeTimeout(TIMEOUT_SECONDS.toLong(), TimeUnit.SECONDS)
                .readTimeout(TIMEOUT_SECONDS.toLong(), TimeUnit.SECONDS)
                .connectTimeout(TIMEOUT_SECONDS.toLong(), TimeUnit.SECONDS)
            // Lowercasing with Locale.ROOT lets "HTTPS:" match too, and locale-specific case rules
            // cannot change the result.
            if (baseUrl.isNotEmpty() && baseUrl.toLowerCase(Locale.ROOT).contains("https:")) {
                try {
                    val socketFactory = createSslSocketFactory()
                    if (socketFactory != null) {
                        builder.sslSocketFactory(socketFactory)
                    }
                } catch (e: Exception){
                    e.printStackTrace()
                    Log.e(TAG, e.message)
                }
            }
            val client = builder.build()

            mRetrofit = Retrofit.Builder().client(client)
                .addConverterFactory(GsonConverterFactory.create())
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .baseUrl(baseUrl).build()
        }

        return mRetrofit
    }

    fun getSingleCoterieRetrofit(baseUrl: String, headersInterceptor: Interceptor): Retrofit {
        if(!::mSingleCoterieRetrofit.isInitialized || baseUrl != mSingleCoterieRetrofit.baseUrl().toString()){
            // Shorter limits than the other clients: writes 5 s, reads and connects 10 s, and
            // callTimeout caps the whole call at 10 s.
            val builder = OkHttpClient.Builder()
                .addInterceptor(headersInterceptor)
                .writeTimeout(5L, TimeUnit.SECONDS)
                .readTimeout(10L, TimeUnit.SECONDS)
                .connectTimeout(10L, TimeUnit.SECONDS)
                .callTimeout(10L, TimeUnit.SECONDS)
            if (baseUrl.isNotEmpty() && baseUrl.toLowerCase(Locale.ROOT).contains("https:")) {
                try {
                    val socketFactory = createSslSocketFactory()
                    if (socketFactory != null) {
                        builder.sslSocketFactory(socketFactory)
                    }
                } catch (e: Exception){
                    e.printStackTrace()
                    Log.e(TAG, e.message)
                }
            }
            val client = builder.build()

            mSingleCoterieRetrofit = Retrofit.Builder().client(client)
                .addConverterFactory(GsonConverterFactory.create())
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .baseUrl(baseUrl).build()
        }

        return mSingleCoterieRetrofit
    }

    fun getThirdRetrofit(baseUrl: String, headersInterceptor: Interceptor): Retrofit {
        if(!::mThirdRetrofit.isInitialized || baseUrl != mThirdRetrofit.baseUrl().toString()){
            val builder = OkHttpClient.Builder()
                .writeTimeout(TIMEOUT_SECONDS.toLong(), TimeUnit.SECONDS)
                .addInterceptor(headersInterceptor)
                .readTimeout(TIMEOUT_SECONDS.toLong(), TimeUnit.SECONDS)
                .connectTimeout(TIMEOUT_SECONDS.toLong(), TimeUnit.SECONDS)
            if (baseUrl.isNotEmpty() && baseUrl.toLowerCase(Locale.ROOT).contains("https:")) {
                try {
                    val socketFactory = createSslSocketFactory()
                    if (socketFactory != null) {
                        builder.sslSocketFactory(socketFactory)
                    }
                } catch (e: Exception){
                    e.printStackTrace()
                    Log.e(TAG, e.message)
                }
            }
            val client = builder.build()

            mThirdRetrofit = Retrofit.Builder().client(client)
                .addConverterFactory(GsonConverterFactory.create())
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .baseUrl(baseUrl).build()
        }

        return mThirdRetrofit
    }

    /**
     * Returns null instead of throwing when TLS is unavailable or initialization fails; callers
     * then keep the default factory.
     */
    private fun createSslSocketFactory(): SSLSocketFactory? {
        try {
            val sc = SSLContext.getInstance("TLS")
            // Null trust managers select the platform's default certificate validation
            sc.init(null, null, SecureRandom())
            return sc.socketFactory
        } catch (e: Exception) {
        }
        return null
    }
}
