/*
 * Singleton that builds ConfigApi once from the app's API base URL and hands out its config
 * request Observable.
 */
package com.renrorel.german.ui.home.config

import com.renrorel.german.network.RetrofitFactory
import com.renrorel.german.ui.home.config.vo.TuoTaConfig
import com.renrorel.german.utils.AppUrlConfig
import io.reactivex.Observable
import retrofit2.Response

object ConfigReq {

    private val api = RetrofitFactory.getRetrofit(AppUrlConfig.apiBaseUrl).create(ConfigApi::class.java)

    fun getConfig(): Observable<Response<TuoTaConfig>> {
        return api.fetchConfig()
    }
}
