/*
 * Fetches a file from a full URL and returns its raw body for streaming.
 */
package com.renrorel.german.network.api

import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.http.GET
import retrofit2.http.Streaming
import retrofit2.http.Url

interface FileDownloadApi {
    @Streaming
    @GET
    fun downloadFile(@Url url: String): Call<ResponseBody>
}
