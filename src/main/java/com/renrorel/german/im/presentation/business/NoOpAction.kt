/*
 * RxJava Action with an empty run, so invoking it has no effect.
 */
package com.renrorel.german.im.presentation.business

import io.reactivex.functions.Action

internal object NoOpAction : Action {
    override fun run() {
    }
}
