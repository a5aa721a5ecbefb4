/*
 * Queries the server for version updates and toast notices, both decoded as UpdateNoticeResponse.
 * When callers omit the platform, Kotlin fills in "android" for device_platform.
 */
package com.renrorel.german.network.api

import com.renrorel.german.model.po.UpdateNoticeResponse
import io.reactivex.Observable
import retrofit2.Response
import retrofit2.http.GET
import retrofit2.http.Query

interface UpdateApi {
    @GET("v2/check_version")
    fun getUpdate(
    @Query("manual") manual: Boolean,
    @Query("version_code") versionCode: String,
    @Query("device_platform") device: String = "android"
    ):Observable<Response<UpdateNoticeResponse>>


    @GET("v2/toast/view")
    fun getToast():Observable<Response<UpdateNoticeResponse>>
}
