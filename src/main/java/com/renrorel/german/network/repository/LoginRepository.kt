/*
 * Builds request bodies for account endpoints and returns each API call as an Observable passed
 * through the schedulers extension and handleResponse. The endpoints cover password and WeChat
 * login, verification codes, password reset, phone validation and binding, app code binding and
 * logout. Each method creates a new JsonObject from its arguments, converts it to a request body
 * and makes one call on the injected API, and no state is kept between calls. Both login paths
 * send the same device description and differ only in the nested credential object.
 */
package com.renrorel.german.network.repository

import com.google.gson.JsonObject
import com.renrorel.german.BaseApp
import com.renrorel.german.MyApp
import com.renrorel.german.network.api.AccountApi as LoginApi
import com.renrorel.german.network.api.json2RequestBody as jsonToRequestBody
import com.renrorel.german.network.netWorkSchedulers as applyNetSchedulers
import com.renrorel.german.network.handleResponse
import com.renrorel.german.ui.base.BaseResponse
import com.renrorel.german.ui.login.BindResponsInfo
import com.renrorel.german.ui.login.CheckVerifyCodeResponse
import com.renrorel.german.ui.login.UserInfo
import com.renrorel.german.ui.login.ValidatePhoneResponse
import com.renrorel.german.ui.login.VerifyCodeReason
import com.renrorel.german.utils.getAndroidVersion
import com.renrorel.german.utils.getAppVersionCode
import com.renrorel.german.utils.deviceId
import com.renrorel.german.utils.getDeviceModel
import com.renrorel.german.utils.getDeviceType

import io.reactivex.Observable

import org.kodein.di.KodeinAware
import org.kodein.di.android.closestKodein
import org.kodein.di.generic.instance

class LoginRepository : KodeinAware {
    /**
     * Dependencies come from the application-level Kodein container, and loginApi is resolved
     * lazily on first use.
     */
    override val kodein by closestKodein(MyApp.instance)
    private val loginApi: LoginApi by instance()

    fun loginWithPassword(countryCode: String, phone: String, pwd: String, verifyCode: String?): Observable<UserInfo> {
        // These device fields describe the client to the login endpoint, and loginWeChat writes
        // the same five keys.
        val dev = JsonObject().apply {
            addProperty("device_id", MyApp.instance.deviceId())
            addProperty("device_name", getDeviceModel())
            addProperty("device_type", getDeviceType())
            addProperty("device_system", getAndroidVersion())
            addProperty("app_version", BaseApp.instance.getAppVersionCode().toString())
        }

        val mobileMap = JsonObject().apply {
            // verification_code is sent only when one is given, so a plain password login carries
            // just country_code, phone_number and password inside the mobile object.
            if (verifyCode != null) addProperty("verification_code", verifyCode)
            addProperty("country_code", countryCode)
            addProperty("phone_number", phone)
            addProperty("password", pwd)
        }

        // Nesting gives a body shaped like {"device_id": ..., "app_version": ..., "mobile":
        // {"country_code": ..., "phone_number": ..., "password": ...}}.
        dev.add("mobile", mobileMap)
        val requestBody = dev.jsonToRequestBody()
        // showToast = true surfaces failures to the user; checkVerifyCode, validatePhone and
        // logout pass no flag.
        return loginApi.loginV2(requestBody).applyNetSchedulers().compose(handleResponse(showToast = true))
    }

    fun checkVerifyCode(countryCode: String, phoneNum: String, code: String, reason: VerifyCodeReason): Observable<CheckVerifyCodeResponse> {
        return loginApi.checkVerifyCode(JsonObject().apply {
            addProperty("country_code", countryCode)
            addProperty("phone_number", phoneNum)
            addProperty("code", code)
            // The reason is sent as reason.arg, the same field sendVerifyCode uses when requesting
            // the code.
            addProperty("reason", reason.arg)
        }.jsonToRequestBody()).applyNetSchedulers().compose(handleResponse())
    }

    fun sendVerifyCode(countryCode: String, phoneNum: String, reason: VerifyCodeReason): Observable<Void> {
        return loginApi.sendVerifyCode(JsonObject().apply {
            addProperty("country_code", countryCode)
            addProperty("phone_number", phoneNum)
            // method is fixed to "sms", so callers cannot choose another delivery channel.
            addProperty("method", "sms")
            addProperty("reason", reason.arg)
        }.jsonToRequestBody()).applyNetSchedulers().compose(handleResponse(showToast = true))
    }

    fun loginWeChat(weChatCode: String): Observable<UserInfo> {
        // This uses the same loginV2 endpoint as password login, but the WeChat authorization code
        // goes under a wechat object in place of the mobile object.
        return loginApi.loginV2(JsonObject().apply {
            addProperty("device_id", MyApp.instance.deviceId())
            addProperty("device_name", getDeviceModel())
            addProperty("device_type", getDeviceType())
            addProperty("device_system", getAndroidVersion())
            addProperty("app_version", MyApp.instance.getAppVersionCode().toString())
            add("wechat", JsonObject().apply {
                addProperty("code", weChatCode)
            })
        }.jsonToRequestBody()).applyNetSchedulers().compose(handleResponse(showToast = true))
    }

    fun resetPassword(countryCode: String, phoneNum: String, vfCode: String, newPwd: String): Observable<Void> {
        // vfCode goes out under verification_code, the same key loginWithPassword uses for its
        // optional code.
        return loginApi.updatePassword(JsonObject().apply {
            addProperty("country_code", countryCode)
            addProperty("phone_number", phoneNum)
            addProperty("verification_code", vfCode)
            addProperty("new_password", newPwd)
        }.jsonToRequestBody()).applyNetSchedulers().compose(handleResponse(showToast = true))
    }

    fun validatePhone(countryCode: String, phoneNum: String, validation:Boolean): Observable<ValidatePhoneResponse> {
        return loginApi.validatePhoneNumber(JsonObject().apply {
            addProperty("country_code", countryCode)
            addProperty("phone_number", phoneNum)
            // check_type is added only when validation is true, so with false the body holds just
            // country_code and phone_number.
            if (validation) {
                addProperty("check_type", "valid")
            }
        }.jsonToRequestBody()).applyNetSchedulers().compose(handleResponse())
    }

    fun bindPhone(countryCode: String, phoneNum: String, password: String, verification_code: String): Observable<BindResponsInfo> {
        return loginApi.bindMobile(JsonObject().apply {
            addProperty("country_code", countryCode)
            addProperty("phone_number", phoneNum)
            addProperty("password", password)
            addProperty("verification_code", verification_code)
        }.jsonToRequestBody()).applyNetSchedulers().compose(handleResponse(showToast = true))
    }

    fun changePhone(countryCode: String?, phoneNumber: String, oldVerifyCode: String, newVerifyCode: String): Observable<BindResponsInfo> {
        return loginApi.rebindMobile(JsonObject().apply {
            // countryCode is nullable here, and Gson's addProperty writes a JSON null for a null
            // string. The key is therefore still sent, for example {"country_code": null, ...}.
            addProperty("country_code", countryCode)
            addProperty("phone_number", phoneNumber)
            // Both the old and the new verification codes travel in this single request.
            addProperty("old_verification_code", oldVerifyCode)
            addProperty("new_verification_code", newVerifyCode)
        }.jsonToRequestBody()).applyNetSchedulers().compose(handleResponse(showToast = true))
    }

    fun verifyBindCode(countryCode: String, phoneNum: String, verification_code: String): Observable<BindResponsInfo> {
        // Unlike bindPhone, no password is sent, only the number and its verification code.
        return loginApi.bindMobileV3(JsonObject().apply {
            addProperty("country_code", countryCode)
            addProperty("phone_number", phoneNum)
            addProperty("verification_code", verification_code)
        }.jsonToRequestBody()).applyNetSchedulers().compose(handleResponse(showToast = true))
    }

    fun logout(): Observable<Void> {
        // No request body is built, and the Observable is typed Void.
        return loginApi.logout()
                .applyNetSchedulers()
                .compose(handleResponse())
    }

    fun bindAppCode(code: String): Observable<BindResponsInfo> {
        // bind_method is fixed to "app" and the code sits in a nested app object, giving
        // {"bind_method":"app","app":{"code":...}}.
        return loginApi.bindWechat(JsonObject().apply {
            addProperty("bind_method", "app")
            add("app", JsonObject().apply {
                addProperty("code", code)
            })
        }.jsonToRequestBody()).applyNetSchedulers().compose(handleResponse(showToast = true))
    }

    fun changeBindMethod(changeBindMethod: String): Observable<BaseResponse> {
        return loginApi.changeBind(JsonObject().apply {
            // The argument is sent verbatim under the camelCase key changeBindMethod.
            addProperty("changeBindMethod", changeBindMethod)
        }.jsonToRequestBody()).applyNetSchedulers().compose(handleResponse(showToast = true))
    }
}
