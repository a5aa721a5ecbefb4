/*
 * Declares one Retrofit endpoint that posts a JSON body, built by the caller, to get a video play
 * address. It emits the wrapped response as an RxJava Observable.
 */
package com.renrorel.german.network.api

import com.renrorel.german.model.PlayAddressResponse
import io.reactivex.Observable
import okhttp3.RequestBody
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.POST

/**
 * 视频播放地址
 */
interface VideoAuthApi {
    @POST("v3/video_auth/play_address")
    fun getPlayAddress(@Body body: RequestBody): Observable<Response<PlayAddressResponse>>
}
