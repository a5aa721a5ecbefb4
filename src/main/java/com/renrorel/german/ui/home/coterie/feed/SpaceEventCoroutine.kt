/*
 * Waits 500 ms, then posts the response's space to EventBus wrapped in CoterieHolder. Nothing is
 * posted when space is null, and the call must run inside a coroutine.
 */
package com.renrorel.german.ui.home.coterie.feed

import com.renrorel.german.api.response.CoterieDetailResponse
import com.renrorel.german.ui.home.coterie.setting.CoterieHolder
import kotlinx.coroutines.delay
import org.greenrobot.eventbus.EventBus

class SpaceEventCoroutine(private val response: CoterieDetailResponse) {
    suspend operator fun invoke() {
        delay(500L)
        response.space?.let { space ->
            EventBus.getDefault().post(CoterieHolder(space))
        }
    }
}
