/*
 * Calls a no-argument callback for each emitted BaseResponse and discards the response content
 * itself.
 */
package com.renrorel.german.network.viewmodel

import com.renrorel.german.ui.base.BaseResponse

import io.reactivex.functions.Consumer

internal class LabelUpdateConsumer(private val response: () -> Unit) : Consumer<BaseResponse> {
    override fun accept(it: BaseResponse) {
        response()
    }
}
