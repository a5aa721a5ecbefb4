/*
 * Ignores the loaded coterie detail, including its space, and opens the apply detail page with the
 * pair's second element as the coterie id.
 */
package com.renrorel.german.widget.card

import android.app.Activity
import com.renrorel.german.api.response.CoterieDetailResponse
import com.renrorel.german.ui.notify.ApplyDetailActivity

internal class DeepLinkRouterCallback24(
    private val pair: Pair<*, *>,
    private val router: DeepLinkRouter,
    private val openPreview: Boolean,
    private val afterDeeplinkGoDo: () -> Unit
) : (CoterieDetailResponse) -> Unit {
    override fun invoke(it: CoterieDetailResponse) {
        // Casts throw if the context or the element has another type.
        ApplyDetailActivity.launcher.start(
            router.context as Activity,
            coterieId = pair.second as String
        )
    }
}
