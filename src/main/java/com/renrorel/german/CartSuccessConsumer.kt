/*
 * A shared Void consumer for cart calls whose accept ignores the value it receives.
 */
package com.renrorel.german

import io.reactivex.functions.Consumer

internal class CartSuccessConsumer<T>: Consumer<Void> {

    companion object {
        val instance = CartSuccessConsumer<Void>()
    }

    override fun accept(t: Void?) {
    }
}
