/*
 * Rx error consumer for the update fetch that discards every Throwable passed to it.
 */
package com.renrorel.german.api.repository

import io.reactivex.functions.Consumer

object UpdateErrorIgnorer : Consumer<Throwable> {
    override fun accept(it: Throwable) {
        ignoreError(it)
    }

    private fun ignoreError(it: Throwable) {
        //ignore
    }
}
