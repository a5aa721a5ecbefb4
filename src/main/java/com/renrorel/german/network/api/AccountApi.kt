/*
 * Retrofit endpoint declarations for account actions: third-party phone checks, binding WeChat or
 * a mobile number, switching bindings, login, password change, verification codes, WeChat
 * registration and logout. Each Observable is cold, so a request is sent only on subscribe and is
 * sent again on every new subscription. Results are wrapped in retrofit2.Response, so non-2xx
 * statuses arrive as values the caller must inspect, and only transport or parsing failures reach
 * onError.
 */
package com.renrorel.german.network.api

import com.renrorel.german.api.request.WechatRegisterRequest
import com.renrorel.german.ui.base.BaseResponse
import com.renrorel.german.ui.login.BindResponsInfo
import com.renrorel.german.ui.login.CheckVerifyCodeResponse
import com.renrorel.german.ui.login.UserInfo
import com.renrorel.german.ui.login.ValidatePhoneModel
import com.renrorel.german.ui.login.ValidatePhoneResponse
import io.reactivex.Observable
import okhttp3.RequestBody
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.POST

interface AccountApi {

    /**
     * 三方登录校验手机号
     */
    @POST("v2/validates/three_party_mobile")
    fun validateThirdPartyPhone(@Body body: ValidatePhoneModel): Observable<retrofit2.Response<ValidatePhoneResponse>>

    @POST("v2/user/wechat")
    fun bindWechat(@Body body: RequestBody): Observable<retrofit2.Response<BindResponsInfo>>

    @POST("v2/user/mobile")
    fun bindMobile(@Body body: RequestBody): Observable<retrofit2.Response<BindResponsInfo>>


    /**
     * 切换绑定
     */
    @POST("v3/user/changeBind")
    fun changeBind(@Body body: RequestBody): Observable<retrofit2.Response<BaseResponse>>

    /**
     * 绑定手机
     */
    @POST("v3/user/mobile")
    fun bindMobileV3(@Body body: RequestBody): Observable<retrofit2.Response<BindResponsInfo>>

    /**
     * Posts to the same path as bindMobile with the same body and result types, so the two calls
     * differ only in how callers use them.
     */
    @POST("v2/user/mobile")
    fun rebindMobile(@Body body: RequestBody): Observable<retrofit2.Response<BindResponsInfo>>

    @POST("v2/login")
    fun loginV2(@Body body: RequestBody): Observable<retrofit2.Response<UserInfo>>

    /**
     * With Void as the body type the response content is discarded and body() is null, so success
     * is read from the status code alone.
     */
    @POST("v2/user/password")
    fun updatePassword(@Body body: RequestBody): Observable<retrofit2.Response<Void>>

    @POST("v2/verification_codes")
    fun sendVerifyCode(@Body body: RequestBody)
            : Observable<retrofit2.Response<Void>>

    @POST("v2/validates/phone_number")
    fun validatePhoneNumber(@Body body: RequestBody)
            : Observable<retrofit2.Response<ValidatePhoneResponse>>

    @POST("v2/verification_codes/check")
    fun checkVerifyCode(@Body body: RequestBody)
            : Observable<retrofit2.Response<CheckVerifyCodeResponse>>

    @POST("v3/register/wechat")
    fun registerWechat(@Body wechatRegisterRequest: WechatRegisterRequest)
            : io.reactivex.Observable<Response<UserInfo>>

    @POST("v3/user/logout")
    fun logout(): Observable<retrofit2.Response<Void>>
}
