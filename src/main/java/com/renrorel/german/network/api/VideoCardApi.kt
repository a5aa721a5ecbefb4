/*
 * Retrofit declarations for video cards: fetching a tip and submitting a ParseHtmlVideo for
 * analysis, both as cold Observables of retrofit2.Response.
 */
package com.renrorel.german.network.api

import com.renrorel.german.model.ParseHtmlVideo
import com.renrorel.german.model.ParseHtmlVideoResponse
import com.renrorel.german.model.ParseVideoTip
import io.reactivex.Observable
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST

interface VideoCardApi {

    @GET("v3/videoCard/getTip")
    fun getVideoTip(): Observable<retrofit2.Response<ParseVideoTip>>

    @POST("v3/videoCard/analysis")
    fun analyzeVideo(@Body body: ParseHtmlVideo): Observable<retrofit2.Response<ParseHtmlVideoResponse>>

}
