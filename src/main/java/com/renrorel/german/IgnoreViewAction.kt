package com.renrorel.german

import android.view.View

/**
 * Click-style callback that ignores the view it receives.
 */
internal object IgnoreViewAction : (View) -> Unit {
    override fun invoke(p1: View) {
        ignoreView(p1)
    }

    private fun ignoreView(p1: View) {
        // Do nothing
    }
}
