/*
 * Declares two endpoints for the user's push settings. One reads them into PushResponse, and the
 * other posts a caller-built body and returns a Void response whose body Retrofit discards.
 */
package com.renrorel.german.network.api

import com.renrorel.german.model.PushResponse
import io.reactivex.Observable
import okhttp3.RequestBody
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST

interface PushApi {

    @GET("v2/user/push_settings")
    fun getPushSettings(): Observable<Response<PushResponse>>

    @POST("v2/user/set_interact_push")
    fun setInteractPush(@Body body: RequestBody): Observable<Response<Void>>

}
