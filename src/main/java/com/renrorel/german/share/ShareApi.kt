/*
 * Declares the Retrofit endpoints for sharing: a GET that fetches share info for a subject id and
 * a POST that sends a raw request body, both yielding an RxJava Observable of the HTTP Response.
 */
package com.renrorel.german.share

import com.renrorel.german.ui.browser.data.ShareInfo
import io.reactivex.Observable
import okhttp3.RequestBody
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Query

interface ShareApi {

    @GET("v3/share/subject")
    fun getShareSubject(@Query("subjectId") subjectId: String): Observable<Response<ShareInfo>>

    @POST("v3/share/content")
    fun postShareContent(@Body body: RequestBody): Observable<Response<ShareInfo>>
}
