/*
 * Sends third-party phone validation and WeChat registration through a Retrofit AccountApi proxy
 * on AppUrlConfig.apiBaseUrl, returning RxJava Observables of the wrapped Response. Both methods
 * forward their request objects unchanged, and verifyPhone only delegates to validatePhone.
 */
package com.renrorel.german.network.req

import com.renrorel.german.api.request.WechatRegisterRequest
import com.renrorel.german.network.RetrofitFactory
import com.renrorel.german.network.api.AccountApi as LoginApi
import com.renrorel.german.ui.login.UserInfo
import com.renrorel.german.ui.login.ValidatePhoneModel
import com.renrorel.german.ui.login.ValidatePhoneResponse
import com.renrorel.german.utils.AppUrlConfig
import io.reactivex.Observable
import retrofit2.Response

object LoginRepository {

    private var loginApi: LoginApi =
        RetrofitFactory.getRetrofit(AppUrlConfig.apiBaseUrl).create(LoginApi::class.java)

    fun validatePhone(body: ValidatePhoneModel): Observable<Response<ValidatePhoneResponse>> {
        return loginApi.validateThirdPartyPhone(body)
    }

    /**
     * On success, the Response body is parsed as UserInfo.
     */
    fun registerWechat(body: WechatRegisterRequest): Observable<Response<UserInfo>>  {
        return loginApi.registerWechat(body)
    }

    /** The name callers use (LoginReq). */
    fun verifyPhone(body: ValidatePhoneModel) = validatePhone(body)
}
