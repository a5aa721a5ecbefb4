/*
 * Discards every Throwable, so a failed update stays silent.
 */
package com.renrorel.german.network.viewmodel

import io.reactivex.functions.Consumer

internal object LabelUpdateErrorIgnorer : Consumer<Throwable> {
    override fun accept(it: Throwable) {
    }
}
