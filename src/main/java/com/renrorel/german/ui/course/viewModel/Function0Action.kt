/*
 * Adapts a Kotlin no-argument function into an RxJava Action.
 */
package com.renrorel.german.ui.course.viewModel

import io.reactivex.functions.Action

internal class Function0Action(private val func: Function0<Unit>) : Action {
    override fun run() = func.invoke()
}
