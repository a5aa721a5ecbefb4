/*
 * Declares three settings-related endpoints: a v3 POST that reports a toast operation and gets a
 * raw JsonObject back, the v2 settings read, and the v4 theme colour list.
 */
package com.renrorel.german.network.api

import com.renrorel.german.api.response.CoterieColorResponse
import com.renrorel.german.api.response.SettingResponse
import com.google.gson.JsonObject
import io.reactivex.Observable
import okhttp3.RequestBody
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST

interface SettingsApi {

    @POST("v3/reputation/toastOperate")
    fun reportToastOperate(@Body body: RequestBody): Observable<Response<JsonObject>>

    @GET("v2/settings")
    fun getSettings(): Observable<Response<SettingResponse>>

    // 颜色列表
    @GET("v4/allThemes")
    fun getAllThemes(): Observable<Response<CoterieColorResponse>>
}
