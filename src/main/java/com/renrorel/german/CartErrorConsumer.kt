/*
 * A shared Throwable consumer for cart calls whose accept does nothing with the error.
 */
package com.renrorel.german

import io.reactivex.functions.Consumer

internal class CartErrorConsumer<T> : Consumer<Throwable> {

    companion object {
        val instance = CartErrorConsumer<Throwable>()
    }

    override fun accept(t: Throwable?) {
    }
}
