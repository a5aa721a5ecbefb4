/*
 * Retrofit interface with one GET for the tip config. It returns an Observable of the raw
 * Response, so callers can inspect the HTTP status.
 */
package com.renrorel.german.ui.home.config

import com.renrorel.german.ui.home.config.vo.TuoTaConfig
import io.reactivex.Observable
import retrofit2.Response
import retrofit2.http.GET

interface ConfigApi {
    @GET("v3/config/tuotaConfig")
    fun fetchConfig(): Observable<Response<TuoTaConfig>>
}
