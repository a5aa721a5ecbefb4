/*
 * Error consumer for fetchShareLiveInfo. accept forwards each error to onError, which does
 * nothing.
 */
package com.renrorel.german.ui.home.coterie.live

import io.reactivex.functions.Consumer

object ShareLiveErrorHandler : Consumer<Throwable> {

    override fun accept(t: Throwable) = onError(t)

    fun onError(e: Throwable?) {

    }
}
