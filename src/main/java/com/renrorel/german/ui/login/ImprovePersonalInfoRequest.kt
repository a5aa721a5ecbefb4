/*
 * Builds a registration call to v3/register/mobile, filling every parameter in the init block. It
 * adds device details first, then the verification code and profile fields, then the phone and
 * password under mobile[...] keys.
 */
package com.renrorel.german.ui.login

import com.renrorel.german.MyApp
import com.renrorel.german.ui.base.BaseAppRequest
import com.renrorel.german.utils.getAndroidVersion
import com.renrorel.german.utils.getAppVersionCode
import com.renrorel.german.utils.deviceId
import com.renrorel.german.utils.getDeviceModel
import com.renrorel.german.utils.getDeviceType

import okhttp3.MediaType
import okhttp3.RequestBody

class ImprovePersonalInfoRequest(
        country: String,
        phone: String,
        verifyCode: String,
        userName: String,
        gender: String,
        pwd: String,
        bytes: ByteArray?
) : BaseAppRequest("v3/register/mobile") {
    init {
        AddParam("device_id", MyApp.instance.deviceId())
        AddParam("device_name", getDeviceModel())
        AddParam("device_type", getDeviceType())
        AddParam("device_system", getAndroidVersion())
        AddParam("app_version", MyApp.instance.getAppVersionCode().toString())

        AddParam("verification_code", verifyCode)
        AddParam("nickname", userName)
        AddParam("gender", gender)

        AddParam("mobile[country_code]", country)
        AddParam("mobile[phone_number]", phone)
        AddParam("mobile[password]", pwd)

        // The avatar is attached only when bytes are given. Its file name is avatar followed by
        // the current milliseconds and .jpg, so each upload gets a different name.
        if (bytes != null) AddAttachment("avatar", "avatar${System.currentTimeMillis()}.jpg", RequestBody.create(MediaType.parse("image/*"), bytes))
    }
}
