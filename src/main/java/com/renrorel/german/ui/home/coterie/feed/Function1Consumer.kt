package com.renrorel.german.ui.home.coterie.feed

import io.reactivex.functions.Consumer

// Adapts a Kotlin function to an RxJava Consumer.
internal class Function1Consumer<T>(private val function: (T) -> Unit) : Consumer<T> {

    /**
     * Every emitted item is forwarded unchanged to the wrapped function.
     */
    override fun accept(t: T) = function(t)
}
