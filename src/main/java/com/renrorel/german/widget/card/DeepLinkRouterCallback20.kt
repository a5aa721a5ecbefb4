/*
 * Opens the coterie detail page with the pair's first and second elements as its two arguments
 * whenever the loaded response has a space, whatever that space's preview setting.
 */
package com.renrorel.german.widget.card

import android.app.Activity
import com.renrorel.german.api.response.CoterieDetailResponse
import com.renrorel.german.ui.home.coterie.detail.CoterieDetailActivity

internal class DeepLinkRouterCallback20(
    private val pair: Pair<*, *>,
    private val router: DeepLinkRouter,
    private val openPreview: Boolean,
    private val afterDeeplinkGoDo: () -> Unit
) : (CoterieDetailResponse) -> Unit {
    override fun invoke(coterieDetail: CoterieDetailResponse) {
        // A null space skips the launch.
        coterieDetail.space?.let {
            CoterieDetailActivity.launch(
                router.context as Activity,
                pair.first as String,
                pair.second as String
            )
        }
    }
}
