/*
 * Singleton view callback that ignores the view it is given entirely.
 */
package com.renrorel.german

import android.view.View

internal object IgnoreViewAction : (View) -> Unit {
    override fun invoke(view: View) {
        ignoreView(view)
    }

    private fun ignoreView(view: View) {
        // Do nothing
    }
}
