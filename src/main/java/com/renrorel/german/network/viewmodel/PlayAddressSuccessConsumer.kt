/*
 * Adapts a callback to an RxJava Consumer and forwards each PlayAddressResponse to it unchanged.
 */
package com.renrorel.german.network.viewmodel

import com.renrorel.german.model.PlayAddressResponse

import io.reactivex.functions.Consumer

internal class PlayAddressSuccessConsumer(private val succeed: (PlayAddressResponse) -> Unit) : Consumer<PlayAddressResponse> {
    override fun accept(it: PlayAddressResponse) {
        succeed(it)
    }
}
