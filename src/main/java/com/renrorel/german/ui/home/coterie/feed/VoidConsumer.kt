/*
 * Consumer for Void emissions that ignores every value it receives.
 */
package com.renrorel.german.ui.home.coterie.feed

import io.reactivex.functions.Consumer

object VoidConsumer : Consumer<Void> {
    override fun accept(t: Void?) {
        onVoid(t)
    }

    fun onVoid(void: Void?) {
    }
}
