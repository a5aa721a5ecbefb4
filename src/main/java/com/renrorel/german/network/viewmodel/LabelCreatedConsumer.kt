/*
 * Adapts a Kotlin callback to an RxJava Consumer, passing each emitted Label straight to it.
 */
package com.renrorel.german.network.viewmodel

import com.renrorel.german.model.Label

import io.reactivex.functions.Consumer

internal class LabelCreatedConsumer(private val response: (Label) -> Unit) : Consumer<Label> {
    override fun accept(it: Label) {
        response(it)
    }
}
