/*
 * Success consumer for pauseLive. accept hands the Void result to onSuccess, which does nothing.
 */
package com.renrorel.german.ui.home.coterie.live

import io.reactivex.functions.Consumer

object PauseLiveSuccessHandler : Consumer<Void> {

    override fun accept(t: Void) = onSuccess(t)

    fun onSuccess(resp: Void?) {

    }
}
