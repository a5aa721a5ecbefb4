/*
 * Wraps a callback as an RxJava Consumer and passes each LabelResponse to it unchanged.
 */
package com.renrorel.german.network.viewmodel

import com.renrorel.german.api.response.LabelResponse

import io.reactivex.functions.Consumer

internal class TopLabelConsumer(private val succeed: (LabelResponse) -> Unit) : Consumer<LabelResponse> {
    override fun accept(it: LabelResponse) {
        succeed(it)
    }
}
