/*
 * Adapts a Retrofit block-request response into a plain callback: accept passes the response body
 * straight to the lambda.
 */
package com.renrorel.german.ui.im.viewmodel.repository

import com.renrorel.german.api.response.IMC2CBlockResponse
import io.reactivex.functions.Consumer
import retrofit2.Response

internal class BlockResponseConsumer(private val accountId: String,
                                    private val targetId: String,
                                    private val blocked: Boolean,
                                    private val callback: (IMC2CBlockResponse?) -> Unit) : Consumer<Response<IMC2CBlockResponse>> {
    override fun accept(t: Response<IMC2CBlockResponse>) {
        // body() is null for an unsuccessful HTTP response, so the callback gets null rather than
        // an error.
        callback(t.body())
    }

}
