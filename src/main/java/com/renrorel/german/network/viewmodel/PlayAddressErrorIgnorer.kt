/*
 * Swallows any error from a play address request, so no callback runs.
 */
package com.renrorel.german.network.viewmodel

import io.reactivex.functions.Consumer

internal object PlayAddressErrorIgnorer : Consumer<Throwable> {
    override fun accept(it: Throwable) {
    }
}
