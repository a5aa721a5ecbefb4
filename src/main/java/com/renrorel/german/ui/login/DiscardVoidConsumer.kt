/*
 * Consumer for Void emissions that receives each value and does nothing with it.
 */
package com.renrorel.german.ui.login

import io.reactivex.functions.Consumer

internal object DiscardVoidConsumer : Consumer<Void> {

    override fun accept(t: Void?) {
        handleUnbindWeChatResult(t)
    }

    private fun handleUnbindWeChatResult(it: Void?) {
    }

}
