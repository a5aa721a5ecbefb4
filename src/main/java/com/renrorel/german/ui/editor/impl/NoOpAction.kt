/*
 * Provides a shared RxJava Action whose run does nothing, for callbacks that need no completion
 * handling.
 */
package com.renrorel.german.ui.editor.impl

import io.reactivex.functions.Action

internal class NoOpAction : Action {
    companion object {
        val instance = NoOpAction()
    }

    override fun run() {
        
    }
}
