/*
 * Adapts a Kotlin no-argument lambda to an RxJava Action for operators such as doFinally.
 */
package com.renrorel.german.network.viewmodel

import io.reactivex.functions.Action

class CompleteAction(private val onComplete: () -> Unit) : Action {
    override fun run() {
        onComplete.invoke()
    }
}
