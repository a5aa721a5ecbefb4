/*
 * Forwards each GetTokenResponse unchanged to the given callback, adapting a Kotlin lambda to an
 * Rx Consumer.
 */
package com.renrorel.german.ui.im.viewmodel.repository

import com.renrorel.german.api.response.GetTokenResponse
import io.reactivex.functions.Consumer

internal class TokenResponseConsumer(val callback: (GetTokenResponse) -> Unit) : Consumer<GetTokenResponse> {
    override fun accept(t: GetTokenResponse) {
        callback.invoke(t)
    }

}
