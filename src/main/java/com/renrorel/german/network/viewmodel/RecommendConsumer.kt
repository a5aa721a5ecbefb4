/*
 * Wraps a callback as an RxJava Consumer and hands each emitted SpaceListResponse to it unchanged.
 */
package com.renrorel.german.network.viewmodel

import com.renrorel.german.api.response.SpaceListResponse

import io.reactivex.functions.Consumer

internal class RecommendConsumer(private val block: (SpaceListResponse) -> Unit) : Consumer<SpaceListResponse> {
    override fun accept(it: SpaceListResponse) {
        block(it)
    }
}
