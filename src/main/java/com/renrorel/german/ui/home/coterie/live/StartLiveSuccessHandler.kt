/*
 * Success consumer for startLive. accept forwards each SuccessResponse to onSuccess, which takes
 * no action.
 */
package com.renrorel.german.ui.home.coterie.live

import com.renrorel.german.ui.home.coterie.live.data.SuccessResponse
import io.reactivex.functions.Consumer

object StartLiveSuccessHandler : Consumer<SuccessResponse> {

    override fun accept(t: SuccessResponse) = onSuccess(t)

    fun onSuccess(resp: SuccessResponse?) {

    }
}
