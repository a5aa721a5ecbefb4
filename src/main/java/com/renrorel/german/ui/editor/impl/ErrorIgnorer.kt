/*
 * An RxJava error consumer that discards every Throwable; the cover-image upload subscription uses
 * it.
 */
package com.renrorel.german.ui.editor.impl

import io.reactivex.functions.Consumer

internal object ErrorIgnorer : Consumer<Throwable> {
    override fun accept(t: Throwable) {
        ignoreError(t)
    }

    private fun ignoreError(e: Throwable) {
        // Intentionally ignored
    }
}
