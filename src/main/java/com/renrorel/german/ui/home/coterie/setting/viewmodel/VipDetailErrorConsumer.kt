/*
 * Shared error handler for the VIP detail request: it casts the error to Throwable and takes no
 * further action.
 */
package com.renrorel.german.ui.home.coterie.setting.viewmodel

import io.reactivex.functions.Consumer

class VipDetailErrorConsumer private constructor() : Consumer<Any> {

    companion object {
        val instance = VipDetailErrorConsumer()
    }

    override fun accept(t: Any) {
        onVipDetailError(t as Throwable)
    }

    private fun onVipDetailError(e: Throwable) {
        // do nothing
    }
}
