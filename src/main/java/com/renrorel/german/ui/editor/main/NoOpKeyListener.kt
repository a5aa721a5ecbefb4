/*
 * A key listener that consumes no key, so default handling runs.
 */
package com.renrorel.german.ui.editor.main

import android.view.KeyEvent
import android.view.View

internal object NoOpKeyListener : View.OnKeyListener {
    override fun onKey(v: View?, keyCode: Int, event: KeyEvent?): Boolean = false
}
