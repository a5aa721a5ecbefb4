/*
 * Builds Retrofit instances through ApiClient; createClient appends the configured api_path and a
 * trailing slash, because Retrofit requires base URLs to end with one.
 */
package com.renrorel.german.network

import com.renrorel.appconfig.ConfigManager
import retrofit2.Retrofit

/**
 * Retrofit for the app's API, with the headers every API request carries (ApiClient).
 */
object RetrofitFactory {

    fun getRetrofit(apiBaseUrl: String): Retrofit = ApiClient.getRetrofit(apiBaseUrl)

    /**
     * From a host's base URL (scheme and host): the API lives under the config's api_path there.
     */
    fun createClient(baseUrl: String): Retrofit =
        getRetrofit(baseUrl + ConfigManager.configInfo4.urlPath.api_path + "/")
}
