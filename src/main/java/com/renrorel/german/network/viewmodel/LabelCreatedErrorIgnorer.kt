/*
 * Drops every error, so a failed creation reaches no callback.
 */
package com.renrorel.german.network.viewmodel

import io.reactivex.functions.Consumer

internal object LabelCreatedErrorIgnorer : Consumer<Throwable> {
    override fun accept(it: Throwable) {
    }
}
