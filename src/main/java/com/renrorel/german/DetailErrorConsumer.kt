/*
 * A shared Throwable consumer for detail calls whose accept does nothing with the error.
 */
package com.renrorel.german

import io.reactivex.functions.Consumer

internal class DetailErrorConsumer<T> : Consumer<Throwable> {

    companion object {
        val instance = DetailErrorConsumer<Throwable>()
    }

    override fun accept(t: Throwable?) {
    }
}
