/*
 * Wraps two update endpoints of a Retrofit service, each returning the raw Retrofit Response in an
 * Observable, and adds two alias names that forward to them.
 */
package com.renrorel.german.network.req

import com.renrorel.german.model.po.UpdateNoticeResponse
import com.renrorel.german.network.api.UpdateApi
import com.renrorel.german.network.ApiClient
import com.renrorel.german.utils.AppUrlConfig

import io.reactivex.Observable

import retrofit2.Response

object UpdateRequests {
    /**
     * Built once, on first use of the object, from the configured base URL and shared by every
     * method here.
     */
    private val updateApi = ApiClient.getRetrofit(AppUrlConfig.apiBaseUrl).create(UpdateApi::class.java)

    /**
     * Both arguments go to getUpdate unchanged. The Response is not unwrapped, so callers must
     * check the HTTP status themselves.
     */
    fun checkUpdate(force: Boolean, versionCode: String): Observable<Response<UpdateNoticeResponse>> {
        return updateApi.getUpdate(force, versionCode)
    }

    fun getUpdateNotice(): Observable<Response<UpdateNoticeResponse>> {
        return updateApi.getToast()
    }

    /*
     * The names callers use (UpdateReq).
     */
    fun getNotice() = getUpdateNotice()

    /**
     * Same argument order as checkUpdate.
     */
    fun getUpdate(force: Boolean, versionCode: String) = checkUpdate(force, versionCode)
}
