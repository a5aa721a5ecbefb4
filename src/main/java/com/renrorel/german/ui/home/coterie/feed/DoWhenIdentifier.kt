/*
 * Suspending extension that builds a shadow bitmap from the host activity, then sets it on the
 * fragment's shadow icon view, logging the thread name before and after the context switch.
 */
package com.renrorel.german.ui.home.coterie.feed

import com.renrorel.german.R.id as ViewIds
import androidx.appcompat.widget.AppCompatImageView
import androidx.lifecycle.lifecycleScope
import com.renrorel.german.R
import com.renrorel.german.utils.getShadowBitmap as createShadowBitmap
import com.renrorel.german.utils.logDebug
import kotlinx.coroutines.withContext

suspend fun CoterieSettingFragment.doWhenIdentifier() {
    logDebug("viewModelScope", "launch current thread = ${Thread.currentThread().name}")
    // The bitmap is built on the caller's context; only the view update below moves to the
    // lifecycle scope's context.
    val builder = requireActivity().createShadowBitmap()
    // Switch to the lifecycle scope's context before touching the view
    withContext(lifecycleScope.coroutineContext) {
        logDebug("viewModelScope", "withContext current thread = ${Thread.currentThread().name}")
        val icon = view?.findViewById<AppCompatImageView>(ViewIds.icon_shadow)

        icon?.setImageBitmap(builder)
    }
}
