/*
 * Wraps a caller's callback as an RxJava Consumer, so each ShareLiveResponse from
 * fetchShareLiveInfo reaches result unchanged.
 */
package com.renrorel.german.ui.home.coterie.live

import com.renrorel.german.ui.home.coterie.live.data.ShareLiveResponse
import io.reactivex.functions.Consumer

class ShareLiveHandler(private val result: (ShareLiveResponse) -> Unit) : Consumer<ShareLiveResponse> {

    override fun accept(t: ShareLiveResponse) = onResult(t)

    fun onResult(resp: ShareLiveResponse) {
        result(resp)
    }
}
