/*
 * Shared error handler for the give-VIP request: it casts the error to Throwable and takes no
 * further action.
 */
package com.renrorel.german.ui.home.coterie.setting.viewmodel

import io.reactivex.functions.Consumer

class GiveVipErrorConsumer private constructor() : Consumer<Any> {

    companion object {
        val instance = GiveVipErrorConsumer()
    }

    override fun accept(t: Any) {
        onGiveVipError(t as Throwable)
    }

    private fun onGiveVipError(e: Throwable) {
        // do nothing
    }
}
