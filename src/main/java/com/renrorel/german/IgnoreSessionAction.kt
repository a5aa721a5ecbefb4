package com.renrorel.german

import com.renrorel.german.api.response.CoterieDetailResponse

/**
 * Callback that accepts a space detail response and does nothing with it.
 */
internal object IgnoreSessionAction : (CoterieDetailResponse) -> Unit {
    override fun invoke(p1: CoterieDetailResponse) {
        ignoreSession(p1)
    }

    private fun ignoreSession(p1: CoterieDetailResponse) {
        // Do nothing
    }
}
