/*
 * Adapts a Retrofit block-request result to a callback: each accepted item is cast to a Response
 * and its body is handed to onResult.
 */
package com.renrorel.german.ui.im.viewmodel.repository

import com.renrorel.german.api.response.IMC2CBlockResponse
import io.reactivex.functions.Consumer
import retrofit2.Response

internal class BlockResponseConsumer2(
        val userId: String,
        val targetUserId: String,
        val blocked: Boolean,
        private val onResult: (result: IMC2CBlockResponse?) -> Unit) : Consumer<Any> {
    override fun accept(t: Any) {
        handleResponse(t as Response<IMC2CBlockResponse>)
    }

    fun handleResponse(response: Response<IMC2CBlockResponse>) {
        // body() is null for unsuccessful HTTP responses, so onResult then receives null.
        onResult(response.body())
    }
}
