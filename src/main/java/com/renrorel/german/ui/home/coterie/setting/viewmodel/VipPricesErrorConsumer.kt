/*
 * Shared error handler for the VIP prices request: it casts the error to Throwable and takes no
 * further action.
 */
package com.renrorel.german.ui.home.coterie.setting.viewmodel

import io.reactivex.functions.Consumer

class VipPricesErrorConsumer private constructor() : Consumer<Any> {

    companion object {
        val instance = VipPricesErrorConsumer()
    }

    override fun accept(t: Any) {
        onVipPricesError(t as Throwable)
    }

    private fun onVipPricesError(e: Throwable) {
        // do nothing
    }
}
