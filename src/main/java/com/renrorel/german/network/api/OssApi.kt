/*
 * Declares two Retrofit POST calls that fetch upload credentials, a token response and a video
 * upload authorization, each sent as a request body the caller builds.
 */
package com.renrorel.german.network.api

import com.renrorel.german.api.response.UploadVideoAuthResponse
import com.renrorel.german.utils.OSSUtils
import io.reactivex.Observable
import okhttp3.RequestBody
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.POST

interface OssApi {
    @POST("v2/aliyun_sts_tokens")
    fun getOssToken(@Body body: RequestBody):Observable<Response<OSSUtils.OssTokenResponse>>

    @POST("v3/video_auth/upload_auth")
    fun getUploadVideoAuth(@Body body: RequestBody):Observable<Response<UploadVideoAuthResponse>>
}
