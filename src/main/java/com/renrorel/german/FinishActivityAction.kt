/*
 * Packages finishing the given activity as a no-argument function for callback use.
 */
package com.renrorel.german

import android.app.Activity

internal class FinishActivityAction(private val act: Activity) : () -> Unit {
    override fun invoke() {
        finishActivity()
    }

    private fun finishActivity() {
        act.finish()
    }
}
