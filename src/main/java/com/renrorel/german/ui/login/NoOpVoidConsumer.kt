/*
 * Consumer for Void emissions that passes each value to an empty handler, ignoring it.
 */
package com.renrorel.german.ui.login

import io.reactivex.functions.Consumer

internal object NoOpVoidConsumer : Consumer<Void> {

    override fun accept(t: Void?) {
        handleUnbindResult(t)
    }

    private fun handleUnbindResult(it: Void?) {
    }

}
