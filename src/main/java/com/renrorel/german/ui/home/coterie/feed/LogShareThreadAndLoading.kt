/*
 * Logs the current thread's name under onShareItemClick, then hides the loading indicator.
 */
package com.renrorel.german.ui.home.coterie.feed

import com.renrorel.german.utils.logDebug

suspend fun CoterieFragment.logShareThreadAndLoading() {
    Thread.currentThread().let {
        logDebug(
            "onShareItemClick",
            "current thread = ${it.name}"
        )
    }
    showLoading(false)
}
