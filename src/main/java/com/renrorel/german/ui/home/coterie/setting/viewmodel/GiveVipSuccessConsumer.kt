/*
 * Shared success handler for the give-VIP request: it casts the response to JsonObject, ignores
 * its content and shows the localized success toast.
 */
package com.renrorel.german.ui.home.coterie.setting.viewmodel

import com.google.gson.JsonObject
import com.renrorel.german.R
import com.renrorel.german.extension.string
import com.renrorel.german.utils.ToastUtils
import io.reactivex.functions.Consumer

class GiveVipSuccessConsumer private constructor() : Consumer<Any> {

    companion object {
        val instance = GiveVipSuccessConsumer()
    }

    override fun accept(t: Any) {
        onGiveVipSuccess(t as JsonObject)
    }

    private fun onGiveVipSuccess(json: JsonObject) {
        ToastUtils.showToast(string(R.string.give_vip_success))
    }
}
