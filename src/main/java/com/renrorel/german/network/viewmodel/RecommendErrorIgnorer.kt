/*
 * Ignores every error from loading recommendations, so no callback runs.
 */
package com.renrorel.german.network.viewmodel

import io.reactivex.functions.Consumer

internal object RecommendErrorIgnorer : Consumer<Throwable> {
    override fun accept(it: Throwable) {
    }
}
