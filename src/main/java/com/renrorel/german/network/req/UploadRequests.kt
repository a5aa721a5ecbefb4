/*
 * Builds small JSON request bodies with Gson and posts them through the OssApi Retrofit service.
 * Each call returns the raw Retrofit Response in an Observable, so callers read the status and
 * body themselves.
 */
package com.renrorel.german.network.req

import com.google.gson.JsonObject
import com.renrorel.german.api.response.UploadVideoAuthResponse
import com.renrorel.german.network.api.OssApi
import com.renrorel.german.network.ApiClient
import com.renrorel.german.utils.AppUrlConfig
import com.renrorel.german.utils.OSSUtils

import io.reactivex.Observable

import okhttp3.MediaType
import okhttp3.RequestBody

import retrofit2.Response

object UploadRequests {
    /**
     * Built once, on first use of the object, and shared by both methods.
     */
    private val uploadApi = ApiClient.getRetrofit(AppUrlConfig.apiBaseUrl).create(OssApi::class.java)

    /**
     * The body is one JSON object whose reason is "topic" when isTopic is true and "message"
     * otherwise, for example {"reason":"topic"}.
     */
    fun getOssToken(isTopic: Boolean): Observable<Response<OSSUtils.OssTokenResponse>> {
        return uploadApi.getOssToken(
            RequestBody.create(
                MediaType.parse("application/json; charset=utf-8"),
                JsonObject().apply { addProperty("reason", if (isTopic) "topic" else "message") }.toString()
            )
        )
    }

    fun requestUploadAuth(
        action: String,
        title: String?,
        fileName: String,
        fileSize: String,
        description: String?,
        coverURL: String
    ): Observable<Response<UploadVideoAuthResponse>> {
        // Only action, fileName and fileSize are written to the body, and fileSize is sent as a
        // string. title, description and coverURL do not reach the request.
        return uploadApi.getUploadVideoAuth(
            RequestBody.create(
                MediaType.parse("application/json; charset=utf-8"),
                JsonObject().apply {
                    addProperty("Action", action)
                    // Title takes fileName, so Title and FileName always carry the same value.
                    addProperty("Title", fileName)
                    addProperty("FileName", fileName)
                    addProperty("fileSize", fileSize)
                }.toString()
            )
        )
    }
}
