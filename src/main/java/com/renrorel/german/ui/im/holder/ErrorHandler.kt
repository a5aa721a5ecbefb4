/*
 * Swallows every error passed to it and does nothing.
 */
package com.renrorel.german.ui.im.holder

import io.reactivex.functions.Consumer

object ErrorHandler : Consumer<Throwable> {
    override fun accept(t: Throwable) {
    }
}
