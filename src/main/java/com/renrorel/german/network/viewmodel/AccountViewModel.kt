/*
 * Runs account operations through LoginRepository: logout, WeChat login and binding, password
 * login, binding or changing a phone number, password reset, sending and checking verification
 * codes, and phone validation. Each method starts one repository request, sends its outcome to the
 * caller's lambdas, and hands the subscription to this view model through bindToViewModel. Methods
 * differ in which outcome reaches the caller. Some call back on each emitted value, some only on
 * completion, and several pass an empty error handler, so a failed request calls none of their
 * callbacks.
 */
package com.renrorel.german.network.viewmodel

import com.renrorel.german.network.RxViewModel
import com.renrorel.german.network.ServerThrowable
import com.renrorel.german.network.autoDispose as bindToViewModel
import com.renrorel.german.network.repository.LoginRepository
import com.renrorel.german.ui.login.BindResponsInfo
import com.renrorel.german.ui.login.CheckVerifyCodeResponse
import com.renrorel.german.ui.login.UserInfo
import com.renrorel.german.ui.login.ValidatePhoneResponse
import com.renrorel.german.ui.login.VerifyCodeReason

class AccountViewModel : RxViewModel() {
    /**
     * One repository instance is shared by every call this view model makes.
     */
    private val repo: LoginRepository = LoginRepository()

    fun logout(success: () -> Unit){
        // success is wired only to the completion handler. Emitted values and errors are ignored,
        // so a failed logout never calls it.
        repo.logout()
            .subscribe({},{},{success()})
            .bindToViewModel(this)
    }
    fun changeBind(changeBindMethod: String,callback:() -> Unit) {
        repo.changeBindMethod(changeBindMethod)
            .subscribe({callback()},{})
            .bindToViewModel(this)
    }
    fun bindWx(code: String, success: (bindResponsInfo: BindResponsInfo) -> Unit, error: (error: ServerThrowable) -> Unit) {
        repo.bindAppCode(code)
            .subscribe({
                success(it)
            }, {
                // Only ServerThrowable errors are passed to error. Any other Throwable is dropped,
                // and neither callback runs.
                if (it is ServerThrowable) {
                    error(it)
                }
            })
            .bindToViewModel(this)
    }

    fun loginWithWeChat(
        weChatCode: String,
        success: (userInfo: UserInfo) -> Unit,
        failedCallback: (() -> Unit)? = null,
        finallyCallback: (() -> Unit)? = null
    ) {
        repo.loginWeChat(weChatCode)
            .subscribe({
                success(it)
                // finallyCallback runs after success on the value path and after failedCallback on
                // the error path. A single value or a single error therefore triggers it once.
                if (null != finallyCallback) finallyCallback()
            }, {
                if (null != failedCallback) failedCallback()
                if (null != finallyCallback) finallyCallback()
            })
            .bindToViewModel(this)
    }

    fun loginWithVerifyCode(
        countryCode: String,
        phone: String,
        pwd: String,
        token: String? = null,
        success: (userInfo: UserInfo) -> Unit,
        failedCallback: (() -> Unit)? = null
    ) {
        repo.loginWithPassword(countryCode, phone, pwd, token)
            .subscribe({
                success(it)
            }, {
                // With no failedCallback given, errors go nowhere.
                if (null != failedCallback) failedCallback()
            })
            .bindToViewModel(this)
    }

    fun bindMobile(
        countryCode: String,
        phoneNum: String,
        password: String,
        verification_code: String,
        callback: (bindResponsInfo: BindResponsInfo) -> Unit
    ) {
        repo.bindPhone(countryCode, phoneNum, password, verification_code)
            .subscribe({
                // The callback gets only the successful response. Errors are swallowed by the
                // empty handler.
                callback(it)
            }, { })
            .bindToViewModel(this)
    }

    /**
     * countryCode is nullable here, unlike the other methods, and is passed to the repository as
     * it is.
     */
    fun changeMobile(countryCode: String?, phoneNumber: String, oldVerifyCode: String, newVerifyCode: String, callback: (BindResponsInfo) -> Unit) {
        repo.changePhone(countryCode, phoneNumber, oldVerifyCode, newVerifyCode)
                .subscribe({
                    callback(it)
                }, { })
                .bindToViewModel(this)
    }

    fun oldChangeMobile(countryCode: String, phoneNum: String, verification_code: String, callback: (bindResponsInfo: BindResponsInfo) -> Unit) {
        // Works like changeMobile but sends only one verification code, through verifyBindCode.
        repo.verifyBindCode(countryCode, phoneNum, verification_code)
                .subscribe({
                    callback(it)
                }, { })
                .bindToViewModel(this)
    }

    fun changePassword(
            countryCode: String,
            phoneNum:String,
            vfCode:String,
            newPwd:String,
            callback:()->Unit
    ){
        repo.resetPassword(countryCode, phoneNum, vfCode, newPwd)
                .subscribe({

                }, { }, {
                    // callback fires on completion only. Emitted values are ignored, and on error
                    // it never runs.
                    callback()
                })
                .bindToViewModel(this)
    }

    fun checkVerifyCode(
        countryCode: String,
        phoneNum: String,
        code: String,
        reason: VerifyCodeReason,
        callback: (checkVerifyCodeResponse: CheckVerifyCodeResponse) -> Unit,
        finalyCallback: (() -> Unit)? = null
    ) {
        repo.checkVerifyCode(countryCode, phoneNum, code, reason)
            .subscribe({
                // finalyCallback runs before callback here, the reverse of loginWithWeChat. It
                // runs on both value and error paths.
                if (null != finalyCallback) finalyCallback()
                callback(it)
            }, {
                if (null != finalyCallback) finalyCallback()
            })
            .bindToViewModel(this)
    }
    fun getVerifyCode(
            countryCode: String,
            phoneNum: String,
            reason: VerifyCodeReason,
            callback: () -> Unit){
        repo.sendVerifyCode(countryCode, phoneNum, reason)
                .subscribe({}, {}, {
                    // As in changePassword, the caller hears only of completion, never of an
                    // error.
                    callback()
                })
                .bindToViewModel(this)
    }
    fun validatePhone(
        countryCode: String,
        phoneNum: String,
        checkPhoneExist: Boolean = false,
        callback: (validatePhoneResponse: ValidatePhoneResponse) -> Unit
    ) {
        // checkPhoneExist defaults to false and is passed to the repository unchanged. The
        // callback receives each response, and errors are swallowed.
        repo.validatePhone(countryCode, phoneNum, checkPhoneExist)
                .subscribe({
                    callback(it)
                }, { })
                .bindToViewModel(this)
    }
}
