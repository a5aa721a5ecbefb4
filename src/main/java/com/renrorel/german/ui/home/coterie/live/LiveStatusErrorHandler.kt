/*
 * Error consumer for fetchLiveStatus. accept forwards each error to onError, which does nothing,
 * so the caller's callback does not run on failure.
 */
package com.renrorel.german.ui.home.coterie.live

import io.reactivex.functions.Consumer

object LiveStatusErrorHandler : Consumer<Throwable> {

    override fun accept(t: Throwable) = onError(t)

    fun onError(e: Throwable?) {

    }
}
