/*
 * Consumer for Void emissions whose accept call ends in an empty handler, discarding the value.
 */
package com.renrorel.german.ui.login

import io.reactivex.functions.Consumer

internal object EmptyVoidConsumer : Consumer<Void> {

    override fun accept(t: Void?) {
        handleVoidResult(t)
    }

    private fun handleVoidResult(it: Void?) {
    }

}
