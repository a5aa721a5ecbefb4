/*
 * Builds the v2/register request from a phone number, verification code and password. It sends the
 * same device fields as the password login, plus verification_code, a bind_method taken from
 * getEmptyString, and app[code] from the code argument.
 */
package com.renrorel.german.ui.login

import com.renrorel.german.MyApp
import com.renrorel.german.ui.base.BaseAppRequest
import com.renrorel.german.utils.getAndroidVersion
import com.renrorel.german.utils.getAppVersionCode
import com.renrorel.german.utils.deviceId
import com.renrorel.german.utils.getDeviceModel
import com.renrorel.german.utils.getEmptyString

class RegisterWithoutPersonInfoRequest(
        country: String,
        phone: String,
        verifyCode: String,
        pwd: String,
        code:String
) : BaseAppRequest("v2/register") {
    /**
     * The country argument goes under mobile[country_code], the same key the login request uses
     * for its country code.
     */
    init {
        AddParam("device_id", MyApp.instance.deviceId())
        AddParam("device_name", getDeviceModel())
        AddParam("device_type", getEmptyString())
        AddParam("device_system", getAndroidVersion())
        AddParam("app_version", MyApp.instance.getAppVersionCode().toString())
        AddParam("verification_code", verifyCode)
        AddParam("bind_method", getEmptyString())
        AddParam("mobile[country_code]", country)
        AddParam("mobile[phone_number]", phone)
        AddParam("mobile[password]", pwd)
        AddParam("app[code]", code)
    }
}
