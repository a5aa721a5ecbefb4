/*
 * Supplies Retrofit instances from RetrofitClient that all share one interceptor, which stamps
 * every outgoing request with auth, locale, app version, channel and tracing headers before
 * passing it on. The headers are computed for each request, so a login or locale change applies to
 * the next call without rebuilding any client.
 */
package com.renrorel.german.network

import com.renrorel.german.MyApp
import com.renrorel.german.store.SessionStore
import com.renrorel.german.utils.AppUrlConfig
import com.renrorel.german.utils.isFeatureEnabled
import com.renrorel.german.utils.hasLogin as isLoggedIn
import com.renrorel.network.RetrofitClient
import com.werb.okcurl.OkCurl
import java.util.UUID
import okhttp3.Interceptor
import okhttp3.Response

object ApiClient {

    private val httpClient: Interceptor = AuthInterceptor
    private val curlLogger = OkCurl("cURL String =")

    private object AuthInterceptor : Interceptor {
        override fun intercept(chain: Interceptor.Chain): Response? {
            // header() replaces any value already set under that name. The Authorization value
            // uses the session token when logged in and the visitor token otherwise.
            val builder = chain.request().newBuilder()
                .header("Authorization", "token ${if (isLoggedIn()) {
                    SessionStore.token?.token
                } else {
                    AppUrlConfig.visitorToken
                }}")
                .header("Accept-Language",MyApp.instance.resources.configuration.locale.language)
                .header("X-App-Version","Android Circles ${MyApp.instance.packageManager.getPackageInfo(MyApp.instance.packageName,0).versionName}")
                .header("X-Build-Ts", "${System.currentTimeMillis()}")
                .header("X-Channel",MyApp.instance.channel)
                .header("X-Request-ID", UUID.randomUUID().toString())
                .let { if (isFeatureEnabled()) it.header("X-App-Name","german") else it }

            return chain.proceed(builder.build())
        }
    }

    /**
     * The three factories differ only in which RetrofitClient builder they call.
     */
    fun getRetrofit(baseUrl: String) = RetrofitClient.getRetrofit(baseUrl, httpClient)

    fun getRetrofitV2(baseUrl: String) = RetrofitClient.getSingleCoterieRetrofit(baseUrl, httpClient)

    fun getRetrofitV3(baseUrl: String) = RetrofitClient.getThirdRetrofit(baseUrl, httpClient)
}
