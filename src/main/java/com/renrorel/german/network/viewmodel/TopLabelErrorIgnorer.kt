/*
 * Discards every Throwable, so a failed label lookup stays silent.
 */
package com.renrorel.german.network.viewmodel

import io.reactivex.functions.Consumer

internal object TopLabelErrorIgnorer : Consumer<Throwable> {
    override fun accept(it: Throwable) {
    }
}
