/*
 * Wraps a caller's callback as an RxJava Consumer. Each AccessLiveResponse from the live-status
 * request goes straight to result, unchanged.
 */
package com.renrorel.german.ui.home.coterie.live

import com.renrorel.german.ui.home.coterie.live.data.AccessLiveResponse
import io.reactivex.functions.Consumer

class LiveStatusHandler(private val result: (AccessLiveResponse) -> Unit) : Consumer<AccessLiveResponse> {

    override fun accept(t: AccessLiveResponse) = onResult(t)

    fun onResult(resp: AccessLiveResponse) {
        result(resp)
    }

}
