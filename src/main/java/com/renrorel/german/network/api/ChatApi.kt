/*
 * Declares one Retrofit endpoint that posts a JSON body, built by the caller, to set up a
 * one-to-one chat contact. It emits the wrapped response as an RxJava Observable.
 */
package com.renrorel.german.network.api

import com.renrorel.german.api.response.C2CChatResponse
import io.reactivex.Observable
import okhttp3.RequestBody
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.POST

/**
 * 聊天
 */
interface ChatApi {
    @POST("v2/im/init_c2c_group_contact")
    fun initC2CChat(@Body body: RequestBody): Observable<Response<C2CChatResponse>>
}
