/*
 * Builds the v2/login request for a password login. It sends the device fields (id, model, Android
 * version and app version code) together with the country code, phone number and password under
 * the mobile[...] keys. device_type is always filled from getEmptyString.
 */
package com.renrorel.german.ui.login

import com.renrorel.german.MyApp
import com.renrorel.german.ui.base.BaseAppRequest
import com.renrorel.german.utils.getAndroidVersion
import com.renrorel.german.utils.getAppVersionCode
import com.renrorel.german.utils.deviceId
import com.renrorel.german.utils.getDeviceModel
import com.renrorel.german.utils.getEmptyString

class LoginWithPwdRequest(
        countryCode: String,
        phone: String,
        pwd: String,
) : BaseAppRequest("v2/login") {
    init {
        AddParam("device_id", MyApp.instance.deviceId())
        AddParam("device_name", getDeviceModel())
        AddParam("device_type", getEmptyString())
        AddParam("device_system", getAndroidVersion())
        AddParam("app_version", MyApp.instance.getAppVersionCode().toString())
        AddParam("mobile[country_code]", countryCode)
        AddParam("mobile[phone_number]", phone)
        AddParam("mobile[password]", pwd)
    }
}
