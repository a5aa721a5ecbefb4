/*
 * Wraps a Kotlin lambda as a View.OnClickListener, handing each clicked view to it.
 */
package com.renrorel.german.widget

import android.view.View

internal class ClickFunctionAdapter(private val callback: (v: View) -> Unit) : View.OnClickListener {

    override fun onClick(view: View) {
        callback(view)
    }

}
