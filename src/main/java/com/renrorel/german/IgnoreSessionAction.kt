/*
 * Singleton callback that accepts a coterie detail response and does nothing with it, for callers
 * requiring a handler.
 */
package com.renrorel.german

import com.renrorel.german.api.response.CoterieDetailResponse

internal object IgnoreSessionAction : (CoterieDetailResponse) -> Unit {
    override fun invoke(response: CoterieDetailResponse) {
        ignoreSession(response)
    }

    private fun ignoreSession(response: CoterieDetailResponse) {
        // Do nothing
    }
}
